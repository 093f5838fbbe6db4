package com.evtero.listas.kan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * STAND-IN for the store's in-app billing service, which can't be had here. It answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow ends in a failure result.
 * Callbacks are answered synchronously. Only tests may place a purchase in the inventory
 * (placePurchaseForTest); no app code calls it.
 */
public class IabHelper {
    private static final String TAG = "IabHelperStandIn";
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    // Test hook only: the purchase the inventory reports, or null (unpaid).
    private static Purchase sTestPurchase;

    private boolean mDebugLog = false;
    private int mRequestCode = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    /** For tests only: makes every later inventory hold this purchase; null makes it empty again. */
    static void placePurchaseForTest(Purchase purchase) {
        sTestPurchase = purchase;
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Setup (stand-in).");
        listener.onIabSetupFinished(new IabResult(IabResult.RESPONSE_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        Inventory inventory = new Inventory();
        if (sTestPurchase != null) inventory.addPurchase(sTestPurchase);
        logDebug("Inventory query (stand-in).");
        listener.onQueryInventoryFinished(new IabResult(IabResult.RESPONSE_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        mRequestCode = requestCode;
        logDebug("Purchase flow for " + sku + " (stand-in): billing unavailable.");
        listener.onIabPurchaseFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                "Billing service unavailable."), null);
    }

    /** True only for the request code of this helper's purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == mRequestCode;
    }

    public void disposeWhenFinished() {
        logDebug("Disposing (stand-in): nothing to release.");
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
