package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.User;

/**
 * Gateway reply wrapping the updated User. Its data is null when the reply has none.
 */
public class UpdateUserResponse extends GatewayResponse {
	private User data;

	public User getData() {
		return data;
	}
}
