package com.ixtalio.firstapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the login state in the "AndroidHivePref" preferences file (login flag, username, user id,
 * cookie) and sends the sign-in and register requests that fill it.
 */
public class Session extends Activity
{

    Context _context; // Context
    SharedPreferences pref; // Shared Preferences
    SharedPreferences.Editor editor; // Editor for Shared preferences
    int PRIVATE_MODE = 0; // Shared pref mode
    // Shared preferences file name
    private static final String PREF_NAME = "AndroidHivePref";
    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";
    // User name (make variable public to access from outside)
    public static final String KEY_USERNAME = "name";
    // User id (make variable public to access from outside)
    public static final String KEY_USERID = "id";
    // Session cookies
    public static final String KEY_COOKIE = "cookie";
    /**
     * Shared by every Session instance. parseNetworkResponse sets it from the last response and
     * createLoginSession reads it. An empty string means no cookie has been captured yet.
     */
    private static String sessionCookies = "";

    // Constructor
    public Session(Context context)
    {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * These static getters return null when the key was never stored or was cleared.
     */
    public static String getKeyUsername(SharedPreferences pref) {
        return pref.getString(KEY_USERNAME, null);
    }

    public static String getKeyUserid(SharedPreferences pref) {
        return pref.getString(KEY_USERID, null);
    }

    public static String getSessionCookies(SharedPreferences pref) {
        return pref.getString(KEY_COOKIE, null);
    }

    /**
     * Create login session     *
     * */
    public void createLoginSession(String username, String userid,
                                   Activity context)
    {
        // Store login value as TRUE
        if(!sessionCookies.equals("")){
            // The keys are written only when a cookie was captured. Without one, the stored login
            // state is left as it was, but the activity is still finished below.
            editor.putString(KEY_COOKIE, sessionCookies);
            editor.putBoolean(IS_LOGIN, true);

            // Storing username in pref
            editor.putString(KEY_USERNAME, username);

            // Storing user id in pref
            editor.putString(KEY_USERID, userid);
        }
        // commit changes
        editor.commit();

        context.finish();
    }

    /**
     * Clear session details*
     * */
    public void clearLoginSession()
    {
        // clear() removes every key in this preferences file, not only the login keys.
        editor.clear();
        editor.commit();
    }

    /**
     * A null _email posts to the sign-in endpoint; any other value posts to register. The progress
     * bar stays visible until either listener runs.
     */
    public void userRequest(final String _username, final String _password, final String _email,
                                    final Activity _context, final ProgressBar _progressBar) {
        RequestQueue queue = MyApp.getInstance().getRequestQueue();
        String url = "https://www.outfits.example/json/signin";
        if(_email!=null){
            url = "https://www.outfits.example/json/register";
        }
        final SuperToast superToast = SuperToast.create(_context, _context.getString(R.string.error_login), SuperToast.Duration.LONG, Style.getStyle(Style.WHITE, SuperToast.Animations.POPUP));
        _progressBar.setVisibility(View.VISIBLE);
        StringRequest loginRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject result = new JSONObject(response);
                        // getString throws when "uid" is absent. Such a response lands in the
                        // catch and shows the error toast, even if it has "success".
                        Log.d("uid", result.getString("uid"));
                        // Only the presence of "success" is tested, not its value.
                        if (result.has("success")) {
                            Session.this.createLoginSession(_username, result.getString("uid"), _context);
                            GcmUtil gUtil = new GcmUtil();
                            if(gUtil.checkPlayServices(_context)) {
                                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_context);
                                String regid = gUtil.getRegistrationId(_context);
                                // An empty stored registration id means none exists yet, so one is
                                // requested in the background. Otherwise the existing id is sent
                                // again.
                                if(regid.isEmpty()) {
                                    gUtil.registerInBackground(gcm, _context);
                                } else {
                                    gUtil.sendRegistrationIdToBackend(regid, Session.this);
                                }
                            }
                        } else {
                            superToast.show();
                        }
                    } catch (Throwable t) {
                        superToast.show();
                    }
                    // Reached after both the success path and the caught failure, since the catch
                    // takes any Throwable.
                    _progressBar.setVisibility(View.GONE);
                }
            },
            new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    superToast.show();
                    _progressBar.setVisibility(View.GONE);
                }
            }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // JSONObject keys are case-sensitive, so both spellings of the header are tried.
                // If neither exists, getString throws, the error is logged and sessionCookies
                // keeps its previous value.
                Map<String, String> headers = response.headers;
                JSONObject cookie = new JSONObject(headers);
                try {

                    // Session cookies for authentication support
                    if(cookie.has("set-cookie")) {
                        sessionCookies = cookie.getString("set-cookie");
                    } else {
                        sessionCookies = cookie.getString("Set-Cookie");
                    }
                } catch (JSONException e){
                    Log.d("cookie-error", String.valueOf(e));
                }
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> pars = new HashMap<String, String>();
                // Declares the body as form-encoded, which is how getParams is sent.
                pars.put("Content-Type", "application/x-www-form-urlencoded");
                return pars;
            }

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
            Map<String, String> pars = new HashMap<String, String>();
                // Sign-in also uses the register_* field names. Registration adds the username
                // again as the name, plus the email and fixed referrer and gender values.
                pars.put("register_username", _username);
                pars.put("register_password", _password);
                if(_email!=null){
                    pars.put("register_name", _username);
                    pars.put("register_email", _email);
                    pars.put("referrer", "ootd_v2");
                    pars.put("radio_gender", "0");
                }
                return pars;
            }
        };
        queue.add(loginRequest);
    }

    /**
     * Check login method wil check user login status
     * If false it will redirect user to login page
     * Else won't do anything*     *
     * */
    public void checkLogin()
    {
        // Check login status
        if (!this.isLoggedIn())
        {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, SignIn.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // setFlags replaces all flags, so only FLAG_ACTIVITY_NEW_TASK is in effect. NEW_TASK
            // is required when _context is not an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Add new Flag to start new Activity
            // Staring Login Activity
            _context.startActivity(i);
        }
    }

    /**
     * Get stored session data
     * */
    public HashMap<String, String> getUserDetails()
    {
        // Both values are null when nothing is stored.
        HashMap<String, String> user = new HashMap<String, String>();
        // user name
        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));
        // user id
        user.put(KEY_USERID, pref.getString(KEY_USERID, null));

        // return user
        return user;
    }

    /**
     * Clear session details
     * */
    public void logoutUser()
    {
        // Clearing all data from Shared Preferences
        editor.clear();
        // commit() writes synchronously, so the cleared state is on disk before SignIn starts.
        editor.commit();
        // After logout redirect user to Loing Activity
        Intent i = new Intent(_context, SignIn.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Add new Flag to start new Activity
        // Staring Login Activity
        _context.startActivity(i);
    }

    /**
     * Quick check for login
     * *
     * */
    // Get Login State
    public boolean isLoggedIn()
    {
        // Defaults to false when the flag was never written or after clear().
        return pref.getBoolean(IS_LOGIN, false);
    }
}
