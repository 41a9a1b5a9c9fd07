package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.Store;

import java.util.List;

/**
 * Gateway reply wrapping a list of Store. Its data is null when the reply has none.
 */
public class GetStoreListResponse extends GatewayResponse {
	private List<Store> data;

	public List<Store> getData() {
		return data;
	}
}
