/*
 * Records whether the full version was bought, and the details of the verified purchase, in one
 * private preferences file. getInstance builds the single instance on the application context and
 * rebuilds it when asked with a different application context. gotLicense reads the flag that the
 * static setLicense writes, and setPurchaseInfo stores or clears the purchase fields under keys
 * that share one prefix.
 */
package com.evtero.listas.kan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the full version has been bought, kept in the app's own preferences ("license").
 * One instance per app.
 */
public class License {
    private static final String PREFERENCES_LICENSE = "license";
    private static final String LICENSE_GOT = "license.got";
    /**
     * Every stored purchase field's key begins with this, so clearing can pick them out from the
     * other keys in the same file.
     */
    private static final String PURCHASE_PREFIX = "purchase.";

    private static License sInstance;
    private final Context mApplication;
    private final SharedPreferences mPreferences;

    private License(Context application) {
        mApplication = application;
        mPreferences = preferences(application);
    }

    public static synchronized License getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mApplication != application) sInstance = new License(application);
        return sInstance;
    }

    /**
     * Always goes through the application context, so the static setLicense and an instance read
     * and write the same file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_LICENSE, Context.MODE_PRIVATE);
    }

    public boolean gotLicense() {
        return mPreferences.getBoolean(LICENSE_GOT, false);
    }

    public static void setLicense(Context context, boolean got) {
        preferences(context).edit().putBoolean(LICENSE_GOT, got).commit();
    }

    /** Keeps the verified purchase (in case of a revocation); null clears it. */
    public void setPurchaseInfo(PurchaseInfoGPlay info) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (info == null) {
            // Removes only the prefixed keys and leaves the license flag in place; the editor
            // changes nothing until commit, so reading getAll while removing is fine.
            for (String key : mPreferences.getAll().keySet()) {
                if (key.startsWith(PURCHASE_PREFIX)) editor.remove(key);
            }
        } else {
            editor.putString(PURCHASE_PREFIX + "orderId", info.getOrderId())
                    .putString(PURCHASE_PREFIX + "packageName", info.getPackageName())
                    .putString(PURCHASE_PREFIX + "sku", info.getSku())
                    .putLong(PURCHASE_PREFIX + "purchaseTime", info.getPurchaseTime())
                    .putInt(PURCHASE_PREFIX + "purchaseState", info.getPurchaseState())
                    .putString(PURCHASE_PREFIX + "developerPayload", info.getDeveloperPayload())
                    .putString(PURCHASE_PREFIX + "token", info.getToken());
        }
        // Everything is written in this one commit, so the fields are stored or removed together.
        editor.commit();
    }
}
