/*
 * Stand-in for Google Play services' analytics Tracker (the library is not served). It does only
 * what the app calls: it logs each hit with android.util.Log and sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "hit not sent (stand-in): tid=" + trackingId + " screen=" + screenName + " " + params);
    }
}
