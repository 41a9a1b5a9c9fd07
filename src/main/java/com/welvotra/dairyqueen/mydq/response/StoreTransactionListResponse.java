/*
 * Gateway reply holding a list of StoreTransaction payloads. Unlike ListAdBucketResponse, the list
 * has no initial value, so getData returns null until it is set.
 */
package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.StoreTransaction;

import java.util.List;

public class StoreTransactionListResponse extends GatewayResponse {
	private List<StoreTransaction> data;

	public List<StoreTransaction> getData() {
		return data;
	}

	public void setData(List<StoreTransaction> data) {
		this.data = data;
	}	
}
