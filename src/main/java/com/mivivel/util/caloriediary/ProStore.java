/*
 * Connects RevenueCat purchases to the Corona Lua runtime by turning purchase, restore and
 * entitlement results into Lua events. Most paths end in checkForProEntitlement or dispatch. These
 * build an event named "revCallback" with an info table and send it as a CoronaRuntimeTask,
 * through the dispatcher from updateDispatcher or else the activity's. currentOffering is cached
 * by fetchOfferings or fetched on demand by makePurchase. billingLaunched is set when a purchase
 * starts and cleared when a result is dispatched or entitlements are checked. setPremium(true)
 * makes later entitlement checks return without sending any event.
 */
package com.mivivel.util.caloriediary;

import com.android.billingclient.api.Purchase;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.mivivel.util.caloriediary.lua.ProHelper;
import com.naef.jnlua.LuaState;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;
import com.revenuecat.purchases.interfaces.UpdatedPurchaserInfoListener;

import java.util.HashMap;

public class ProStore {

    public static final String OFFERINGS = "subs.normal";
    /**
     * These three values fill the "state" field of the info table that Lua receives.
     */
    private static final String Purchased = "purchased";
    private static final String Canceled = "canceled";
    private static final String Failed = "failed";
    /**
     * Event name used by both dispatch and checkForProEntitlement, so Lua tells outcomes apart by
     * info.state and not by the event name.
     */
    private static final String RevCallback = "revCallback";
    public static final String PREMIUM_ENTITLEMENT_ID = "premium";
    private CoronaRuntimeTaskDispatcher dispatcher;
    private boolean inProcess = false;
    /**
     * When true, checkForProEntitlement returns early and sends nothing to Lua.
     */
    private boolean isPremium = false;

    private Purchases rev;
    private CustomCoronaActivity activity;
    /**
     * Stays null until an offerings fetch succeeds; makePurchase fetches it itself when it is
     * still null.
     */
    private Offering currentOffering;
    /**
     * One listener instance is passed to every purchasePackage call made by launch.
     */
    public MakePurchaseListener purchaseListener =
            new MakePurchaseListener(){
                @Override
                public void onCompleted(Purchase purchase, PurchaserInfo purchaserInfo) {
                    ProUtil.log("cmomplete makepurhcas, checking purcahser");
                    // On success the outcome is not read from the Purchase; the entitlement check
                    // decides between a Purchased and a Canceled event.
                    checkForProEntitlement(purchaserInfo);
                }

                @Override
                public void onError(PurchasesError error, boolean userCancelled) {
                    ProUtil.log("got Error : "+error.getMessage());
                    // A user cancel is reported only as Canceled with reason "default" and skips
                    // collectErrors.
                    if(userCancelled)
                        dispatch(Canceled,"default");
                    else {
                        // If the product is already owned, a restore is run instead, so an active
                        // entitlement still ends in a Purchased event.
                        if (error.getCode() == PurchasesErrorCode.ProductAlreadyPurchasedError) {
                            restore();
                        } else if (error.getCode() == PurchasesErrorCode.OperationAlreadyInProgressError)
                            dispatch(Failed, "progress");
                        else if(error.getCode()== PurchasesErrorCode.PaymentPendingError)
                            dispatch(Failed,"pending");
                        else
                            dispatch(Failed, "purchaseListener "+error.getMessage()+" : "+error.getUnderlyingErrorMessage());
                        // Every non-cancel error, restored ones included, is also sent to Lua as a
                        // separate "collectErrors" event.
                        collectErrors("purchasePackage",error);
                    }
                }
            };

    /**
     * Uses the shared Purchases instance, so Purchases must be configured before this object is
     * built.
     */
    public ProStore(CustomCoronaActivity activity) {
        this.activity = activity;
        rev = Purchases.getSharedInstance();
        // The result of the subscriptions feature check is only logged and changes nothing here.
        Purchases.isFeatureSupported("subscriptions",activity,new Callback<Boolean>() {
            @Override
            public void onReceived(Boolean m) {
                ProUtil.log("billing feature type : " + m);
            }
        });
    }

