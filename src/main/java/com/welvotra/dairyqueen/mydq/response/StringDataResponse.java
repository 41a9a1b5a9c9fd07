/*
 * Gateway reply whose payload is a single StringData value, null until set.
 */
package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.StringData;

public class StringDataResponse extends GatewayResponse {
	private StringData data;

	public StringData getData() {
		return data;
	}

	public void setData(StringData data) {
		this.data = data;
	}

}
