/*
 * Holds the fields of one purchase reported by the billing service, fixed at construction: order,
 * package, sku, time, state, developer payload and token. Inventory keys purchases by getSku, and
 * KanKeeper checks getDeveloperPayload. toString gives a short text with only the sku, order and
 * state, leaving out the payload and the token.
 */
package com.evtero.listas.kan;

/**
 * A purchase as the billing service reports it.
 */
public class Purchase {
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    /**
     * May be null; KanKeeper treats a null payload as a failed verification.
     */
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String orderId, String packageName, String sku, long purchaseTime,
                    int purchaseState, String developerPayload, String token) {
        mOrderId = orderId;
        mPackageName = packageName;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mPurchaseState = purchaseState;
        mDeveloperPayload = developerPayload;
        mToken = token;
    }

    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }

    @Override
    public String toString() {
        return "Purchase(sku:" + mSku + ", order:" + mOrderId + ", state:" + mPurchaseState + ")";
    }
}
