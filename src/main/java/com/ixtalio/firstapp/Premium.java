/*
 * Starts billing setup on construction. On success it queries the inventory, and the inventory
 * listener stores whether the subscription is owned. subscribe launches the purchase flow with the
 * username as payload, and a successful purchase of the SKU is stored the same way. storePremium
 * writes both the field and the preference, so they agree once a result arrives. Until then the
 * field is false, whatever the preference holds.
 */
package com.ixtalio.firstapp;

import android.app.Activity;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.github.johnpersano.supertoasts.SuperToast;

/**
 * The premium subscription: reads whether it is owned into mIsPremium, stores that for
 * MyUtil.isPremium, and starts its purchase. The activities dispose mHelper.
 */
public class Premium {

    static final String PREF_NAME = "premium";
    static final String KEY_PREMIUM = "isPremium";
    static final String SKU_PREMIUM = "premium_monthly";
    /**
     * The purchase result comes back to the activity under this request code.
     */
    static final int RC_REQUEST = 10001;

    public boolean mIsPremium = false;
    public IabHelper mHelper;
    private final Activity activity;

    public Premium(Activity activity) {
        this.activity = activity;
        mHelper = new IabHelper(activity);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // The null check covers mHelper being cleared before this callback runs.
                if (result.isSuccess() && mHelper != null) {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } else {
                    Log.d("Premium", "Billing setup failed: " + result.getMessage());
                }
            }
        });
    }

    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query stores nothing, so the flag stored earlier stays.
            if (result.isSuccess()) {
                storePremium(inventory.hasPurchase(SKU_PREMIUM));
            }
        }
    };

    // Starts the subscription purchase for the session's user
    public void subscribe(Session session) {
        String payload = Session.getKeyUsername(session.pref);
        mHelper.launchSubscriptionPurchaseFlow(activity, SKU_PREMIUM, RC_REQUEST,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (result.isFailure()) {
                            SuperToast.create(activity, activity.getString(R.string.premium_failed), 3500).show();
                        } else if (SKU_PREMIUM.equals(purchase.getSku())) {
                            storePremium(true);
                        }
                    }
                }, payload);
    }

    private void storePremium(boolean isPremium) {
        mIsPremium = isPremium;
        activity.getSharedPreferences(PREF_NAME, 0).edit().putBoolean(KEY_PREMIUM, isPremium).commit();
    }
}
