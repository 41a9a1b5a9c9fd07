/*
 * Gateway reply carrying a single BoolData payload, shaped like CheckEmailAvailabilityResponse.
 */
package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.BoolData;

public class HasPinResponse extends GatewayResponse {
	private BoolData data;

	public BoolData getData() {
		return data;
	}

	public void setData(BoolData data) {
		this.data = data;
	}
}
