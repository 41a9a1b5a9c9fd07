/*
 * Gateway reply carrying one StoreTransaction, the single-item counterpart of
 * StoreTransactionListResponse.
 */
package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.StoreTransaction;

public class StoreTransactionResponse extends GatewayResponse {
	private StoreTransaction data;

	public StoreTransaction getData() {
		return data;
	}

	public void setData(StoreTransaction data) {
		this.data = data;
	}	
}
