package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.Offer;

import java.util.List;

/**
 * Gateway reply wrapping a list of Offer. Its data is null when the reply has none.
 */
public class ListOfferResponse extends GatewayResponse {
	private List<Offer> data;

	public List<Offer> getData() {
		return data;
	}
}
