/*
 * Stand-in for the in-app billing sample helper's Purchase (the billing service cannot be had).
 * It holds only what the app uses: the sku and the developer payload.
 */
package com.android.vending.billing.util;

public class Purchase {

    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
