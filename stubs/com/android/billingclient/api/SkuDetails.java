// Stand-in for Play Billing's SkuDetails: one product's details read from their JSON form.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String json;
	private final JSONObject o;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		json = jsonSkuDetails;
		o = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return o.optString("productId");
	}

	String type() {
		return o.optString("type");
	}

	@Override
	public String toString() {
		return "SkuDetails: " + json;
	}
}
