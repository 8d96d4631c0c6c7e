// Stand-in for RevenueCat's Offerings: the offerings of the stand-in store, of which one is current.
package com.revenuecat.purchases;

public class Offerings {
	private final Offering current;

	Offerings(Offering current) {
		this.current = current;
	}

	public Offering getCurrent() {
		return current;
	}
}
