/*
 * Gateway reply holding a list of AdBucket payloads. The list starts out empty rather than null,
 * but setData can still replace it with null.
 */
package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.AdBucket;

import java.util.ArrayList;
import java.util.List;

public class ListAdBucketResponse extends GatewayResponse {
	private List<AdBucket> data = new ArrayList<AdBucket>();

	public List<AdBucket> getData() {
		return data;
	}

	public void setData(List<AdBucket> data) {
		this.data = data;
	}
}
