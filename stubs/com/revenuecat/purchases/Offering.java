// Stand-in for RevenueCat's Offering: the monthly, three-month, annual and lifetime packages.
package com.revenuecat.purchases;

/**
 * Unlike RevenueCat's Offering, this holds no identifier or list of available packages.
 */
public class Offering {
	private final Package monthly;
	private final Package threeMonth;
	private final Package annual;
	private final Package lifetime;

	Offering(Package monthly, Package threeMonth, Package annual, Package lifetime) {
		this.monthly = monthly;
		this.threeMonth = threeMonth;
		this.annual = annual;
		this.lifetime = lifetime;
	}

	public Package getMonthly() {
		return monthly;
	}

	public Package getThreeMonth() {
		return threeMonth;
	}

	public Package getAnnual() {
		return annual;
	}

	public Package getLifetime() {
		return lifetime;
	}
}
