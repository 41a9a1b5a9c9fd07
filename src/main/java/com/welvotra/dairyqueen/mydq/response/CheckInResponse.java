/*
 * Gateway reply whose payload is a single CheckIn object, read through getData.
 */
package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.CheckIn;

public class CheckInResponse extends GatewayResponse {
	private CheckIn data;

	public CheckIn getData() {
		return data;
	}

	public void setData(CheckIn data) {
		this.data = data;
	}
}
