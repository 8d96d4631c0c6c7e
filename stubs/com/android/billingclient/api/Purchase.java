// Stand-in for Play Billing's Purchase: one purchase read from its JSON form.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private final String json;
	private final JSONObject o;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		json = jsonPurchaseInfo;
		o = new JSONObject(jsonPurchaseInfo);
	}

	public String getOriginalJson() {
		return json;
	}

	public String getPurchaseToken() {
		return o.optString("purchaseToken");
	}

	public String getSku() {
		return o.optString("productId");
	}

	public long getPurchaseTime() {
		return o.optLong("purchaseTime");
	}

	public String getOrderId() {
		return o.optString("orderId");
	}

	public boolean isAcknowledged() {
		return o.optBoolean("acknowledged");
	}

	// The JSON's purchaseState: 0 is purchased, 4 is pending.
	public int getPurchaseState() {
		switch (o.optInt("purchaseState", -1)) {
			case 0: return PurchaseState.PURCHASED;
			case 4: return PurchaseState.PENDING;
			default: return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	@Override
	public String toString() {
		return "Purchase. Json: " + json;
	}

	public static class PurchasesResult {
		private final BillingResult billingResult;
		private final List<Purchase> purchasesList;

		PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
			this.billingResult = billingResult;
			this.purchasesList = purchasesList;
		}

		public int getResponseCode() {
			return billingResult.getResponseCode();
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
	}
}
