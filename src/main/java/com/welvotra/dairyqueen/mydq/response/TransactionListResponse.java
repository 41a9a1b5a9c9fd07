package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.Transaction;

import java.util.List;

/**
 * Gateway reply wrapping a list of Transaction. Its data is null when the reply has none.
 */
public class TransactionListResponse extends GatewayResponse {
	private List<Transaction> data;

	public List<Transaction> getData() {
		return data;
	}
}
