/*
 * Wraps the billing service for one app. startSetup binds to the service and records whether
 * subscriptions are supported, and every later call goes through the bound mService.
 * launchPurchaseFlow stores the request code, item type and listener, so that handleActivityResult
 * can match and finish the one flow in progress. Inventory queries and consumes each run on a new
 * thread, page through the service's replies into an Inventory, and deliver an IabResult through
 * postToUi. dispose unbinds and sets mDisposed, after which pending results are dropped.
 */
package com.norlania.inapp.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3). The async calls run on a worker
 * thread and answer their listener on the UI thread; purchase flows finish in
 * handleActivityResult, which the activity's onActivityResult must reach. Purchase signatures are
 * not verified, so the public key is not used.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Negative codes are produced by this helper itself for local failures such as remote
     * exceptions, unparsable replies or a cancelled purchase screen.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Passed to the service to choose between one-time products and subscriptions; the type is
     * also stored in each Purchase built here.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Keys of the billing service's bundles
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    /**
     * Present in a getPurchases reply while more pages remain; queryPurchases keeps asking until
     * it comes back empty.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Unlike the keys above, this one is written into the request bundle for getSkuDetails rather
     * than read from a reply.
     */
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Sent as the first argument of every service call; setup fails with the service's code if
     * in-app items are not supported at this version.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    /**
     * Setup's listener is called from the ServiceConnection callback or directly inside
     * startSetup, not through postToUi, so it is not skipped after dispose.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Called synchronously from launchPurchaseFlow when starting fails, otherwise later from
     * handleActivityResult.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The purchase comes first here, unlike the result-first order of the other listeners.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * results holds one entry per purchase, in the same order as purchases.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** A failed query or consume, with its result. */
    public static class IabException extends Exception {
        /**
         * queryAsync hands this result to the listener in place of the default success.
         */
        final IabResult mResult;

        IabException(int response, String message) {
            super(message);
            mResult = new IabResult(response, message);
        }
    }

    private Context mContext;
    /**
     * Null until onServiceConnected, and again after a disconnect or dispose; queryInventory and
     * consume turn the NullPointerException from a null service into -1001.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so postToUi delivers on the UI thread whichever thread it is
     * called from.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Volatile so that the worker threads and posted runnables see a dispose made on another
     * thread.
     */
    private volatile boolean mDisposed = false;
    /**
     * Stays false until setup's second isBillingSupported check succeeds, so subscription calls
     * made earlier report that subscriptions are not available.
     */
    private boolean mSubscriptionsSupported = false;

    /**
     * These three fields describe the single purchase flow in progress; a second launch overwrites
     * them, so only the latest flow can be finished.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so an activity passed in is not held by the
        // helper.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items (and whether it
     * supports subscriptions); the listener hears the outcome.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // dispose needs this connection to unbind, so it is kept in a field.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // IsServiceValid turns false here; the binding itself stays, so the system may
                // reconnect and run onServiceConnected again, which calls the setup listener once
                // more.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // never called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    // Lack of in-app support ends setup with the service's own code; mService
                    // stays set and mSubscriptionsSupported stays false.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional: a non-OK answer only leaves the flag
                    // false, and setup still reports success.
                    mSubscriptionsSupported =
                            mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage restricts the bind to the store app's package.
        serviceIntent.setPackage("com.android.vending");
        // Checking for a matching service first lets a device without it get BILLING_UNAVAILABLE
        // at once, instead of waiting for a connection that never comes.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()) {
            mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * True between a connection and a disconnect or dispose; this says nothing about whether
     * setup's billing checks passed.
     */
    public boolean IsServiceValid() {
        return mService != null && !mDisposed;
    }

    public void dispose() {
        logDebug("Disposing.");
        // mDisposed is set before unbinding so that postToUi drops the results of queries still
        // running on their threads.
        mDisposed = true;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // Dropping the pending listener makes any later handleActivityResult return false.
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // Before setup has finished the flag is still false, so the listener hears -1009 at once.
        if (!mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Asks the service for the purchase screen and starts it for a result; handleActivityResult
     * finishes the flow.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            // The last argument, the developer payload, is sent empty.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, "");
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // State is saved only after the service has granted a buy intent, so a refused request
            // leaves any earlier flow's state unchanged.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The purchase screen's answer returns through the activity's onActivityResult under
            // requestCode; failures before this point reach the listener synchronously on the
            // calling thread.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns true when the result belongs to the purchase flow in progress, which it finishes.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no flow is pending (after dispose or
        // a repeat delivery), return false so the caller can handle them.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it is called, so each flow is answered once and the
        // callback may start a new flow.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Missing extras count as response 0, because getResponseCodeFromBundle treats a null
        // bundle as OK; the outcome then rests on resultCode and the purchase data.
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        // RESULT_OK with code 0 parses a purchase; RESULT_OK with any other code passes that code
        // on; RESULT_CANCELED gives -1005 whatever the code; any other resultCode gives -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            Purchase purchase;
            try {
                // Any exception while parsing purchaseData, such as malformed JSON, is reported as
                // -1002 with no purchase.
                purchase = new Purchase(mPurchasingItemType, purchaseData);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * The owned in-app items and, with querySkuDetails, the details of moreSkus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // The service calls run on the calling thread, which blocks until every page and detail
        // reply has arrived; this public path only queries in-app items.
        return queryInventory(ITEM_TYPE_INAPP, querySkuDetails, moreSkus);
    }

    private Inventory queryInventory(String itemType, boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // This check runs before any service call.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            throw new IabException(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        }
        try {
            Inventory inv = new Inventory();
            int response = queryPurchases(inv, itemType);
            // Details are asked for only after the purchases came back OK; a failing code from
            // either step becomes the exception's response.
            if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                response = querySkuDetails(inv, itemType, moreSkus);
            }
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory.");
            }
            return inv;
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        } catch (NullPointerException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Billing service is not connected.");
        }
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        queryAsync(ITEM_TYPE_INAPP, querySkuDetails, moreSkus, listener);
    }

    /** The owned subscriptions. */
    public void querySubscriptionAsync(QueryInventoryFinishedListener listener) {
        queryAsync(ITEM_TYPE_SUBS, false, null, listener);
    }

    /**
     * Each call starts its own thread, so overlapping queries run in parallel and their listeners
     * may be answered in either order.
     */
    private void queryAsync(final String itemType, final boolean querySkuDetails, final List<String> moreSkus,
                            final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // The result starts as success and is replaced only when queryInventory throws; in
                // that case inv stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(itemType, querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.mResult;
                }
                final IabResult resultF = result;
                final Inventory invF = inv;
                // The listener always runs on the main thread, and it is not called at all if the
                // helper is disposed first.
                postToUi(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(resultF, invF);
                    }
                });
            }
        }, "iab-query").start();
    }

    /**
     * The consume runs on a worker thread, and the same purchase object is handed back with its
     * result.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final IabResult result = consume(purchase);
                postToUi(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "iab-consume").start();
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // A failed consume does not stop the loop; the list is read on the worker thread,
                // so it must stay unchanged until the listener runs.
                for (Purchase p : purchases) {
                    results.add(consume(p));
                }
                postToUi(new Runnable() {
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }, "iab-consume").start();
    }

    private IabResult consume(Purchase purchase) {
        // The token is empty when the purchase data had no purchaseToken, and null for a Purchase
        // built with only an item type; either way the service is not called.
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Purchase is missing a token for sku: " + purchase.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        } catch (NullPointerException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service is not connected.");
        }
    }

    /**
     * Each page's purchases are added to inv, keyed by SKU, so a later page replaces an earlier
     * purchase of the same SKU. For example, a first reply with a continuation token and a second
     * without one make two getPurchases calls.
     */
    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            // An OK reply that lacks the purchase list is treated as -1002.
            if (purchaseDataList == null) return IABHELPER_BAD_RESPONSE;
            for (String purchaseData : purchaseDataList) {
                inv.addPurchase(new Purchase(itemType, purchaseData));
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
        // With nothing to ask for, the method returns OK without a service call, so
        // queryInventoryAsync(true, listener), which passes null SKUs, yields purchases only.
        if (moreSkus == null || moreSkus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        // The SKUs are copied into an ArrayList because putStringArrayList takes that type.
        ArrayList<String> skuList = new ArrayList<String>(moreSkus);

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        // Without a details list, a non-OK code is passed on, and an OK code becomes -1002.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = getResponseCodeFromBundle(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** A missing code means OK; the service sends it as an Integer or a Long. */
    private static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle is treated like a missing code. For example, a Long 0 gives 0, and a
        // String value gives -1002.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number) return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /** Results are dropped once the helper is disposed. */
    private void postToUi(final Runnable r) {
        // mDisposed is checked when the runnable runs, not when it is posted, so a dispose in
        // between still drops the result.
        mMainHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) r.run();
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
