// Stand-in for Play Billing's Purchase: one product bought through the stand-in's billing flow.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

public class Purchase {
	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private final String sku;
	private final String orderId;
	private final String purchaseToken;
	private final long purchaseTime;
	private final boolean acknowledged;

	// A purchase made now, not yet acknowledged.
	Purchase(String sku) {
		this(sku, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString(), System.currentTimeMillis(), false);
	}

	private Purchase(String sku, String orderId, String purchaseToken, long purchaseTime, boolean acknowledged) {
		this.sku = sku;
		this.orderId = orderId;
		this.purchaseToken = purchaseToken;
		this.purchaseTime = purchaseTime;
		this.acknowledged = acknowledged;
	}

	// The same purchase once acknowledged; a Purchase already handed out does not change.
	Purchase acknowledged() {
		return new Purchase(sku, orderId, purchaseToken, purchaseTime, true);
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getOrderId() {
		return orderId;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	// The stand-in's billing flow completes a purchase at once: none is left pending.
	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public String getOriginalJson() {
		try {
			return new JSONObject().put("orderId", orderId).put("productId", sku).put("purchaseTime", purchaseTime)
					.put("purchaseToken", purchaseToken).put("acknowledged", acknowledged).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "Purchase. Json: " + getOriginalJson();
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
