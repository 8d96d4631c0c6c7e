// Stand-in for RevenueCat's EntitlementInfo: one granted entitlement, active until it expires
// (never, for a lifetime product).
package com.revenuecat.purchases;

import java.util.Date;

public class EntitlementInfo {
	private final String productIdentifier;
	private final Date latestPurchaseDate;
	private final Date expirationDate;

	EntitlementInfo(String productIdentifier, Date latestPurchaseDate, Date expirationDate) {
		this.productIdentifier = productIdentifier;
		this.latestPurchaseDate = latestPurchaseDate;
		this.expirationDate = expirationDate;
	}

	public boolean isActive() {
		return expirationDate == null || expirationDate.after(new Date());
	}

	public String getProductIdentifier() {
		return productIdentifier;
	}

	public Date getLatestPurchaseDate() {
		return latestPurchaseDate;
	}
}
