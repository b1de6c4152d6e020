/*
 * Keeps a static reference to itself from onCreate, so code without a Context can reach it. It
 * also holds app-wide services created on first use: the Volley queue and the analytics tracker.
 * ImageLoaderInitialization sets up the image loader with memory and disk caching; it must run
 * before ImageLoader displays anything, and later calls do nothing.
 */
package com.ixtalio.firstapp;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixtalio.firstapp.chatUtil.ChatApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: one Volley queue, the image loader set up once, and screen tracking.
 */
public class MyApp extends ChatApplication {

    private static MyApp instance;
    private RequestQueue requestQueue;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        instance = this;
    }

    public static MyApp getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built with the application context, so the queue holds no activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    // Sends a screen view for the given screen name
    public void setTracker(String screenName) {
        if (tracker == null) {
            // Created on the first screen view and reused for every later one.
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-1");
        }
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void ImageLoaderInitialization() {
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .diskCacheSize(50 * 1024 * 1024)
                    .build();
            ImageLoader.getInstance().init(config);
        }
    }
}
