/*
 * Gateway reply whose payload is a WalletBalanceData object; data stays null until setData is
 * called.
 */
package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.WalletBalanceData;

public class GetWalletBalanceResponse extends GatewayResponse {	
	private WalletBalanceData data;

	public WalletBalanceData getData() {
		return data;
	}

	public void setData(WalletBalanceData data) {
		this.data = data;
	}
}
