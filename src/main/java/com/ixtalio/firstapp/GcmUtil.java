/*
 * Checks that Google Play Services is present, reads the stored push registration id and registers
 * for a new one in the background. registerInBackground gets the id from GoogleCloudMessaging,
 * queues a POST of it to the backend and then stores it, so getRegistrationId returns it on later
 * runs. The POST carries the session cookie in its headers and the id as a form parameter, and
 * goes through the app's shared Volley queue.
 */
package com.ixtalio.firstapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Push registration: the id is stored in the "gcm" preferences and sent to the backend with the
 * session cookie.
 */
public class GcmUtil {

    private static final String TAG = "GCM";
    private static final String PREF_NAME = "gcm";
    private static final String PROPERTY_REG_ID = "registration_id";
    // The sender id is the backend's project number
    private static final String SENDER_ID = "000000000000";

    /**
     * Returns true only for SUCCESS; any other code is logged and returned as false, and no dialog
     * is shown to the user.
     */
    public boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play Services not available: " + resultCode);
            return false;
        }
        return true;
    }

    // "" when no id is stored
    public String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    public void registerInBackground(final GoogleCloudMessaging gcm, final Context context) {
        // Session is an Activity, so it is made here on the main thread
        final Session session = new Session(context);
        // The blocking register call runs in doInBackground, off the thread that called this
        // method.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String regid = gcm.register(SENDER_ID);
                    // The request is only queued here; its result arrives later in the listeners
                    // and does not stop the id from being saved.
                    sendRegistrationIdToBackend(regid, session);
                    SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
                    editor.putString(PROPERTY_REG_ID, regid);
                    editor.commit();
                } catch (IOException ex) {
                    // An IOException from register skips both the send and the save, so the stored
                    // id stays as it was.
                    Log.d(TAG, "Registration failed: " + ex.getMessage());
                }
                return null;
            }
        }.execute();
    }

    // The session is used only for its stored cookie
    public void sendRegistrationIdToBackend(final String regid, final Session session) {
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://www.outfits.example/json/gcmRegister", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, String.valueOf(error));
            }
        }) {
            // Volley asks for headers when it sends the request, so the cookie used is whichever
            // one is stored at that moment.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String cookie = Session.getSessionCookies(session.pref);
                // A null or empty cookie adds no Cookie header at all.
                if (cookie != null && !cookie.equals("")) {
                    headers.put("Cookie", cookie);
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("regid", regid);
                return params;
            }
        };
        MyApp.getInstance().getRequestQueue().add(request);
    }
}
