/*
 * Tests purchases: RevenueCat through ProStore as Lua's buyingDuration reaches it, the wake event
 * after returning from billing, the local paid check against a purchase box, and ProIAP over Play
 * Billing. StoreHooks and BillingHooks switch the store between paying, failing and not paying.
 * buy and launch clear Lua's events and return the state of the resulting callback, null when none
 * came. currentOffering is read and cleared by reflection to force a fresh fetch.
 */
package com.mivivel.util.caloriediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingHooks;
import com.mivivel.util.caloriediary.billing.ProIAP;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.StoreHooks;
import com.revenuecat.purchases.interfaces.UpdatedPurchaserInfoListener;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** RevenueCat store, the return from the billing screen, the local paid check and Play Billing. */
public class PremiumTest extends AppTest {

    private Field offering() throws Exception {
        // The offering is private to ProStore, so tests reach it by reflection.
        Field kept = ProStore.class.getDeclaredField("currentOffering");
        kept.setAccessible(true);
        return kept;
    }

    private void forgetOffering() throws Exception {
        // Nulling it makes the next purchase or resume fetch offerings again.
        offering().set(activity.getStore(), null);
    }

    private String buy(String duration) {
        // Clearing events first means a missing callback reads as null rather than as the previous
        // purchase's result.
        lua("events = {} record('revCallback') record('collectErrors') enterprise.call('buyingDuration', '" + duration + "')");
        return got("revCallback", "info.state");
    }

    @Test
    public void setupCatInstallsThePurchaserInfoListenerOnce() {
        lua("enterprise.call('setupCat')");
        UpdatedPurchaserInfoListener first = Purchases.getSharedInstance().getUpdatedPurchaserInfoListener();
        assertNotNull(first);
        lua("enterprise.call('setupCat')");
        // A second setupCat leaves the same listener instance in place.
        assertSame(first, Purchases.getSharedInstance().getUpdatedPurchaserInfoListener());
    }

    @Test
    public void fetchOfferingsKeepsTheCurrentOfferingOnCallAndOnResume() throws Exception {
        forgetOffering();
        lua("enterprise.call('fetchOfferings')");
        assertNotNull(offering().get(activity.getStore()));
        forgetOffering();
        // A pause and resume fetches the offering again.
        controller.pause().resume();
        idle();
        assertNotNull(offering().get(activity.getStore()));
    }

    @Test
    public void theUnpaidStoreCancelsAPurchase() {
        // With the default unpaid store a purchase ends canceled with reason default, no error is
        // collected and the billing screen is never marked as launched.
        assertEquals("canceled", buy("one"));
        assertEquals("default", got("revCallback", "info.reason"));
        assertNull(got("collectErrors", "name"));
        assertFalse(activity.getStore().getBillingLaunched());
    }

    @Test
    public void aPaidPurchasePicksThePackageOfTheDurationUntilSetPremium() throws Exception {
        StoreHooks.pay("premium");
        forgetOffering();
        String[][] picks = {{"one", "com.one.kaokao"}, {"three", "com.three.neugseekao"},
                {"year", "com.year.neungkaokao"}, {"life", "com.calorie.lifetime"}, {"month", "com.one.kaokao"}};
        for (String[] pick : picks) {
            assertEquals("purchased", buy(pick[0]));
            assertEquals(pick[1], got("revCallback", "info.pid"));
        }
        String rid = got("revCallback", "info.rid");
        assertNotNull(rid);
        // rid and the token come from the last buy, month, so the token starts with that package
        // id followed by rid.
        assertTrue(got("revCallback", "info.purchaseToken").startsWith("com.one.kaokao" + rid));
        // The date is in epoch seconds and must be within a minute of now.
        assertTrue(Math.abs(Double.parseDouble(got("revCallback", "info.date")) - System.currentTimeMillis() / 1000) < 60);
        lua("enterprise.call('setPremium', true)");
        // Once premium is set, buyingDuration sends no callback.
        assertNull(buy("year"));
    }

    @Test
    public void storeErrorsFailWithTheirReasonAndAreCollected() {
        // For each error code: the expected state and the prefix of the reason.
        // ProductAlreadyPurchased ends canceled, the rest failed.
        Object[][] errors = {{PurchasesErrorCode.StoreProblemError, "failed", "purchaseListener There was a problem"},
                {PurchasesErrorCode.PaymentPendingError, "failed", "pending"},
                {PurchasesErrorCode.OperationAlreadyInProgressError, "failed", "progress"},
                {PurchasesErrorCode.ProductAlreadyPurchasedError, "canceled", "cancel"}};
        for (Object[] error : errors) {
            StoreHooks.failNext((PurchasesErrorCode) error[0]);
            assertEquals(error[1], buy("one"));
            assertTrue(got("revCallback", "info.reason").startsWith((String) error[2]));
            // The collected errorCode is the code's name followed by " )".
            assertEquals(error[0] + " )", got("collectErrors", "errorCode"));
            assertEquals("purchasePackage", got("collectErrors", "fx"));
        }
    }

    @Test
    public void withNoOfferingKeptAFailedFetchFailsThePurchase() throws Exception {
        forgetOffering();
        StoreHooks.failNext(PurchasesErrorCode.StoreProblemError);
        // Without a kept offering, the failed fetch ends the purchase with reason makePurchase and
        // collects no error.
        assertEquals("failed", buy("one"));
        assertEquals("makePurchase", got("revCallback", "info.reason"));
        assertNull(got("collectErrors", "name"));
    }

