// Stand-in for RevenueCat's EntitlementInfo: one entitlement a paid purchase granted.
package com.revenuecat.purchases;

import java.util.Date;

public class EntitlementInfo {
	private final String productIdentifier;
	private final Date latestPurchaseDate;

	EntitlementInfo(String productIdentifier, Date latestPurchaseDate) {
		this.productIdentifier = productIdentifier;
		this.latestPurchaseDate = latestPurchaseDate;
	}

	// The stand-in holds only entitlements granted by a purchase, and none lapses during a run.
	public boolean isActive() {
		return true;
	}

	public String getProductIdentifier() {
		return productIdentifier;
	}

	public Date getLatestPurchaseDate() {
		return latestPurchaseDate;
	}
}
