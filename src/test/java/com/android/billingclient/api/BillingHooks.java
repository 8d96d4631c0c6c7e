package com.android.billingclient.api;

/** Test code only: sets the Play Billing stand-in's package-private hook. */
public class BillingHooks {
    public static void userPays(boolean pays) {
        BillingClient.userPays = pays;
    }
}
