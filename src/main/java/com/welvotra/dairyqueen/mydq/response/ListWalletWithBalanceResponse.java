package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.Wallet;

import java.util.List;

/**
 * Gateway reply wrapping a list of Wallet with balances. Its data is null when the reply has none.
 */
public class ListWalletWithBalanceResponse extends GatewayResponse {
	private List<Wallet> data;

	public List<Wallet> getData() {
		return data;
	}
}
