// Stand-in for RevenueCat's MakePurchaseListener: hears how a purchase ended.
package com.revenuecat.purchases.interfaces;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;

public interface MakePurchaseListener {
	void onCompleted(Purchase purchase, PurchaserInfo purchaserInfo);

	void onError(PurchasesError error, boolean userCancelled);
}
