package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.Store;

/**
 * Gateway reply wrapping a Store. Its data is null when the reply has none.
 */
public class GetStoreResponse extends GatewayResponse {
	private Store data;

	public Store getData() {
		return data;
	}
}