    /**
     * fx names the calling operation and becomes the event's "fx" field; a null error sends
     * nothing.
     */
    private void collectErrors(String fx, PurchasesError error)
    {
        if(error==null)
            return;
        // The code value is followed by " )" to form the errorCode string.
        final String combine = error.getCode()+" )";
        final String under = error.getMessage()+" "+error.getUnderlyingErrorMessage();
        // The task is built and sent from the UI thread, as in dispatch and
        // checkForProEntitlement.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                CoronaRuntimeTask task = new CoronaRuntimeTask(){
                    @Override
                    public void executeUsing(CoronaRuntime runtime){
                        LuaState L = runtime.getLuaState();
                        L.getGlobal("Runtime");
                        L.getField(-1, "dispatchEvent");
                        // Stack is now Runtime, dispatchEvent, Runtime; the copy is the self
                        // argument for the method call.
                        L.pushValue(-2);
                        L.newTable();

                        int event = L.getTop();
                        L.pushString("collectErrors");
                        L.setField(event, "name");


                        L.pushString(combine);
                        L.setField(event, "errorCode");
                        L.pushString(under);
                        L.setField(event, "errorMessage");
                        L.pushString(fx);
                        L.setField(event, "fx");

                        // Calls dispatchEvent with two arguments, Runtime and the event table, and
                        // keeps no results.
                        L.call(2, 0);
                    }
                };
                sendTask(task);
            }
        });
    }
    /**
     * Optional prefetch; on error it only logs, and currentOffering keeps its old value.
     */
    protected void fetchOfferings()
    {
        rev.getOfferings(new ReceiveOfferingsListener() {
            @Override
            public void onReceived(Offerings offerings) {
                ProUtil.log("receivid offerings");
                currentOffering = offerings.getCurrent();
            }

            @Override
            public void onError(PurchasesError error) {
                ProUtil.log("error offerings "+error.getMessage());
            }
        });
    }
    protected void setActivity(CustomCoronaActivity activity)
    {
        this.activity = activity;
    }

    public boolean billingLaunched = false;
    public boolean getBillingLaunched() { return billingLaunched; }

    /**
     * Matching ignores case, so "Year" picks the annual package; "life" and "lifetime" both pick
     * lifetime, and any unknown value such as "six" falls back to monthly like "one".
     */
    private com.revenuecat.purchases.Package getPackage(String buyingDuration, Offering e) {

        ProUtil.log("getting package duration " + buyingDuration);
        if(buyingDuration.equalsIgnoreCase("lifetime")||
            buyingDuration.equalsIgnoreCase("life"))
        {
            return e.getLifetime();
        }else if(buyingDuration.equalsIgnoreCase("year"))
        {
            return e.getAnnual();
        }
        else if(buyingDuration.equalsIgnoreCase("three"))
        {
            return e.getThreeMonth();
        }
        else if(buyingDuration.equalsIgnoreCase("one"))
        {
            return e.getMonthly();
        }else  {
            return e.getMonthly();
        }
    }

    protected void makePurchase(String buyingDuration) {
        // Set before any offerings fetch, so getBillingLaunched reports true while offerings are
        // still loading.
        billingLaunched = true;
        if(currentOffering==null)
        {
            rev.getOfferings(new ReceiveOfferingsListener() {
                @Override
                public void onReceived(Offerings offerings) {
                    currentOffering = offerings.getCurrent();
                    launch(getPackage(buyingDuration,currentOffering));
                }

                @Override
                public void onError(PurchasesError error) {
                    ProUtil.log("error offerings "+error.getMessage());
                    // A failed offerings fetch ends the purchase attempt with Failed and reason
                    // "makePurchase".
                    dispatch(Failed,"makePurchase");
                }
            });
        }else {
            launch(getPackage(buyingDuration,currentOffering));
        }
    }

    /**
     * The result comes back through purchaseListener, never as a return value.
     */
    private void launch(com.revenuecat.purchases.Package packageToBuy) {
        ProUtil.log("billing launched "+billingLaunched);
        rev.purchasePackage(activity,packageToBuy,purchaseListener);
    }

    /**
     * Success goes through the entitlement check; any error is reported as Canceled with reason
     * "restoreDefault", not as Failed.
     */
    public void restore()
    {
        rev.restorePurchases(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo purchaserInfo) {
                checkForProEntitlement(purchaserInfo);
            }

            @Override
            public void onError(PurchasesError error) {
                dispatch(Canceled,"restoreDefault");
            }
        });
    }

    /**
     * Clears billingLaunched at once, before the event reaches Lua, then sends a "revCallback"
     * event whose info table holds state and, unless reason is null, reason.
     */
    public void dispatch(final String status,final String reason)
    {
        billingLaunched = false;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final HashMap<String,Object> pinfo = new HashMap<>();
                pinfo.put("state", status);
                if(reason!=null)
                    pinfo.put("reason",reason);

                CoronaRuntimeTask task = new CoronaRuntimeTask(){
                    @Override
                    public void executeUsing(CoronaRuntime runtime){
                        LuaState L = runtime.getLuaState();
                        L.getGlobal("Runtime");
                        L.getField(-1, "dispatchEvent");
                        L.pushValue(-2);
                        L.newTable();

                        int event = L.getTop();
                        L.pushString(RevCallback);
                        L.setField(event, "name");
                        // Passes pinfo to ProHelper.pushDict with the event index and the key
                        // "info".
                        ProHelper.pushDict(L,pinfo,event,"info");

                        L.call(2, 0);
                    }
                };
                sendTask(task);
            }
        });

    }

    /**
     * Prefers the dispatcher set by updateDispatcher and falls back to the activity's dispatcher
     * while it is null.
     */
    private void sendTask(CoronaRuntimeTask task) {
        if(dispatcher==null) {
            ProUtil.log("dispatcher null");
            activity.getRuntimeTaskDispatcher().send(task);
        }else {
            ProUtil.log("distapched");
            dispatcher.send(task);
        }
    }

    public void cleanup() {
    }
    /**
     * Replaces the dispatcher that sendTask uses for all later events.
     */
    public void updateDispatcher(CoronaRuntimeTaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
    public void setupCat() {
        ProUtil.log("setupcat");
        // The listener is installed only when none is set, so repeated calls keep the first one.
        if(rev.getUpdatedPurchaserInfoListener()==null)
        rev.setUpdatedPurchaserInfoListener(new UpdatedPurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo info) {
                ProUtil.log("Received updated purchaser info "+info.getOriginalAppUserId());
                checkForProEntitlement(info);
            }
        });
    }

    public void setPremium(boolean isPrem)
    {
        this.isPremium = isPrem;
    }

    /**
     * Errors are only logged, so Lua gets no event when purchaser info cannot be fetched.
     */
    public void checkIfEntitlementIsActive() {
        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo purchaserInfo) {
                ProUtil.log("Purchaser Info received");
                checkForProEntitlement(purchaserInfo);
            }

            @Override
            public void onError(PurchasesError error) {
                ProUtil.log("checkIfEntitlementIsActive "+error.toString());
            }
        });
    }

    private void checkForProEntitlement(final PurchaserInfo purchaserInfo) {
        // Cleared before the isPremium check, so it is reset even when no event follows.
        billingLaunched = false;

        if(isPremium) {
            ProUtil.log("is Premium ignore");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // An entitlement that is missing or inactive both lead to the Canceled branch
                // below.
                EntitlementInfo entitlement = purchaserInfo.getEntitlements().get(PREMIUM_ENTITLEMENT_ID);
                if(entitlement!=null && entitlement.isActive()) {
                    // grant user premium access
                    ProUtil.log("this user premium is active! "+purchaserInfo.getOriginalAppUserId());
                    final HashMap<String,Object> pinfo = new HashMap<>();
                    // Concatenates product id, user id and purchase time in milliseconds; product
                    // "p", user "u" and time 1000 give "pu1000".
                    String originalID = entitlement.getProductIdentifier()+purchaserInfo.getOriginalAppUserId()+entitlement.getLatestPurchaseDate().getTime();
                    pinfo.put("rid", purchaserInfo.getOriginalAppUserId());
                    pinfo.put("productIdentifier", entitlement.getProductIdentifier());
                    pinfo.put("pid", entitlement.getProductIdentifier());
                    pinfo.put("originalIdentifier",originalID);
                    pinfo.put("state",Purchased);
                    // Converts milliseconds to seconds with integer division, so 1500999 ms
                    // becomes 1500.
                    pinfo.put("date",entitlement.getLatestPurchaseDate().getTime()/1000L);
                    pinfo.put("purchaseDateTS",entitlement.getLatestPurchaseDate().getTime()/1000L);
                    // purchaseToken and originalIdentifier carry the same built string.
                    pinfo.put("purchaseToken",originalID);

                    CoronaRuntimeTask task = new CoronaRuntimeTask(){
                        @Override
                        public void executeUsing(CoronaRuntime runtime){
                            LuaState L = runtime.getLuaState();
                            L.getGlobal("Runtime");
                            L.getField(-1, "dispatchEvent");
                            L.pushValue(-2);
                            L.newTable();

                            int event = L.getTop();
                            L.pushString(RevCallback);
                            L.setField(event, "name");
                            ProHelper.pushDict(L,pinfo, event, "info");

                            L.call(2, 0);
                        }
                    };
                    sendTask(task);
                }else
                {
                    ProUtil.log("not a premium user");
                    // Non-premium users get Canceled with reason "cancel", even when this check
                    // follows a completed purchase or restore.
                    dispatch(Canceled, "cancel");
                }
            }
        });
    }

}
