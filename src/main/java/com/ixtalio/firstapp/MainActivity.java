/*
 * Runs the home screen: toolbar, drawer and pull to refresh, push registration when Play Services
 * is present, and the explore feed load through MyUtil.grabData. Before that load, a cached feed
 * entry is removed when getMinutesDifference between its server date and now exceeds 5, along with
 * the signed-in user's search entry, so grabData fetches both again. Ten seconds after creation a
 * share promo may appear; it comes back on later launches until its button is tapped once.
 * onResume resets the static recycleViewType and the util layout type, which DisplayUser changes,
 * to the home feed values.
 */
package com.ixtalio.firstapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.RequestQueue;
import com.facebook.AppEventsLogger;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.Style;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;

public class MainActivity extends ActionBarActivity implements
        SwipeRefreshLayout.OnRefreshListener{

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long lastPress;
    private Session ses;
    /**
     * Static, so it is shared by every MainActivity instance; each onCreate assigns it again.
     */
    private static RequestQueue queue;
    private SwipeRefreshLayout mSwipeLayout;
    private final MyUtil util = new MyUtil();
    private final GcmUtil gUtil = new GcmUtil();
    /**
     * Explore feed URL, used both to load the feed and as its cache key.
     */
    private static String url = "https://www.outfits.example/json/explore_v2";
    /**
     * Static view-type flag shared with DisplayUser, which sets it to "user"; onResume sets it
     * back to "home".
     */
    public static String recycleViewType = "home";
    /**
     * Guards showPromo within one instance only; a new instance starts at false, so the stored
     * preference is what stops repeats.
     */
    private Boolean hasShownPromo = false;

    //GCM Variables
    GoogleCloudMessaging gcm;
    String regid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context appContext = getApplicationContext();
        MyApp application = MyApp.getInstance();
        application.setTracker("MainActivity");
        application.ImageLoaderInitialization();

        //Setup request Queue
        queue = application.getRequestQueue();

        //***************** Session *****************//
        ses = new Session(appContext);

        setContentView(R.layout.activity_main);

        //Setup action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        //Initiate Drawer
        ToolbarDrawer toolbarInit = new ToolbarDrawer();
        toolbarInit.init(appContext, this, toolbar);

        //Slide down to refresh
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.red_600);

        //Check for a GCM registration id, register in background if there is none
        if(gUtil.checkPlayServices(this)) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // An empty id from getRegistrationId starts a registration in the background.
            regid = gUtil.getRegistrationId(appContext);

            if(regid.isEmpty()) {
                gUtil.registerInBackground(gcm, appContext);
            }
        } else {
            Log.i("GCMERROR", "No valid Google Play Services APK found.");
        }

        Calendar c = Calendar.getInstance();
        //Check cache if exists
        if(queue.getCache().get(url) != null) {
            // The cache entry's serverDate is compared with the current time in milliseconds.
            long diff = util.getMinutesDifference(queue.getCache().get(url).serverDate,
                    c.getTimeInMillis());
            Log.d("diff", String.valueOf(diff));

            // Example: a diff of 7 clears the feed entry, and the profile search entry if signed
            // in; a diff of 3 keeps them for grabData.
            if(diff > 5){
                queue.getCache().remove(url);

                if(ses.isLoggedIn()) {
                    String username = Session.getKeyUsername(ses.pref);
                    String profileUrl = "https://www.outfits.example/json/search/username:"+username;
                    // The signed-in user's profile search URL is cleared with the feed, so both
                    // are fetched again together.
                    queue.getCache().remove(profileUrl);
                }
            }
        }

        //Load explore feed
        util.grabData(url, "array", this);

        //Show Promo
        showPromo(this);
    }

    //Show promos to the user
    private void showPromo(final Activity activity) {
        // Called once from onCreate; the check runs 10 seconds later on a Handler created here.
        if(!hasShownPromo) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    hasShownPromo = true;
                    // The flag lives in the "shareApp" preferences, so it survives restarts. It is
                    // written only when the share button is tapped, so ignoring the toast shows it
                    // again on the next launch.
                    final SharedPreferences prefs = getApplicationContext().
                            getSharedPreferences("shareApp", Context.MODE_PRIVATE);
                    Log.d("SHAREVALUE", String.valueOf(prefs.getBoolean("shareAppShown", false)));
                    if (!prefs.getBoolean("shareAppShown", false)) {
                        SuperActivityToast superActivityToast = new SuperActivityToast(activity,
                                SuperToast.Type.BUTTON);
                        superActivityToast.setDuration(15000);
                        superActivityToast.setText("Share on Facebook/Twitter to win a Boy Chanel handbag");
                        superActivityToast.setBackground(SuperToast.Background.RED);
                        superActivityToast.setButtonIcon(SuperToast.Icon.Dark.SHARE, "Share");
                        superActivityToast.setTextColor(Color.WHITE);
                        superActivityToast.show();

                        OnClickWrapper wrapper = new OnClickWrapper("superactivitytoast",
                                new SuperToast.OnClickListener() {

                                    @Override
                                    public void onClick(View view, Parcelable token) {
                                        // commit writes at once, so the flag is stored before the
                                        // share sheet opens.
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("shareAppShown", true);
                                        editor.commit();

                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                                "Loving my fashion assistant! https://play.google.com/store/apps/details?id=com.example.outfitapp");
                                        sendIntent.setType("text/plain");
                                        startActivity(sendIntent);
                                    }
                                }
                        );

                        // The click handler that stores the flag and opens the share intent is
                        // attached after show.
                        superActivityToast.setOnClickWrapper(wrapper);

                    }

                }
            }, 10000);
        }


    }

    //Show a toast on the first back press; exit only on a second press within 5 seconds
    @Override
    public void onBackPressed() {
        // Current time in milliseconds
        long currentTime = System.currentTimeMillis();

        // Example: a second press 3000 ms after the toast is not over 5000, so the screen closes;
        // a gap of 6000 shows the toast again and restarts the window.
        if(!((currentTime - lastPress) > 5000)) {

            super.onBackPressed();
        } else {
            SuperToast superToast = SuperToast.create(getApplicationContext(),
                    getApplicationContext().getString(R.string.exit), SuperToast.Duration.LONG,
                    Style.getStyle(Style.WHITE, SuperToast.Animations.POPUP));
            superToast.show();

            // Set press time to current time
            lastPress = currentTime;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Reset layout to the home feed
        recycleViewType = "home";
        // Both values are reset so the home feed's values hold again after coming back from
        // DisplayUser.
        util.layoutType = "content";
        // A fresh Session on each resume; the chat menu item reads it.
        ses = new Session(getApplicationContext());
        AppEventsLogger.activateApp(this);
        gUtil.checkPlayServices(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onRefresh() {
        // Dropping the cached entry makes grabData fetch the explore feed from the network.
        queue.getCache().remove(url);

        //Reload/Refresh Data
        util.grabData(url, "array", this);
        // The indicator stops right after the reload starts.
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        // Sign-in is the default target; only the chat item uses it, and only when no one is
        // signed in.
        Intent intent = new Intent(getApplicationContext(), SignIn.class);


        // get item id
        switch (item.getItemId()) {
            //If Search selected
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), Search.class);
                startActivity(intent);
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
            // This case comes last, so having no break does not fall into another case.
            case R.id.action_chat:
                //Open chat if logged in, otherwise sign in
                if(ses.isLoggedIn()) {
                    intent = new Intent(getApplicationContext(), ChatAssistant.class);

                }
                startActivity(intent);
                isConsumed = true;
        }

        return isConsumed;
    }
}
