/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (the device provides Play services;
 * the library is not served). It does only what the app calls: Play services are available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
