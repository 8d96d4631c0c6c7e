// Stand-in for RevenueCat's Package: one product of an offering.
package com.revenuecat.purchases;

public class Package {
	final String productId;

	Package(String productId) {
		this.productId = productId;
	}
}
