/*
 * Bridges Google Play Billing to the Lua side of a Corona app. The constructor builds a
 * BillingClient and connects. Once setup succeeds, it fetches product details and passes owned
 * in-app purchases to handlePurchaseState, which acknowledges them and sends their details to the
 * Lua "verifyPurchase" event. Purchase flows start from launchBillingFlow, and their results come
 * back through purchasesUpdatedListener; outcomes reach Lua as "iapCallback" events whose info
 * table carries a state such as purchased, pending, canceled or failed. Every Lua dispatch hops to
 * the UI thread and then onto the Corona runtime task queue, so Lua sees results asynchronously,
 * while fetchSubs and fetchInapp cache product details behind in-flight flags.
 */
package com.mivivel.util.caloriediary.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.mivivel.util.caloriediary.CustomCoronaActivity;
import com.mivivel.util.caloriediary.ProUtil;
import com.mivivel.util.caloriediary.lua.ProHelper;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProIAP {
	private BillingClient billingClient;
	/**
	 * Set from outside once the Lua side can take events. restore reports failure and
	 * queryPurchasesOnResume returns early until it is true, so a billing setup that finishes
	 * earlier needs another queryPurchasesOnResume call later.
	 */
	public boolean luaReady= false;
	private boolean launched= false;
	private CustomCoronaActivity activity;
	private static final String LIFE= "com.calorie.lifetime";
	private static final String VERIFY= "verifyPurchase";
	private static final String iapCallback= "iapCallback";
	private List<Purchase> existingPurchases;
	/**
	 * On a successful acknowledgement, reports the purchase held in pendingAckPurchase as
	 * purchased. That field holds whichever purchase handlePurchaseState stored most recently when
	 * the response arrives.
	 */
	private AcknowledgePurchaseResponseListener ackListener= new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult responseCode){
			if (isBillingResultOK(responseCode)) {
				ProUtil.log("acknowledge purchase success !");
				if (pendingAckPurchase != null) {
					luaIapCallbackWithPurchaseInfo("purchased", pendingAckPurchase);
				}
			}
		}
	};

	/**
	 * A successful setup triggers the first purchase check. On disconnect it calls connectBilling,
	 * which starts a new connection with this same listener.
	 */
	private	BillingClientStateListener connectionListener= new BillingClientStateListener(){
		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				ProUtil.log("billing ready");
				queryPurchasesOnResume();
			}
		}
		@Override
		public void onBillingServiceDisconnected() {
				ProUtil.log("billing onBillingServiceDisconnected");
				connectBilling();
		}
	};
	private static final int BOK= BillingClient.BillingResponseCode.OK;
	/**
	 * Receives results of launched purchase flows. An OK result with a list routes each purchase
	 * through handlePurchaseState, while OK with a null list sends nothing. Cancel, already-owned
	 * and every other code each map to a single iapCallback state.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener=	(billingResult, purchases) -> {
		int code = billingResult.getResponseCode();
		if (code == BOK) {
			if (purchases == null) {
			} else {
				ProUtil.log("total purchases list : " + purchases.size());

				for (Purchase purchase : purchases) {
					handlePurchaseState(purchase);
				}
			}
		} else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
			// Handle an error caused by a user cancelling the purchase flow.
			userCancel();
		} else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			luaIapCallback("ITEM_ALREADY_OWNED");
		} else {
			ProUtil.log("other response");
			ProUtil.log("purchaseUpdatedListener "+ getResponseCodeMeaning(billingResult.getResponseCode()));
			ProUtil.log(billingResult.getDebugMessage());
			luaIapCallback("failed");
		}
	};

	/**
	 * In-flight flags for fetchSubs and fetchInapp. Each is set before its query and cleared at
	 * the start of the callback, so a failed query still allows a later retry.
	 */
	private boolean fetchingSub= false;
	private boolean fetchingInApp= false;

	public ProIAP(CustomCoronaActivity activity){
		this.activity= activity;
		// enablePendingPurchases lets the client return purchases in the PENDING state, which
		// handlePurchaseState reports to Lua as "pending".
		billingClient= BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
		connectBilling();
	}

	/**
	 * Builds the start of a Runtime.dispatchEvent(Runtime, event) call on the Lua stack.
	 * Afterwards the stack holds Runtime, dispatchEvent, a copy of Runtime, and a new event table
	 * whose name field is tname. The returned index e points at that table, so the caller can add
	 * fields to it before calling with two arguments.
	 */
	private int getLuaState(LuaState luaState, String tname) {
		luaState.getGlobal("Runtime");

		// Fetch Runtime.dispatchEvent()
		luaState.getField(-1, "dispatchEvent");
		luaState.pushValue(-2); // Push copy of Runtime to 2nd param
		luaState.newTable();

		// Set event dictionary table fields.
		int e = luaState.getTop();
		luaState.pushString(tname);
		luaState.setField(e, "name");

		return e;
	}
	private void luaIapCallback(final String state){
		final HashMap<String, String> ena= new HashMap<String, String>();
		ena.put("state", state);
		// runOnUiThread followed by send queues the dispatch onto the Corona runtime, where the
		// Lua state is used.
		activity.runOnUiThread(() -> activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					LuaState L= runtime.getLuaState();
					ProHelper.pushDict(L, (HashMap<?, ?>) ena, getLuaState(L, iapCallback), "info");
					// Calls dispatchEvent with the Runtime copy and the event table as its two
					// arguments and keeps no results, relying on the stack getLuaState built.
					L.call(2, 0);
				}
			}));
	}

	/**
	 * Same dispatch as luaIapCallback with an added reason field; restore uses it to name the step
	 * that failed.
	 */
	private void luaIapCallbackWithReason(final String state, final String reason){
		final HashMap<String, String> ena= new HashMap<String, String>();
		ena.put("state", state);
		ena.put("reason", reason);

		activity.runOnUiThread(() -> activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					LuaState L= runtime.getLuaState();
					ProHelper.pushDict(L, (HashMap<?, ?>) ena, getLuaState(L, iapCallback), "info");
					L.call(2, 0);
				}
			}));
	}

	private void userCancel(){
		ProUtil.log("xx userCancel xx");
		// Cleared because the flow the user left is no longer open; the launch methods set it to
		// true.
		launched= false;
		final HashMap<String, String> ena= new HashMap<String, String>();
		ena.put("state", "canceled");

		activity.runOnUiThread(() -> activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					LuaState L= runtime.getLuaState();
					ProHelper.pushDict(L, (HashMap<?, ?>) ena, getLuaState(L, iapCallback), "info");
					L.call(2, 0);
				}
			}));
	}
	/**
	 * A null purchase gives an empty map, so callers can still add a state. ts converts the
	 * purchase time from milliseconds to seconds: for example, 1,600,000,000,123 ms becomes
	 * 1,600,000,000. The int cast holds while the seconds fit in 32 bits.
	 */
	private HashMap<String, Object> buildPurchaseInfo(Purchase purchase){
		final HashMap<String, Object> ena= new HashMap<String, Object>();
		if (purchase == null) return ena;
		ena.put("token", purchase.getPurchaseToken());
		ena.put("pid", purchase.getSku());
		ena.put("ts", (int) (purchase.getPurchaseTime() / 1000));
		ena.put("oid", purchase.getOrderId());
		ena.put("ack", purchase.isAcknowledged());
		return ena;
	}

	private void luaIapCallbackWithPurchaseInfo(final String state, Purchase purchase){
		final HashMap<String, Object> ena= buildPurchaseInfo(purchase);
		ena.put("state", state);
		activity.runOnUiThread(() -> activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					LuaState L= runtime.getLuaState();
					ProHelper.pushDict(L, (HashMap<?, ?>) ena, getLuaState(L, iapCallback), "info");
					L.call(2, 0);
				}
			}));
	}

	/**
	 * Get a human-readable meaning of Billing response code
	 */
	private String getResponseCodeMeaning(final int responseCode) {
		String responseCodeAsHumanReadableString = "";
		// The table index equals a non-negative response code, so 7 gives ITEM_ALREADY_OWNED. The
		// negative codes -1, -2 and -3 are mapped by hand to the last three entries.
		String[] responseCodeArray = { "ok", "cancel", "service_unavailable", "billing_unavailable",
				"item_unavailable", "developer_error", "error", "item_already_owned", "item_not_owned",
				"service_disconnected", "feature_not_supported", "service_timeout" };
		if (responseCode == -1)
			responseCodeAsHumanReadableString = responseCodeArray[9];
		else if (responseCode == -2)
			responseCodeAsHumanReadableString = responseCodeArray[10];
		else if (responseCode == -3)
			responseCodeAsHumanReadableString = responseCodeArray[11];
		else
			responseCodeAsHumanReadableString = responseCodeArray[responseCode];
		return responseCodeAsHumanReadableString.toUpperCase();
	}

	//  clear purchase of user.
	public void clearIap(){
		// queryPurchases answers synchronously, and each owned in-app purchase is then consumed so
		// it can be bought again. The result of each consume is only logged.
		Purchase.PurchasesResult result= billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		ProUtil.log("clearIap called");
	    List<Purchase> purchases = result.getPurchasesList();
	    if (purchases != null) {
	    for (Purchase purchase : purchases) {
		    ConsumeParams consumeParams = ConsumeParams.newBuilder()
			    .setPurchaseToken(purchase.getPurchaseToken())
			    .build();

		    ConsumeResponseListener listener = new ConsumeResponseListener() {
		        @Override
		        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		        	int responseCode= billingResult.getResponseCode();
		            if (responseCode == BillingClient.BillingResponseCode.OK) {
		                // Handle the success of the consume operation.
		            	ProUtil.log("consumed ok ");
		            }
		        }
		    };
		    billingClient.consumeAsync(consumeParams, listener);
		    }
	    }
	}



	private boolean isBillingResultOK(BillingResult hr){
        return (hr.getResponseCode()== BillingClient.BillingResponseCode.OK);
    }

	public void connectBilling(){
		// Returns early when already connected, so a second request does not start another
		// connection.
		if (billingClient.isReady()) {
			return;
		}
		billingClient.startConnection(connectionListener);
		return;
	}

	public void launchBillingFlow(String pid){
		// Any product id without "life" is treated as a subscription. For the in-app product, the
		// first call may only start fetching details and return without showing a flow, so the
		// caller has to call again once details arrive.
		if (!pid.contains("life")) {
			launchSubsBillingFlow(pid);
			return;
		}
		if (inAppSkuDetails== null) {
			fetchInapp();
			return;
		}
		BillingFlowParams billingFlowParams= BillingFlowParams.newBuilder().setSkuDetails(inAppSkuDetails).build();
		int responseCode= billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
		launched= true;
		ProUtil.log("launchBillingFlow "+ responseCode);
	}

	private List<SkuDetails> subList;
	private SkuDetails subSkuDetails;
	private SkuDetails inAppSkuDetails;
	private Purchase pendingAckPurchase;

    public void launchSubsBillingFlow(String pid) {
	// As with the in-app path, a missing list only starts fetchSubs; no flow opens on this call.
	if (subList== null) {
		fetchSubs();
		return;
	}
    	boolean ok=false;
    	for(SkuDetails sku: subList ){
    		// Matches ignoring case. An id not in the fetched list is logged and no flow starts,
    		// and no Lua callback is sent.
    		if (sku.getSku().equalsIgnoreCase(pid)) {
    			subSkuDetails= sku;
    			ok= true;
    			break;
    		}
    	}
    	if (!ok) {
    		ProUtil.log("no sub match with "+ pid);
    		return;
    	}

    	BillingFlowParams billingFlowParams= BillingFlowParams.newBuilder().setSkuDetails(subSkuDetails).build();
    	int responseCode= billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
    	launched= true;
    	ProUtil.log("launchSubsBillingFlow "+ responseCode);
    }
    /**
     * Returns early if the list is cached or a query is already running. A successful result with
     * a list replaces subList; on failure subList stays null, so the next call queries again.
     */
    public void fetchSubs() {
	if(subList!= null)
	    return;

	if (fetchingSub) {
	    return;
	}
	fetchingSub= true;
	// creating a list of SKUs
	List<String> skuList= new ArrayList<String>();

	//	subs
	skuList.add("com.one.kaokao");
	skuList.add("com.three.neugseekao");
	skuList.add("com.year.neungkaokao");
	skuList.add("com.calorie.anniversary.year");
	skuList.add("com.calorie.anni.year");
	skuList.add("com.calorie.discount.three");

	SkuDetailsParams.Builder	params= SkuDetailsParams.newBuilder();
	params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

	billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				fetchingSub= false;

				boolean ok = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

				// Process the result.
				if (!ok || skuDetailsList== null) {
				    return;
				}
				for (SkuDetails skuDetails : skuDetailsList) {
					ProUtil.log("available subs : "+ skuDetails.toString());
				}

				subList= skuDetailsList;
			}
		});

    }

	/**
	 * Only the map values are used, as product ids, and the keys are ignored. No in-flight flag
	 * guards this query, and a successful result overwrites subList, including one set by
	 * fetchSubs.
	 */
	public void manualFetchSubs(HashMap<String, Object> subs) {
		List<String> skuList= new ArrayList<String>();
		Iterator it = subs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> pair=(Map.Entry<String, Object>) it.next();
			skuList.add((String) pair.getValue());
		}
		SkuDetailsParams.Builder	params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					boolean ok = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
					// Process the result.
					if (!ok || skuDetailsList == null) {
						return;
					}
					subList = skuDetailsList;
				}
			});

	}

	public void fetchInapp(){
		if (inAppSkuDetails!= null) {
			return;
		}

		if (fetchingInApp) {
			return;}

		fetchingInApp= true;
		// creating a list of SKUs
		List<String> skuList= new ArrayList<String>();

		skuList.add("com.calorie.lifetime");

		SkuDetailsParams.Builder	params= SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

		billingClient.querySkuDetailsAsync(params.build(),
			new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult,	List<SkuDetails> skuDetailsList) {
					fetchingInApp= false;

					boolean ok=
					(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK);

								// Process the result.
					if (!ok || skuDetailsList== null) {
					    return;
					}
					// inAppSkuDetails ends as the last item of the list; the query asks for a
					// single product id.
					for (SkuDetails skuDetails : skuDetailsList) {
						ProUtil.log("available products : "+
						skuDetails.toString());
						inAppSkuDetails= skuDetails;
					}
					return;

				}
		});
	}

	public void ack(String token){
	}

	public void restore(){
		// Failure is reported with reason "restore" when the client or Lua side is not ready, when
		// the list is null or empty, or when the query fails, with its code appended. The first
		// PURCHASED purchase is sent to verifyPurchase with caller "restore", and purchases in
		// other states are passed over.
		if (!billingClient.isReady() || !luaReady) {
			luaIapCallbackWithReason("failed", "restore");
			return;
		}
		Purchase.PurchasesResult result= billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		if (result.getResponseCode()== BOK) {
			List<Purchase> purchases= result.getPurchasesList();
			if (purchases== null || purchases.size()==0) {
				luaIapCallbackWithReason("failed", "restore");
			}
			if (purchases != null) {
				for (Purchase purchase: purchases) {
					if (purchase.getPurchaseState()== Purchase.PurchaseState.PURCHASED) {
						verifyWithCaller(purchase, "restore");
						return;
					} else {
					}
				}
			}else{
				luaIapCallbackWithReason("failed", "restore");
			}
		}else{
			luaIapCallbackWithReason("failed", "restore "+ result.getResponseCode());
		}
	}
	private void handlePurchaseState(Purchase purchase){
		ProUtil.log("handling purchase "+ purchase.toString());
		// A PURCHASED purchase goes to verify whether or not it was already acknowledged. An
		// unacknowledged one is also stored in pendingAckPurchase and acknowledged, and
		// ackListener later reports it as purchased. PENDING only sends "pending", and
		// UNSPECIFIED_STATE sends nothing.
		if (purchase.getPurchaseState()== Purchase.PurchaseState.PURCHASED) {
			   if (!purchase.isAcknowledged()) {
			   	ProUtil.log("purchase not yet ackowledged");
			   	this.pendingAckPurchase= purchase;
			   	AcknowledgePurchaseParams acknowledgePurchaseParams =
							   	AcknowledgePurchaseParams.newBuilder()
							    		.setPurchaseToken(purchase.getPurchaseToken())
							    		.build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, this.ackListener);
			   }
			   verify(purchase);
	        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
			ProUtil.log("PENDING state purchase : "+ purchase.getOriginalJson());
			luaIapCallback("pending");
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
		}
	}

		/**
		 * Same dispatch as verify, but adds a caller field to the info; verify sends none.
		 */
		private void verifyWithCaller(Purchase purchase, String caller){
			final HashMap<String, Object> ena= buildPurchaseInfo(purchase);
			ena.put("caller", caller);
			activity.runOnUiThread(() -> activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
					@Override
					public void executeUsing(CoronaRuntime runtime) {
						LuaState L= runtime.getLuaState();
						ProHelper.pushDict(L, (HashMap<?, ?>) ena, getLuaState(L, VERIFY), "info");
						L.call(2, 0);
					}
				}));
		}

		/**
		 * Dispatches a verifyPurchase event carrying the purchase's token, product id, time in
		 * seconds, order id and acknowledged flag.
		 */
		public void verify(Purchase purchase){
			final HashMap<String, Object> ena= buildPurchaseInfo(purchase);
			activity.runOnUiThread(() -> activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
					@Override
					public void executeUsing(CoronaRuntime runtime) {
						LuaState L= runtime.getLuaState();
						ProHelper.pushDict(L, (HashMap<?, ?>) ena, getLuaState(L, VERIFY), "info");
						L.call(2, 0);
					}
				}));
		}

		public void queryPurchasesOnResume(){
			// Returns early until both the client and Lua are ready. It then starts product detail
			// fetches for whatever is not cached and handles the first in-app purchase found; with
			// no purchase list it only logs.
			if (!billingClient.isReady() || !luaReady) {
				ProUtil.log("lua not ready");
				return;
			}
			if (inAppSkuDetails== null) {
				fetchInapp();
			}
			if (subList== null) {
				fetchSubs();
			}

			Purchase.PurchasesResult result= billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			List<Purchase> purchases= result.getPurchasesList();
			ProUtil.log("queryPurchasesOnResume called");
			if (purchases != null) {
				ProUtil.log("total purchases list : "+
				purchases.size());
				existingPurchases= purchases;
				// only the first purchase is handled
				for (Purchase purchase : purchases) {
					handlePurchaseState(purchase);
					return;
				}
			}
			ProUtil.log("queryPurchasesOnResume "+
						"ok but purchase null");
		}

		/**
		 * Each fetch returns at once if its details are already cached or a query is running, so
		 * this only fills in what is missing.
		 */
		public void updateProducts(){
			fetchInapp();
			fetchSubs();
		}

	}
