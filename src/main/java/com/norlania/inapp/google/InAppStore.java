/*
 * Connects native code to in-app billing through one InAppStore instance that wraps an IabHelper.
 * The public static methods check that billing is available and forward to instance methods, which
 * wrap each billing request in a Runnable on a serial queue. Queued tasks are posted to the UI
 * thread one at a time. Billing calls finish in listeners that report the outcome through native
 * callbacks and then call callNext to start the next task. The queue stays disabled until helper
 * setup succeeds, so earlier requests wait instead of running, and activity results and
 * purchases-updated broadcasts are routed back into the helper and the pending-purchase check.
 */
package com.norlania.inapp.google;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;
import com.Nornetia.Android.ClawActivityListener;
import com.norlania.inapp.google.util.IabBroadcastReceiver;
import com.norlania.inapp.google.util.IabHelper;
import com.norlania.inapp.google.util.IabResult;
import com.norlania.inapp.google.util.Inventory;
import com.norlania.inapp.google.util.Purchase;
import com.norlania.inapp.google.util.SimplifiedPurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as an activity result listener, an activity lifecycle listener and the purchases-updated
 * broadcast listener; getInstance registers it for the first two, and
 * register/unregisterPromoReceiver handle the third.
 */
public class InAppStore implements ClawActivityListener, ClawActivityCycleListener, IabBroadcastReceiver.IabBroadcastListener
{
	/**
	 * Lazily created by getInstance and cleared by release; IsAvailable reads it directly so that
	 * asking about availability never creates an instance.
	 */
	private static InAppStore s_instance = null;
	/**
	 * Kept across instances so that onCreate of a new instance, for example after release, can
	 * rerun billing setup with the last key given to CheckBillingSupport.
	 */
	private static String sPublicKey = null;

	/**
	 * Set from the setup result in CheckBillingSupportImpl; every public entry point except
	 * initBilling and CheckBillingSupport does nothing while this is false.
	 */
	public boolean mIsInAppBillingSupported = false;
	/**
	 * Assigned only after setup succeeds and set back to null by onDestroy, so the null checks in
	 * the Impl methods skip work when setup has failed or has not finished.
	 */
	private IabHelper mHelper = null;
	/**
	 * SKU of the product purchase in flight; it is used as the reported SKU when a purchase or
	 * consume callback delivers a null Purchase.
	 */
	private String    mPurchaseSku = null;
    /**
     * SKU of the subscription purchase in flight, the fallback SKU in
     * mSubscriptionFinishedListener when its Purchase is null.
     */
    private String mPurchaseSubscriptionSku = null;

    /**
     * Serializes billing requests; the head of the queue is the task in flight, and it is removed
     * only when a listener calls callNext, so a listener path that skips callNext leaves every
     * later task waiting.
     */
    RunOnUiThreadQueue mCallQueue = new RunOnUiThreadQueue();
    //Set when pending transactions are checked while the billing service is not yet valid
	//(IabHelper.IsServiceValid() returns false); the check is repeated once setup has finished.
	private boolean mQueryInventoryRequested = false;

	/**
	 * Receives the purchases-updated broadcast and calls receivedBroadcast on this store.
	 */
	private IabBroadcastReceiver mPromoReceiver = new IabBroadcastReceiver(this);
	/**
	 * Guards against registering or unregistering the receiver twice; it changes only after the
	 * register or unregister call returns without throwing.
	 */
	private volatile boolean mPromoReceiverRegistered = false;

