package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.Offer;

/**
 * Gateway reply whose payload is a single Offer, null until set.
 */
public class OfferResponse extends GatewayResponse {
	private Offer data;

	public Offer getData() {
		return data;
	}

	public void setData(Offer data) {
		this.data = data;
	}
}
