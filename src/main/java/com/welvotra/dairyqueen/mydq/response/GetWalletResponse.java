/*
 * Gateway reply whose payload is one Wallet object, null until set.
 */
package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.Wallet;

public class GetWalletResponse extends GatewayResponse {
	private Wallet data;

	public Wallet getData() {
		return data;
	}

	public void setData(Wallet data) {
		this.data = data;
	}
}
