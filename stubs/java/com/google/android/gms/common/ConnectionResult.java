/*
 * Stand-in for Google Play services' ConnectionResult (the device provides Play services; the
 * library is not served). It holds only what the app uses.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
