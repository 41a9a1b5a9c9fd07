package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.PreferencesData;

/**
 * Gateway reply whose payload is a PreferencesData object; it is returned by every
 * PreferencesFacade call.
 */
public class PreferencesResponse extends GatewayResponse {
	private PreferencesData data;

	public PreferencesData getData() {
		return data;
	}

	public void setData(PreferencesData data) {
		this.data = data;
	}
}
