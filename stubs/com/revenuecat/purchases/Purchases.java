// Stand-in for RevenueCat's Purchases (a billing service): offers the four packages and answers
// unpaid. A purchase ends as the user leaving the sheet; no entitlement is active.
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;
import com.revenuecat.purchases.interfaces.UpdatedPurchaserInfoListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Purchases {
	private static Purchases sharedInstance;

	// Test hooks, package-private: only a test placed in this package reaches them, and no setting
	// of a run does. With paidEntitlement set, a purchase goes through and grants that entitlement;
	// nextError makes the next answer given through a listener fail with that code.
	String paidEntitlement;
	PurchasesErrorCode nextError;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Offerings offerings = new Offerings(new Offering(new Package("com.one.kaokao"),
			new Package("com.three.neugseekao"), new Package("com.year.neungkaokao"), new Package("com.calorie.lifetime")));
	private final Map<String, EntitlementInfo> entitlements = new HashMap<>();
	private String appUserId = "$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "");
	private boolean anonymous = true;
	private boolean allowSharing;
	private UpdatedPurchaserInfoListener updatedListener;

	private Purchases() {
	}

	// The stand-in writes no logs.
	public static void setDebugLogsEnabled(boolean enabled) {
	}

	public static Purchases configure(Context context, String apiKey) {
		sharedInstance = new Purchases();
		return sharedInstance;
	}

	public static Purchases getSharedInstance() {
		if (sharedInstance == null) throw new IllegalStateException("Purchases is not configured: call Purchases.configure first");
		return sharedInstance;
	}

	public static void isFeatureSupported(String feature, Context context, Callback<Boolean> callback) {
		// The stand-in store supports subscriptions and one-time products alike.
		new Handler(Looper.getMainLooper()).post(() -> callback.onReceived(true));
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void identify(String appUserID) {
		appUserId = appUserID;
		anonymous = false;
	}

	public void setAllowSharingPlayStoreAccount(boolean allow) {
		allowSharing = allow;
	}

	public boolean getAllowSharingPlayStoreAccount() {
		return allowSharing;
	}

	public UpdatedPurchaserInfoListener getUpdatedPurchaserInfoListener() {
		return updatedListener;
	}

	public void setUpdatedPurchaserInfoListener(UpdatedPurchaserInfoListener listener) {
		updatedListener = listener;
	}

	public void getOfferings(ReceiveOfferingsListener listener) {
		main.post(() -> {
			PurchasesError error = takeError();
			if (error != null) listener.onError(error);
			else listener.onReceived(offerings);
		});
	}

	public void getPurchaserInfo(ReceivePurchaserInfoListener listener) {
		answer(listener);
	}

	public void restorePurchases(ReceivePurchaserInfoListener listener) {
		answer(listener);
	}

	public void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
		main.post(() -> {
			PurchasesError error = takeError();
			if (error == null && paidEntitlement == null)
				error = new PurchasesError(PurchasesErrorCode.PurchaseCancelledError, "the user left the purchase sheet");
			if (error != null) {
				listener.onError(error, error.getCode() == PurchasesErrorCode.PurchaseCancelledError);
				return;
			}
			entitlements.put(paidEntitlement, new EntitlementInfo(packageToPurchase.productId, new Date()));
			PurchaserInfo info = purchaserInfo();
			// The app reads only the purchaser info, so no Play purchase is handed on.
			listener.onCompleted(null, info);
			if (updatedListener != null) updatedListener.onReceived(info);
		});
	}

	private void answer(ReceivePurchaserInfoListener listener) {
		main.post(() -> {
			PurchasesError error = takeError();
			if (error != null) listener.onError(error);
			else listener.onReceived(purchaserInfo());
		});
	}

	private PurchasesError takeError() {
		PurchasesErrorCode code = nextError;
		nextError = null;
		return code == null ? null : new PurchasesError(code, "set by a test");
	}

	private PurchaserInfo purchaserInfo() {
		return new PurchaserInfo(appUserId, new EntitlementInfos(new HashMap<>(entitlements)));
	}
}
