/*
 * Started service that uploads a chosen photo on a background thread and reports its progress in
 * one notification. A profile photo finishes with the upload. An outfit photo is uploaded first,
 * and the returned image URL is then posted as a JSON product through the Volley queue. The title,
 * description and type come from the start intent and are held in static fields that
 * productAddRequest reads later. The notification builder and manager are instance fields, rebuilt
 * on each start and updated from the upload thread and from the Volley callbacks.
 */
package com.ixtalio.firstapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempServices extends Service {

    private NotificationManager mNotifyManager;
    /**
     * Every update uses this same id, so each one replaces the previous notification instead of
     * adding a new one.
     */
    protected static final int ID = 100;
    private NotificationCompat.Builder mBuilder;
    /**
     * These statics hold the values from the latest start; productAddRequest reads the title and
     * description from here.
     */
    private static String productTitle = "";
    private static String productDescription = "";
    private static String addPhotoType;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and only runs through startService.
        return null;
    }

    private void productAddRequest(String imageURL, String username, final String userid, final String date){
        final RequestQueue queue = MyApp.getInstance().getRequestQueue();
        String url ="https://www.outfits.example/addProduct_v2";
        JSONObject obj = new JSONObject();
        JSONArray imgArr = new JSONArray();
        // The server gets the image as a one-element array holding the URL returned by the upload.
        imgArr.put(imageURL);
        try {
            obj.put("title", productTitle);
            obj.put("content", productDescription);
            obj.put("user", userid);
            obj.put("username",username);
            obj.put("ownerName",username);
            obj.put("category","41");
            obj.put("img", imgArr);
            obj.put("price", "");
            obj.put("url", "");
            obj.put("timestamp",date);
            Log.d("product obj",String.valueOf(obj));
        } catch (Throwable t) {
            mBuilder
                    .setContentText("Error adding outfit. Please try again.")
                    .setProgress(0, 0, false);
        }
        // Built with the same format DisplayUser receives, so the cache entry dropped below is the
        // one the profile screen loads.
        final String profileUrl = "https://www.outfits.example/json/search/username:"+ username;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("result",String.valueOf(response));
                        // Removes the cached profile search response, so the next profile visit
                        // fetches fresh data that includes the new outfit.
                        queue.getCache().remove(profileUrl);
                        // setProgress(0, 0, false) removes the progress bar and leaves only the
                        // result text.
                        mBuilder
                                .setContentText("Successfully added")
                                .setProgress(0,0,false);
                        mNotifyManager.notify(ID, mBuilder.build());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mBuilder
                                .setContentText("Error adding outfit. Please try again.")
                                .setProgress(0, 0, false);
                        mNotifyManager.notify(ID, mBuilder.build());
                    }
                }
        );
        queue.add(jsObjRequest);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        MyUtil mUtil = new MyUtil();
        // The timestamp is taken when the service starts, before the upload, and is sent later as
        // the product's timestamp.
        final String date = mUtil.getISO8601StringForCurrentDate();

        // Expects extras holding "title", "description" and "type"; a missing type makes the
        // equals check below throw.
        Bundle extras = intent.getExtras();
        productTitle = extras.getString("title");
        productDescription = extras.getString("description");
        addPhotoType = extras.getString("type");
        // The thread reads its own start's type, not the field a later start overwrites.
        final String photoType = addPhotoType;

        Session ses = new Session(getApplicationContext());
        // User name and id come from the saved login preferences and are null when nobody is
        // signed in.
        final String username = Session.getKeyUsername(ses.pref);
        final String userid = Session.getKeyUserid(ses.pref);

        // Tapping the notification opens the user's profile
        Intent resultIntent = new Intent(this, DisplayUser.class);
        Bundle _extras = new Bundle();
        _extras.putString("userID", userid);
        _extras.putString("title", username);
        _extras.putString("username", username);
        _extras.putString("url","https://www.outfits.example/json/search/username:"+ username);
        resultIntent.putExtras(_extras);

        // FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent and replaces its
        // extras with the current user's.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);

        String _url = "https://www.outfits.example/uploadProduct";
        // The type picks both the notification title and the upload endpoint: "profile" goes to
        // the profile endpoint, and any other value is treated as an outfit.
        if(addPhotoType.equals("profile")) {
            mBuilder.setContentTitle("New profile photo");
            _url = "https://www.outfits.example/uploadProfile";
        } else {
            mBuilder.setContentTitle("New outfit");
        }

        final String url = _url;

        // setAutoCancel dismisses the notification when the user taps it to open the profile.
        mBuilder.setContentText("Upload in progress...")
                .setSmallIcon(R.drawable.ic_stat_name4)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setAutoCancel(true);

        mBuilder.setContentIntent(resultPendingIntent);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // An indeterminate bar is shown because the upload reports no byte progress.
                mBuilder.setProgress(0, 0, true);
                mNotifyManager.notify(ID, mBuilder.build());

                // Blocking upload on this thread, which reads the file path from AddNewPhoto's
                // static field at the moment it runs.
                String response = MultipartRequest.post(url, username, userid, AddNewPhoto.__filePath);

                try {
                    // The profile endpoint replies with one JSON object, and the product endpoint
                    // with an array whose first element carries "success" and the uploaded image
                    // "url".
                    if(photoType.equals("profile")) {
                        JSONObject result = new JSONObject(response);
                        if(result.has("success")){
                            mBuilder
                                    .setContentText("Successfully added")
                                    .setProgress(0,0,false);
                        } else {
                            mBuilder
                                    .setContentText("Error uploading photo. Please try again.")
                                    .setProgress(0, 0, false);
                        }
                    } else {
                        JSONArray resultArr = new JSONArray(response);
                        JSONObject result = resultArr.getJSONObject(0);
                        if(result.has("success")){
                            // Success here starts the product request; the notify below then still
                            // shows the in-progress text until that request's callback writes the
                            // final result.
                            TempServices.this.productAddRequest(result.getString("url"), username, userid, date);
                        } else {
                            mBuilder
                                    .setContentText("Error uploading photo. Please try again.")
                                    .setProgress(0, 0, false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mBuilder
                            .setContentText("Error uploading photo. Please try again.")
                            .setProgress(0, 0, false);
                }
                mNotifyManager.notify(ID, mBuilder.build());

                // stopSelf(startId) stops the service only if no newer start has arrived since
                // this one.
                stopSelf(startId);
            }
        }).start();

        // The file path and the texts go with a killed process, so the service is not restarted.
        return START_NOT_STICKY;
    }
}
