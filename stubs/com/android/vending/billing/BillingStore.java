/*
 * Stand-in for Google Play's billing service: a plain store with a catalogue and the purchases the
 * user owns. Its purchase screen answers unpaid (the user cancelled) unless a test's own call,
 * pay(sku), paid for that item first; own(sku) gives the user an item as if bought elsewhere.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BillingStore extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
    private final Set<String> mPaid = new HashSet<String>();
    private String mScreenSku;
    private int mNextToken = 1;

    public BillingStore(Context context) {
        mContext = context;
    }

    public synchronized void addProduct(String sku, String type, String title, String description, String price) {
        try {
            mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                    .put("description", description).put("price", price));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The next purchase screen for this item answers paid. */
    public synchronized void pay(String sku) {
        mPaid.add(sku);
    }

    /** The user owns the item, as if bought before. */
    public synchronized void own(String sku) {
        ownedPurchase(sku);
    }

    public synchronized boolean owns(String sku) {
        return mOwned.containsKey(sku);
    }

    /**
     * Closes the purchase screen that getBuyIntent opened: fills the result data and returns the
     * activity result code that the screen finishes with.
     */
    public synchronized int answerPurchaseScreen(Intent data) {
        String sku = mScreenSku;
        mScreenSku = null;
        if (sku == null || !mPaid.remove(sku)) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return Activity.RESULT_CANCELED;
        }
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", ownedPurchase(sku).toString());
        // In this stub the signature is empty, unlike Google Play, which signs the purchase data.
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return Activity.RESULT_OK;
    }

    private JSONObject ownedPurchase(String sku) {
        try {
            // This stub's purchase JSON has no developerPayload, unlike Google Play's, which
            // echoes back the payload passed to getBuyIntent.
            JSONObject purchase = new JSONObject().put("packageName", mContext.getPackageName()).put("productId", sku)
                    .put("orderId", "order." + mNextToken).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("purchaseToken", "token." + sku + "." + mNextToken++);
            mOwned.put(sku, purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private boolean isType(String sku, String type) {
        JSONObject item = mCatalogue.get(sku);
        return item != null && item.optString("type").equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (isType(sku, type)) {
                details.add(mCatalogue.get(sku).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!isType(sku, type)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (mOwned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            mScreenSku = sku;
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> skus = new ArrayList<String>();
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
            if (isType(owned.getKey(), type)) {
                skus.add(owned.getKey());
                data.add(owned.getValue().toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
            if (owned.getValue().optString("purchaseToken").equals(purchaseToken) && isType(owned.getKey(), "inapp")) {
                mOwned.remove(owned.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
