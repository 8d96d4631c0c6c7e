// Stand-in for RevenueCat's PurchaserInfo: the app user and their entitlements.
package com.revenuecat.purchases;

public class PurchaserInfo {
	private final String originalAppUserId;
	private final EntitlementInfos entitlements;

	PurchaserInfo(String originalAppUserId, EntitlementInfos entitlements) {
		this.originalAppUserId = originalAppUserId;
		this.entitlements = entitlements;
	}

	public EntitlementInfos getEntitlements() {
		return entitlements;
	}

	public String getOriginalAppUserId() {
		return originalAppUserId;
	}
}
