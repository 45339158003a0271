/*
 * Holds the results of one inventory query in two maps keyed by SKU; IabHelper fills them through
 * the package-private adders, and callers read them through the public getters.
 */
package com.norlania.inapp.google.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The product details and the owned purchases that one inventory query returned.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    /** The SKUs with details. */
    public List<String> getAllSkus() { return new ArrayList<String>(mSkuMap.keySet()); }
    /**
     * Both list getters return copies, so changing a list does not affect the maps.
     */
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

    /**
     * A later entry with the same SKU replaces the earlier value but keeps the earlier entry's
     * position in iteration order.
     */
    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
