// Stand-in for Play Billing's BillingClient: connects, describes any product it is asked about and
// answers unpaid: no purchases are owned and a billing flow ends with the user cancelling it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Play Billing keeps purchases in the Play Store, but this stub keeps them only in this object, so
 * a new client owns nothing. Here newBuilder ignores the context. startConnection always succeeds
 * and never reports a lost connection. Details come back even for ids the store does not know.
 * launchBillingFlow ignores the activity and shows no screen. It reports a cancel unless the
 * package-private userPays is set. acknowledgePurchase and consumeAsync answer even before the
 * client has connected.
 */
public class BillingClient {
	public static final class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	// Test hook, package-private: only a test placed in this package reaches it, and no setting of
	// a run does. When true, a billing flow buys the product instead of being cancelled.
	static boolean userPays;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener listener;
	// Owned purchases by SkuType.
	private final Map<String, List<Purchase>> owned = new HashMap<>();
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;
		private boolean pendingPurchases;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			pendingPurchases = true;
			return this;
		}

		public BillingClient build() {
			if (listener == null) throw new IllegalArgumentException("A purchases updated listener is required.");
			if (!pendingPurchases) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
			return new BillingClient(listener);
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void startConnection(BillingClientStateListener stateListener) {
		main.post(() -> {
			ready = true;
			stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
		});
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
		main.post(() -> {
			if (!ready) {
				detailsListener.onSkuDetailsResponse(disconnected(), null);
				return;
			}
			List<SkuDetails> details = new ArrayList<>();
			for (String sku : params.skus) details.add(new SkuDetails(sku, params.type));
			detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
		});
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		if (!ready) return new Purchase.PurchasesResult(disconnected(), null);
		return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(owned(skuType)));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!ready) return disconnected();
		SkuDetails sku = params.skuDetails;
		List<Purchase> mine = owned(sku.type);
		BillingResult result;
		List<Purchase> bought = null;
		if (!userPays) {
			result = new BillingResult(BillingResponseCode.USER_CANCELED, "The user left the billing flow.");
		} else if (find(mine, sku.getSku(), null) != null) {
			result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, sku.getSku() + " is already owned.");
		} else {
			Purchase purchase = new Purchase(sku.getSku());
			mine.add(purchase);
			bought = Collections.singletonList(purchase);
			result = new BillingResult(BillingResponseCode.OK, "");
		}
		BillingResult outcome = result;
		List<Purchase> purchases = bought;
		main.post(() -> listener.onPurchasesUpdated(outcome, purchases));
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
		BillingResult result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.");
		for (List<Purchase> mine : owned.values()) {
			Purchase purchase = find(mine, null, params.purchaseToken);
			if (purchase != null) {
				mine.set(mine.indexOf(purchase), purchase.acknowledged());
				result = new BillingResult(BillingResponseCode.OK, "");
			}
		}
		BillingResult outcome = result;
		main.post(() -> ackListener.onAcknowledgePurchaseResponse(outcome));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
		List<Purchase> mine = owned(SkuType.INAPP);
		Purchase purchase = find(mine, null, params.purchaseToken);
		BillingResult result = purchase != null && mine.remove(purchase)
				? new BillingResult(BillingResponseCode.OK, "")
				: new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.");
		main.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
	}

	private List<Purchase> owned(String skuType) {
		List<Purchase> mine = owned.get(skuType);
		if (mine == null) owned.put(skuType, mine = new ArrayList<>());
		return mine;
	}

	private static Purchase find(List<Purchase> purchases, String sku, String token) {
		for (Purchase p : purchases)
			if (p.getSku().equals(sku) || p.getPurchaseToken().equals(token)) return p;
		return null;
	}

	private static BillingResult disconnected() {
		return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing is not connected.");
	}
}