    @Test
    public void returningFromTheBillingScreenWakesLuaOnce() {
        lua("wakes = 0 Runtime:addEventListener('wake', function() wakes = wakes + 1 end)");
        // Starts the purchase without the lua helper. The first pause/stop/start/resume cycle, as
        // when leaving for the billing screen and coming back, fires wake once; the second fires
        // none.
        L.load("enterprise.call('buyingDuration', 'one')", "=t");
        L.call(0, 0);
        controller.pause().stop().start().resume();
        idle();
        assertEquals("1", eval("wakes"));
        controller.pause().stop().start().resume();
        idle();
        assertEquals("1", eval("wakes"));
    }

    @Test
    public void checkIfPaidOnlyWhileTheSubscribeTimeIsAhead() throws Exception {
        File box = new File("/data/user/0/com.mivivel.util.caloriediary/app_data/boxes/purchase.box");
        // Topmost directory created here, so the finally block removes only what the test made.
        File made = null;
        for (File dir = box.getParentFile(); !dir.exists(); dir = dir.getParentFile()) made = dir;
        box.getParentFile().mkdirs();
        try {
            assertFalse(ProUtil.checkIfPaid());
            // With no box the Lua check also answers false.
            assertEquals("false", eval("enterprise.call('checkIfPremium')"));
            long now = System.currentTimeMillis() / 1000;
            // subscribe is an epoch-seconds expiry: one hour ahead counts as paid, one hour behind
            // does not.
            Files.writeString(box.toPath(), "{\"subscribe\": " + (now + 3600) + "}");
            assertTrue(ProUtil.checkIfPaid());
            Files.writeString(box.toPath(), "{\"subscribe\": " + (now - 3600) + "}");
            assertFalse(ProUtil.checkIfPaid());
        } finally {
            box.delete();
            File dir = box.getParentFile();
            while (made != null && dir.delete() && !dir.equals(made)) dir = dir.getParentFile();
        }
    }

    private ProIAP iap() {
        // idle lets the constructor's billing setup finish before events are recorded.
        ProIAP iap = new ProIAP(activity);
        idle();
        lua("record('iapCallback') record('verifyPurchase')");
        return iap;
    }

    private String launch(ProIAP iap, String pid) {
        lua("events = {}");
        // launchBillingFlow is asynchronous, so idle runs it before the callback state is read.
        iap.launchBillingFlow(pid);
        idle();
        return got("iapCallback", "info.state");
    }

    @Test
    public void proIapLaunchesLifeInAppAndOthersAsSubscriptionsOnceFetched() {
        ProIAP iap = iap();
        // Each first launch gives no callback. The next, once products are loaded, ends canceled
        // because the user does not pay; an upper-case id is answered the same way.
        assertNull(launch(iap, "com.calorie.lifetime"));
        assertEquals("canceled", launch(iap, "com.calorie.lifetime"));
        assertNull(launch(iap, "com.one.kaokao"));
        assertEquals("canceled", launch(iap, "COM.ONE.KAOKAO"));
    }

    @Test
    public void proIapUpdateProductsAndManualFetchSubsLoadTheProducts() {
        ProIAP iap = iap();
        // updateProducts loads lifetime and the year subscription, but promo stays unknown until
        // manualFetchSubs names it.
        iap.updateProducts();
        idle();
        assertEquals("canceled", launch(iap, "com.calorie.lifetime"));
        assertEquals("canceled", launch(iap, "com.year.neungkaokao"));
        assertNull(launch(iap, "com.calorie.promo"));
        iap.manualFetchSubs(new HashMap<>(Map.of("promo", "com.calorie.promo")));
        idle();
        assertEquals("canceled", launch(iap, "com.calorie.promo"));
    }

    @Test
    public void proIapRestoreFailsWhenNothingWasBought() {
        ProIAP iap = iap();
        // luaReady lets callbacks reach Lua; restoring with nothing bought fails with reason
        // restore.
        iap.luaReady = true;
        iap.restore();
        idle();
        assertEquals("failed", got("iapCallback", "info.state"));
        assertEquals("restore", got("iapCallback", "info.reason"));
    }

    @Test
    public void proIapPaidLifetimeIsAcknowledgedVerifiedRestoredAndCleared() {
        // The finally block turns paying off again so later tests get the unpaid store.
        BillingHooks.userPays(true);
        try {
            ProIAP iap = iap();
            iap.luaReady = true;
            iap.fetchInapp();
            idle();
            assertEquals("purchased", launch(iap, "com.calorie.lifetime"));
            assertEquals("com.calorie.lifetime", got("iapCallback", "info.pid"));
            // The first verification reports the purchase as not yet acknowledged; a second launch
            // reports ITEM_ALREADY_OWNED.
            assertEquals("false", got("verifyPurchase", "info.ack"));
            assertEquals("ITEM_ALREADY_OWNED", launch(iap, "com.calorie.lifetime"));
            // Querying on resume finds it acknowledged; restore then verifies it with caller
            // restore.
            iap.queryPurchasesOnResume();
            idle();
            assertEquals("true", got("verifyPurchase", "info.ack"));
            iap.restore();
            idle();
            assertEquals("restore", got("verifyPurchase", "info.caller"));
            // After clearIap the purchase is gone, so restore fails.
            iap.clearIap();
            idle();
            iap.restore();
            idle();
            assertEquals("failed", got("iapCallback", "info.state"));
        } finally {
            BillingHooks.userPays(false);
        }
    }
}
