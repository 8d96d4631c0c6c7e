package com.revenuecat.purchases;

/** Test code only: sets the RevenueCat stand-in's package-private hooks. */
public class StoreHooks {
    public static void pay(String entitlement) {
        Purchases.getSharedInstance().paidEntitlement = entitlement;
    }

    public static void failNext(PurchasesErrorCode code) {
        Purchases.getSharedInstance().nextError = code;
    }
}
