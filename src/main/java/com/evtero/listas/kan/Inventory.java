package com.evtero.listas.kan;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the billing service reports as owned, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /** The purchase of that sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** Product details are only logged by the callers; none are kept, so always null. */
    public String getSkuDetails(String sku) {
        return null;
    }
}
