/*
 * Gateway reply carrying a Time payload, shaped like CheckInLastUpdatedResponse.
 */
package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.Time;

public class TimeResponse extends GatewayResponse {
	private Time data;

	public Time getData() {
		return data;
	}

	public void setData(Time data) {
		this.data = data;
	}	
}
