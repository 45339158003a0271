/*
 * Parses one product's details JSON into its SKU, price, title and description strings.
 */
package com.norlania.inapp.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, as the billing service describes it.
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    String mTitle;
    String mDescription;

    /**
     * Only malformed JSON throws; a missing field becomes an empty string, so an entry without
     * productId is stored under "" in Inventory.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
