/*
 * Parses the billing service's purchase JSON into its SKU and token, keeping the raw JSON for
 * toString.
 */
package com.norlania.inapp.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, as the billing service describes it in its purchase data.
 */
public class Purchase {
    String mItemType;
    String mSku;
    String mToken;
    String mOriginalJson;

    /**
     * SKU and token stay null here; IabHelper's consume reports such a purchase as missing a token
     * without calling the service.
     */
    public Purchase(String itemType) {
        mItemType = itemType;
    }

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for a missing field, so a purchase without productId is
        // keyed by "" in Inventory.
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + (mOriginalJson != null ? mOriginalJson : mSku); }
}
