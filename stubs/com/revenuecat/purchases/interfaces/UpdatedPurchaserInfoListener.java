// Stand-in for RevenueCat's UpdatedPurchaserInfoListener: hears purchaser info when it changes.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.PurchaserInfo;

public interface UpdatedPurchaserInfoListener {
	void onReceived(PurchaserInfo purchaserInfo);
}
