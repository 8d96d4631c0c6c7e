// Stand-in for RevenueCat's ReceiveOfferingsListener: hears the offerings or why they failed.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;

public interface ReceiveOfferingsListener {
	void onReceived(Offerings offerings);

	void onError(PurchasesError error);
}
