/*
 * Stand-in for the in-app billing sample helper IabHelper (the billing service cannot be had).
 * It does only what the app calls, synchronously, and answers unpaid: setup succeeds, the
 * inventory owns nothing, a purchase flow fails. Only a test's own setOwnedForTest(sku) makes
 * the inventory own that sku and a purchase flow for it succeed.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;

public class IabHelper {

    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static volatile String ownedForTest;

    private final Context context;
    private boolean disposed;

    public IabHelper(Context ctx) {
        this.context = ctx;
    }

    /** For tests only: the sku the stand-in then treats as owned; null clears it. */
    public static void setOwnedForTest(String sku) {
        ownedForTest = sku;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        Inventory inventory = new Inventory();
        String owned = ownedForTest;
        if (owned != null) {
            inventory.addPurchase(new Purchase(owned, ""));
        }
        if (listener != null) {
            listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
        }
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        String owned = ownedForTest;
        IabResult result;
        Purchase purchase = null;
        if (owned != null && owned.equals(sku)) {
            result = new IabResult(0, "Success");
            purchase = new Purchase(sku, extraData);
        } else {
            result = new IabResult(3, "Billing unavailable: the purchase did not go through.");
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }
}
