/*
 * Hands the Firebase client the application context once, when the app process starts.
 */
package com.ixtalio.firstapp.chatUtil;

import android.app.Application;

import com.firebase.client.Firebase;

public class ChatApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase needs this context set before any reference to it is created.
        Firebase.setAndroidContext(this);
    }

}
