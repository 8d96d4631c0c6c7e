// Stand-in for RevenueCat's Package: one product of an offering and how many months it lasts
// (0 for a lifetime product).
package com.revenuecat.purchases;

public class Package {
	final String productId;
	final int months;

	Package(String productId, int months) {
		this.productId = productId;
		this.months = months;
	}
}