    /**
     * Reports consumables that are still owned as pending, with their tokens, but does not consume
     * them; non-consumables are skipped, and a failed query only advances the queue.
     */
    IabHelper.QueryInventoryFinishedListener mPendingPurchasesListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                mCallQueue.callNext();
                return;
            }
            for (Purchase p : inventory.getAllPurchases()) {
                if (!nativeIsNonConsumable(p.getSku())) {
                    nativeOnPurchasePending(p.getSku(), 1, p.getToken());
                }
            }
            mCallQueue.callNext();
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // This field belongs to the listener object. It is reset for each query and stays true
        // while no purchase was handed to consume.
        boolean onlyNonCon = true;
        // Restore flow: non-consumables are reported as restored at once, and consumables are
        // consumed first and reported as restored only after a successful consume.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                mCallQueue.callNext();
                return;
            }

            // An empty inventory goes straight to the else branch and advances the queue.
            if (inventory.getAllPurchases().size() > 0) {

                List<Purchase> consumables = new ArrayList<Purchase>();

                // Example: for an inventory with non-consumable A and consumable B, A is reported
                // restored, onlyNonCon becomes false, and B is consumed; callNext then runs from
                // mConsumeInitialFinishedListener, so the queue advances once.
                onlyNonCon = true;
                for (Purchase p : inventory.getAllPurchases()) {
                    if (!nativeIsNonConsumable(p.getSku())) {
                        consumables.add(p);
                        onlyNonCon = false;
                    } else {
                        nativeOnPurchaseRestore(p.getSku(), 1, p.getToken());
                    }
                }
                //Only call next if no purchases were given to consume
                if (onlyNonCon) {
                    mCallQueue.callNext();
                }
                // When this batch consume starts, mConsumeInitialFinishedListener is the one that
                // advances the queue.
                if (consumables.size() > 0) {
                    mHelper.consumeAsync(consumables, mConsumeInitialFinishedListener);
                }
            } else {
                mCallQueue.callNext();
            }
        }
    };

    /**
     * Finishes the restore flow for consumables: results are read by index against purchases, so
     * the two lists are expected to be the same length and in the same order.
     */
    IabHelper.OnConsumeMultiFinishedListener mConsumeInitialFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

            // A consumable whose consume failed is not reported at all, neither as restored nor as
            // failed.
            for (int i = 0; i < purchases.size(); i++) {
                if (results.get(i).isSuccess()) {
                    nativeOnPurchaseRestore(purchases.get(i).getSku(), 1, purchases.get(i).getToken());
                }
            }

            mCallQueue.callNext();
        }
    };

    /**
     * Maps one consume result to a single purchase callback and then advances the queue; it is
     * also called directly for non-consumables, where the purchase result rather than a consume
     * result is passed in.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // purchase can be null. The SKU then falls back to the one set by the
            // running purchase task, and the receipt is null.
            String sku = purchase != null ? purchase.getSku() : mPurchaseSku;
            String productDataReceipt = purchase != null ? purchase.getToken() : null;

            // A successful result reports completion with the purchase token as the receipt.
            if (result.isSuccess()) {
                nativeOnPurchaseComplete(sku, 1, productDataReceipt);

            }
            else if (result.getResponse() == -1005 ||
                    result.getResponse() == 1) {
                // The two response codes tested just above are both reported as a cancel.
                nativeOnPurchaseCancel(sku, 1);

            } else if (result.getResponse() == 7) {
                // An already-owned response is reported as a restore rather than as a failure.
                nativeOnPurchaseRestore(sku, 1, productDataReceipt);
            } else {
                nativeOnPurchaseFail(sku, 1);
            }

            // Called on every branch, so each consume or direct call advances the queue exactly
            // once.
            mCallQueue.callNext();

        }
    };

    /**
     * Handles the end of the product purchase flow started by PurchaseProductImpl; on success,
     * consumables go through a consume before completion is reported, while non-consumables are
     * reported complete at once.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("InAppStore", "Purchase finished: " + result + ", purchase: " + purchase);

            // Final so that the already-owned branch can use the same SKU, falling back to the SKU
            // stored by the purchase task.
            final String sku = purchase != null ? purchase.getSku() : mPurchaseSku;
            if (result.isSuccess()) {
                if (!nativeIsNonConsumable(purchase.getSku())) {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } else {
                    mConsumeFinishedListener.onConsumeFinished(purchase, result);
                }
            } else if (result.getResponse() == 7) {
                //Already owned: consume it if it is a consumable, otherwise report it as restored
                try {
                    // Reads the inventory from the helper without SKU details and looks up the
                    // owned purchase by SKU; any exception thrown here or below ends in the catch,
                    // which reports a failure.
                    Inventory inv = mHelper.queryInventory(false, null);
                    final Purchase ownedPurchase = inv.getPurchase(sku);
                    if (ownedPurchase != null) {
                        if (!nativeIsNonConsumable(ownedPurchase.getSku())) {
                            // The consume is posted back to the UI thread, where queued tasks
                            // start their billing calls.
                            ClawActivityCommon.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mHelper.consumeAsync(ownedPurchase, mConsumeFinishedListener);
                                }
                            });
                        } else {
                            // Passing the already-owned result makes the consume listener report a
                            // restore for this non-consumable.
                            mConsumeFinishedListener.onConsumeFinished(ownedPurchase, result);
                        }
                    } else {
                        // Thrown so that a missing owned purchase shares the failure reporting and
                        // queue advance of the catch block.
                        throw new Exception("Could not obtain purchase for sku: " + sku + " from inventory!");
                    }
                } catch (Exception e) {
                    nativeOnPurchaseFail(sku, 1);
                    mCallQueue.callNext();
                }
            } else if (result.getResponse() == -1005 ||
                    result.getResponse() == 1) {
                nativeOnPurchaseCancel(sku, 1);
                mCallQueue.callNext();
            } else {
                nativeOnPurchaseFail(sku, 1);
                mCallQueue.callNext();
            }

        }
    };

    /**
     * Maps the subscription purchase result to one subscription callback; the token is passed only
     * when a Purchase object is present.
     */
    IabHelper.OnIabPurchaseFinishedListener mSubscriptionFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("InAppStore", "Subscription purchase finished: " + result + ", purchase: " + purchase);

            String sku = purchase != null ? purchase.getSku() : InAppStore.this.mPurchaseSubscriptionSku;

            if (result.isSuccess()) {
                nativeOnSubscriptionBought(sku, purchase == null ? null : purchase.getToken());

            } else if (result.getResponse() == 7) {
                nativeOnSubscriptionAlreadyOwned(sku, purchase == null ? null : purchase.getToken());
            } else if (result.getResponse() == -1005 ||
                    result.getResponse() == 1) {
                nativeOnSubscriptionCancel(sku);
            } else {
                nativeOnSubscriptionFail(sku);
            }
            // Runs after every branch, which releases the task started by
            // PurchaseSubscriptionImpl.
            mCallQueue.callNext();
        }
    };

    /**
     * Nothing is posted until setEnabled(true). Example: A and B are enqueued while disabled;
     * enabling runs A; A's listener calls callNext, which removes A and runs B; B's callNext
     * removes B and finds nothing. A later enqueue of C makes the size 1, so C runs at once.
     */
    private class RunOnUiThreadQueue{
        private LinkedList<Runnable> mQueue = new LinkedList<Runnable>();
        private boolean mEnabled = false;

        public RunOnUiThreadQueue(){}

        /**
         * Only a change from disabled to enabled restarts the head task; calling it again with the
         * same value does nothing.
         */
        public void setEnabled(boolean set){
            if(set != mEnabled){
                mEnabled = set;
                if(mEnabled){
                    call(mQueue.peek());
                }
            }
        }

        /**
         * While disabled, the finished head is not removed, so it stays at the front.
         */
        public void  callNext(){
            if(mEnabled){
                mQueue.poll();
                call(mQueue.peek());
            }
        }

        /**
         * A task runs on arrival only when it is alone in an enabled queue; otherwise it waits for
         * callNext.
         */
        public void enqueue(Runnable action){
            mQueue.offer(action);
            if(mEnabled && mQueue.size() == 1){
                call(mQueue.peek());
            }
        }

        /**
         * Posting through runOnUiThread runs the task directly when the caller is already on the
         * UI thread.
         */
        private void call(Runnable task){
            if(task != null){
                ClawActivityCommon.mActivity.runOnUiThread(task);
            }
        }
    };

	//==================================================================================================================================
	//----------------------------------------------------Activity events handling (Pause/Resume/Listeners)------------------------------
	//==================================================================================================================================
    @Override
    public void receivedBroadcast() {
		// A broadcast that arrives before billing setup succeeds is ignored, not stored.
		if (IsAvailable()) {
			CheckPendingTransactionsImpl();
		}
    }

    @Override
	public void onActivityCreate() {
	}
	@Override
	public void onActivityStart() {

	}
	@Override
	public void onActivityResume() {
		// Paired with the unregister in onActivityPause, so the receiver is active only while the
		// activity is resumed; the flag keeps this from doubling the registration made in
		// onCreate.
		registerPromoReceiver();
	}
	@Override
	public void onActivityPause() {
		unregisterPromoReceiver();
	}
	@Override
	public void onActivityStop() {

	}
	@Override
	public void onActivityRestart() {

	}
	@Override
	public void onActivityDestroy() {

	}
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Purchase flows finish through this forwarding; before setup succeeds, or after
		// onDestroy, results are dropped.
		if(mHelper != null) {
			mHelper.handleActivityResult(requestCode, responseCode, intent);
		}
	}

	/**
	 * Setup starts here only if a public key was already given; otherwise it starts when
	 * CheckBillingSupport is called.
	 */
	protected void onCreate() {
		if(sPublicKey != null) {
			CheckBillingSupportImpl(sPublicKey);
		}
		registerPromoReceiver();
	}

    /**
     * Clearing mHelper makes the guarded Impl methods do nothing after disposal.
     */
    protected void onDestroy() {
        if (mHelper != null)
            mHelper.dispose();
		mHelper = null;

		unregisterPromoReceiver();
    }

	protected void registerPromoReceiver() {
		if(!mPromoReceiverRegistered) {
			try {
				// Only the purchases-updated billing action is matched.
				IntentFilter predicate = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				ClawActivityCommon.mActivity.registerReceiver(mPromoReceiver, predicate);
				mPromoReceiverRegistered = true;
			} catch (IllegalArgumentException e) {
				// On failure the flag stays false, so the next resume tries again.
				Log.e("InAppStore", "Promo receiver exception: " + e.toString());
			}
		}
	}

	protected void unregisterPromoReceiver() {
		if(mPromoReceiverRegistered){
			try{
				ClawActivityCommon.mActivity.unregisterReceiver(mPromoReceiver);
				mPromoReceiverRegistered = false;
			} catch (IllegalArgumentException e){
				Log.e("InAppStore", "Promo receiver exception: " + e.toString());
			}
		}
	}



	/*Instance retrieval*/
	public static InAppStore getInstance() {
		// The instance is created and onCreate runs before it is registered for activity events.
		if(s_instance == null) {
			s_instance = new InAppStore();
			s_instance.onCreate();
			ClawActivityCommon.AddListener(s_instance);
			ClawActivityCommon.AddCycleListener(s_instance);
		}
		return s_instance;
	}
	/**
	 * Undoes getInstance in reverse: it disposes the helper and unregisters the receiver, removes
	 * both listeners, and then drops the instance.
	 */
	public static void release() {
		if(s_instance != null) {
			s_instance.onDestroy();
			ClawActivityCommon.RemoveListener(s_instance);
			ClawActivityCommon.RemoveCycleListener(s_instance);
			s_instance = null;
		}
	}

	//==================================================================================================================================
	//-----------------------------------------------------------Public API------------------------------------------------------------
	//==================================================================================================================================
	public static void initBilling() {
		InAppStore.getInstance();
	}
	/**
	 * Returns false until an instance exists and its setup has reported success.
	 */
	public static boolean IsAvailable() {
        if(s_instance != null) {
            return getInstance().mIsInAppBillingSupported;
        }
        return false;
	}
	/**
	 * The key is stored before the availability check so that a new instance created here sees it
	 * in onCreate.
	 */
	public static void CheckBillingSupport(String publicKey) {
		sPublicKey = publicKey;
		if(!IsAvailable()) {
			getInstance().CheckBillingSupportImpl(publicKey);
		}
	}

	public static void CheckPendingTransactions() {
		if (IsAvailable()) {
			getInstance().CheckPendingTransactionsImpl();
		}
	}

	public static void CheckSubscription(String subscriptionIdentifier){
		if(IsAvailable()) {
			getInstance().CheckSubscriptionImpl(subscriptionIdentifier);
		}
	}
	public static void PurchaseProduct(String identifier, int quantity){
		if(IsAvailable()) {
			getInstance().PurchaseProductImpl(identifier, quantity);
		}
	}
	public static void PurchaseSubscription(String subscriptionIdentifier){
		if(IsAvailable()) {
			getInstance().PurchaseSubscriptionImpl(subscriptionIdentifier);
		}
	}
	public static void RestorePurchases(){
		if(IsAvailable()) {
			getInstance().restorePurchases();
		}
	}
	public static void QueryProducts(String[] productIdentifiers){
		if(IsAvailable()) {
			getInstance().queryProducts(productIdentifiers);
		}
	}
	public static void ConsumeProduct(String productIdentifier, String productDataReceipt){
		if(IsAvailable()) {
			getInstance().consumeProduct(productIdentifier, productDataReceipt);
		}
	}

	//==================================================================================================================================
	//--------------------------------------------------------InApp implementation-----------------------------------------------------
	//==================================================================================================================================

	private void CheckPendingTransactionsImpl(){
		// Once setup has succeeded, the queued task finds the service state below; an invalid
		// service sets the retry flag instead of querying.
		if(mHelper != null) {
            mCallQueue.enqueue(new Runnable() {
                public void run() {
                    if (mHelper.IsServiceValid()) {
                        mQueryInventoryRequested = false;
                        mHelper.queryInventoryAsync(false, mPendingPurchasesListener);
                    } else {
                        mQueryInventoryRequested = true;
                    }
                }
            });

        }
	}


	/**
	 * A new helper is set up on each call; it replaces mHelper only if setup succeeds, and the
	 * result is always reported to native code.
	 */
	private void CheckBillingSupportImpl(String publicKey) {
		final IabHelper helper = new IabHelper(ClawActivityCommon.mActivity, publicKey);

		helper.enableDebugLogging(false);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				InAppStore.this.mIsInAppBillingSupported = result.isSuccess();
				nativeOnPurchaseSupport(InAppStore.this.mIsInAppBillingSupported);
                if(InAppStore.this.mIsInAppBillingSupported){
                    mHelper = helper;
                    // The check is enqueued again before the queue is enabled, so it runs as a
                    // queued task once enabling starts the queue.
                    if(mQueryInventoryRequested){
						mQueryInventoryRequested = false;
                        InAppStore.this.CheckPendingTransactionsImpl();
                    }
                    // Enabling is the last step, so a queued task never runs before mHelper holds
                    // the helper whose setup succeeded.
                    mCallQueue.setEnabled(true);
                }
			}
		});
	}

	/**
	 * Reports whether the subscription is owned, with its token when it is; a failed query reports
	 * nothing and only advances the queue.
	 */
	private void CheckSubscriptionImpl(final String subscriptionId) {
        if(mHelper != null) {
            mCallQueue.enqueue(new Runnable() {
                public void run() {
                    IabHelper.QueryInventoryFinishedListener subscriptionListener = new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isFailure()) {
                                mCallQueue.callNext();
                                return;
                            }

                            Purchase subscription = inventory.getPurchase(subscriptionId);
							String token = null;
							if(subscription != null){
								token = subscription.getToken();
                            }
                            nativeOnSubscriptionStatus(subscriptionId, subscription != null, token);

                            mCallQueue.callNext();
                        }
                    };

                    mHelper.querySubscriptionAsync(subscriptionListener);
                }
            });
		}
	}

	/**
	 * No mHelper null check is done here; the task relies on the IsAvailable check in
	 * PurchaseProduct and on the queue running only after setup succeeds.
	 */
	private void PurchaseProductImpl(final String identifier, int quantity){
		// The queued task sets mPurchaseSku to its own identifier when it runs. quantity is not
		// passed on.
        mCallQueue.enqueue(new Runnable() {
            public void run() {
                mPurchaseSku = identifier;
                // The same request code is used for subscription flows; onActivityResult hands
                // results back to the helper so that the listener runs.
                mHelper.launchPurchaseFlow(ClawActivityCommon.mActivity, mPurchaseSku, 10001, mPurchaseFinishedListener);
            }
        });
	}

	/**
	 * Queries subscriptions first; an owned subscription is reported as already owned and the
	 * purchase flow is skipped.
	 */
	private void PurchaseSubscriptionImpl(final String subscriptionId) {
        if(mHelper != null) {
            mCallQueue.enqueue(new Runnable() {
                public void run() {
                    IabHelper.QueryInventoryFinishedListener subscriptionListener = new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // No failure check is made here: a null inventory counts as not owned,
                            // which leads to launching the purchase flow.
                            Purchase subscription = inventory == null ? null : inventory.getPurchase(subscriptionId);
                            String token = subscription == null ? null : subscription.getToken();
                            if(subscription != null){
                                nativeOnSubscriptionAlreadyOwned(subscription.getSku(), token);
                                InAppStore.this.mCallQueue.callNext();
                                return;
                            }

                            // Stored before the flow starts so that mSubscriptionFinishedListener
                            // can report the SKU if its Purchase is null.
                            mPurchaseSubscriptionSku = subscriptionId;
                            mHelper.launchSubscriptionPurchaseFlow(ClawActivityCommon.mActivity, mPurchaseSubscriptionSku,
                                    10001, mSubscriptionFinishedListener);
                        }
                    };

                    mHelper.querySubscriptionAsync(subscriptionListener);
                }
            });
        }
	}

	private void restorePurchases(){
		if(mHelper != null) {
            mCallQueue.enqueue(new Runnable() {
                public void run() {
                    mHelper.queryInventoryAsync(false, mGotInventoryListener);
                }
            });
		}

	}

	/**
	 * Reports product details to native code between Begin and End calls; a failed query sends an
	 * empty Begin/End pair, so native code always sees the list close.
	 */
	private void queryProducts(final String[] products){
		IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

				// On failure report an empty product list
				if (result.isFailure()) {

					nativeOnQueriedProductsBegin();
					nativeOnQueriedProductsEnd();
					mCallQueue.callNext();
					return;

				} else {
					nativeOnQueriedProductsBegin();

					// The loop covers only SKUs the inventory returned with details, which may be
					// fewer than the identifiers requested.
					for (String product : inventory.getAllSkus()) {

						String total = inventory.getSkuDetails(product).getPrice();
						String productTitle = inventory.getSkuDetails(product).getTitle();
						String productDesc = inventory.getSkuDetails(product).getDescription();
						nativeOnQueriedProductsEntry(product,productTitle, productDesc , total);
					}

					nativeOnQueriedProductsEnd();
					mCallQueue.callNext();
				}
			}
		};

        // The true argument asks for SKU details for the requested product list.
        mCallQueue.enqueue(new Runnable() {
            public void run() {
                mHelper.queryInventoryAsync(true, Arrays.asList(products), queryFinishedListener);
            }
        });

	}

	private void consumeProduct(final String productId, final String productDataReceipt){
        mCallQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                // Builds a minimal in-app purchase from the SKU and receipt, so the outcome is
                // reported through the shared consume listener.
                mHelper.consumeAsync(new SimplifiedPurchase("inapp", productId, productDataReceipt), mConsumeFinishedListener);
            }
        });

	}

	//==================================================================================================================================
	//-------------------------------------------------------------Native callbacks----------------------------------------------------
	//==================================================================================================================================
	private static native void nativeOnPurchasePending(String productIdentifier, int quantity, String productDataReceipt);
	private static native void nativeOnPurchaseComplete(String productIdentifier, int quantity, String productDataReceipt);
	private static native void nativeOnPurchaseFail(String productIdentifier, int quantity);
	private static native void nativeOnPurchaseCancel(String productIdentifier, int quantity);
	private static native void nativeOnPurchaseRestore(String productIdentifier, int quantity, String productDataReceipt);
	private static native void nativeOnPurchaseRefund(String productIdentifier, int quantity);
	private static native void nativeOnPurchaseSupport(boolean available);
	/**
	 * Asked for each SKU to decide whether it is consumed or only reported.
	 */
	private static native boolean nativeIsNonConsumable(String identifier);
	private static native void nativeOnQueriedProductsBegin();
	private static native void nativeOnQueriedProductsEntry(String productId, String localizedTitle, String localizedDescription,
                                                          String formattedPrice);
	private static native void nativeOnQueriedProductsEnd();
	private static native void nativeOnSubscriptionStatus(String subscriptionId, boolean bought, String productDataReceipt);
	private static native void nativeOnSubscriptionCancel(String subscriptionId);
	private static native void nativeOnSubscriptionFail(String subscriptionId);
	private static native void nativeOnSubscriptionBought(String subscriptionId, String productDataReceipt);
	private static native void nativeOnSubscriptionAlreadyOwned(String subscriptionId, String purchaseToken);



}
