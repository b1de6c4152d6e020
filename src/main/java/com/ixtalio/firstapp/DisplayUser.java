/*
 * Shows a feed screen opened with a title, user id, username and feed URL from the intent. When
 * util.layoutType is "user", it also shows a profile header above the feed. onCreate starts the
 * feed load through MyUtil.grabData. For profiles it then moves the list and refresh indicator
 * down, loads the header photo and fetches the user record. buildProfile turns that record into
 * the name and description and adds a scroll listener that slides the header away and back, using
 * the container, params and margin fields that onCreate's profile branch fills in. Edits go
 * through isOwnProfile first, and the static MainActivity.recycleViewType is set to "user" here
 * and reset by MainActivity.onResume.
 */
package com.ixtalio.firstapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.HashMap;
import java.util.Map;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayUser extends ActionBarActivity implements
        SwipeRefreshLayout.OnRefreshListener{

    /**
     * Each screen keeps its own user, so opening another DisplayUser leaves these as they are.
     */
    public String userID = "";
    public String username = "";
    /**
     * Taken from MyApp in onCreate and again in onResume; grabUserData, updateDescription and
     * onRefresh all queue their requests on it.
     */
    private RequestQueue queue;
    private SwipeRefreshLayout mSwipeLayout;
    final MyUtil util = new MyUtil();
    /**
     * Feed URL from the intent; onRefresh drops its cache entry before loading it again.
     */
    private String url;
    private RelativeLayout userProfile;
    private String title;
    /**
     * Top margin from util.getDP(140, ...) that keeps the content view below the profile header;
     * the slide-down listener applies it again once the header is back.
     */
    private int margin;
    /**
     * Assigned by isOwnProfile; the headers of the description post read its prefs, so that check
     * must have run before updateDescription sends anything.
     */
    private Session session;
    /**
     * Photo address built from the username; loadUserProfilePhotos may append a query value before
     * loading it.
     */
    private String imageUri;
    private RelativeLayout container;
    /**
     * Layout params of the content view, kept so the slide listeners can zero and restore its top
     * margin on the same object.
     */
    private RelativeLayout.LayoutParams params;
    private Bitmap img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MyApp application = MyApp.getInstance();
        // Static flag that other code reads to pick the feed's view type; MainActivity.onResume
        // sets it back to "home".
        MainActivity.recycleViewType = "user";

        //Run animation on open and close
        overridePendingTransition(R.transition.open_main, R.transition.close_next);

        //Created bundle object
        Bundle extras = getIntent().getExtras();

        //Set title and user data from intent extras
        title = extras.getString("title");
        userID = extras.getString("userID");
        username = extras.getString("username");
        application.setTracker(username);
        application.ImageLoaderInitialization();

        url = extras.getString("url");

        //Setup request Queue
        queue = MyApp.getInstance().getRequestQueue();

        //Get username to display profile photo
        imageUri = "https://www.outfits.example/photo/"+username+"/_t";

        // The layout must be set before any findViewById below, otherwise each lookup returns
        // null.
        setContentView(R.layout.activity_display_user);

        //Setup action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Set title
        setTitle(title);
        //ENABLE UP CARET FOR BACK NAVIGATION
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Slide down to refresh
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.red_600);

        //Find user profile
        userProfile = (RelativeLayout) findViewById(R.id.user_profile);

        //Outfit bar is only shown for user profiles
        final TextView outfitBar = (TextView) findViewById(R.id.outfit_bar);

        //Load data into recycle view
        util.grabData(url, "array", this);

        //Check to see if user profile should load
        if(util.layoutType.equals("user")) {

            //User Profile content goes over recycleView
            container = (RelativeLayout) findViewById(R.id.content_view);
            // This field belongs to the content view; the slide listeners in buildProfile later
            // change this same object.
            params = (RelativeLayout.LayoutParams) container.getLayoutParams();

            //Show user profile
            userProfile.setVisibility(View.VISIBLE);

            //Show Outfit Bar
            outfitBar.setVisibility(View.VISIBLE);

            //Move recyleView down below user profile
            margin = util.getDP(140, getApplicationContext());
            params.setMargins(0, margin, 0, 0);
            container.setLayoutParams(params);

            //Move swipe to refresh container down below outfit bar
            SwipeRefreshLayout view = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            // This local params shadows the field and belongs to the swipe layout, so the content
            // view's params stay untouched.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            int indicatorMargin = util.getDP(45, getApplicationContext());
            params.setMargins(0, indicatorMargin, 0, 0);
            view.setLayoutParams(params);

            // The photo and the profile record load only in the user layout; other feeds never
            // fill the header.
            loadUserProfilePhotos();
            grabUserData();
        }

    }

    /**
     * Shows the photo container at once and lets ImageLoader fade the photo in over 600 ms, with a
     * grey gradient while it loads.
     */
    private void loadUserProfilePhotos() {
        final ImageView profileImageView = (ImageView) findViewById(R.id.profile_image);
        final LinearLayout profileLinear = (LinearLayout) findViewById(R.id.profile_linear);
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.gradient_grey)
            .displayer(new FadeInBitmapDisplayer(600))
            .build();

        //Show container when loaded
        profileLinear.setVisibility(View.VISIBLE);
        Session session = new Session(getApplicationContext());

        //Check if user is looking at own profile, if so add a random value to bypass the image cache
        if(session.isLoggedIn() && username.equals(Session.getKeyUsername(session.pref))) {
            // Example: ".../photo/NAME/_t" becomes ".../photo/NAME/_t?c=537", so the owner gets a
            // new address instead of a cached copy of the old photo.
            imageUri = imageUri+"?c="+util.randInt(1,1000);
        }

        Log.d("PROFLEIMAGE", imageUri);
        // Loading runs in the background; the view keeps the placeholder until the image arrives.
        imageLoader.displayImage(imageUri, profileImageView, options);
    }

    /************************* User Profile ******************************/

    private void grabUserData(){
        String url = "https://www.outfits.example/json/getUser/"+username;

        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("getUser response", String.valueOf(response));

                        // Only a successful reply fills the header text and adds the scroll
                        // listener; on error both stay as the layout defines them.
                        buildProfile(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", String.valueOf(error));
                    }
                }
        );

        // Volley runs the request off the main thread and calls the listeners on it, so
        // buildProfile may touch views directly.
        queue.add(getRequest);
    }

    /**
     * Called with the getUser reply. It sets up the slide animations and scroll listener first,
     * then fills name and description. A missing "name" or "description" key throws inside the
     * try, which leaves the texts unset while the listener stays in place.
     */
    public void buildProfile(JSONObject profile) {
        final Animation.AnimationListener animSlideDownListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                userProfile.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the header has slid back in, the content view moves down again by margin so
                // it sits below the header.
                params.setMargins(0, margin, 0, 0);
                container.setLayoutParams(params);
            }
        };

        final Animation.AnimationListener animSlideUpListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // As the header starts sliding up, the content view loses its top margin and takes
                // the space the header is leaving.
                params.setMargins(0, 0, 0, 0);
                container.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE rather than INVISIBLE, so the hidden header takes no layout space.
                userProfile.setVisibility(View.GONE);
            }
        };

        final Animation slide_down = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_down);
        final Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_up);

        slide_down.setAnimationListener(animSlideDownListener);
        slide_up.setAnimationListener(animSlideUpListener);

        try {
            RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

            mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                // Running sum of every dy since the listener was added, used as the distance from
                // the top of the list.
                int position;
                // Starts true because onCreate has already made the header visible.
                boolean userProfileIsShown = true;
                boolean scrollDown;
                boolean scrollUp;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    //Near the top with profile hidden, slide profile back down
                    if(position < 200 && !userProfileIsShown) {
                        // Checked on each scroll state change: once the summed position is under
                        // 200 with the header hidden, it slides back in.
                        userProfile.startAnimation(slide_down);
                        userProfileIsShown = true;
                    }

                    // The header hides only when a scroll starts settling after a downward move; a
                    // drag that stops without settling leaves it shown.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING && scrollDown) {
                        if(userProfileIsShown) {
                            userProfile.startAnimation(slide_up);
                            userProfileIsShown = false;
                        }
                        // Cleared even when the header was already hidden, so the next settle
                        // needs a fresh downward move.
                        scrollDown = false;
                    }

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    //User scroll up or down
                    position = position + dy;


                    // Example: after dy values of 60, 60 and 20 the position is 140 and the last
                    // dy is 20, so scrollDown is set; a dy of 5 next falls to the else branch and
                    // clears it.
                    if (dy > 10 && position > 100) {
                        scrollDown = true;
                        scrollUp = false;
                    } else if (dy > -20 && position < 4000) {
                        scrollUp = true;
                        scrollDown = false;
                    }
                }
            });

            //Set profile name & description
            TextView description = (TextView)findViewById(R.id.profile_description);
            TextView name = (TextView)findViewById(R.id.profile_name);

            // getString throws JSONException when the key is missing, and the catch below takes
            // it.
            String descriptionText = profile.getString("description");
            String nameText = profile.getString("name");

            // An empty description hides its view; updateDescription shows it again when text is
            // saved.
            if(descriptionText.equals("")) {
                description.setVisibility(View.GONE);
            }

            name.setText(nameText);
            description.setText(descriptionText);
        } catch (Throwable e) {
            // Any failure is only printed; the header keeps whatever text the layout had.
            e.printStackTrace();
        }
    }

    /******************* Functionally for User Profile ***********************/

    private boolean isOwnProfile() {
        //Check to make sure user is logged in and viewing own profile before allowing edits
        session = new Session(getApplicationContext());
        // A new Session is built on each check and kept in the field for the headers of the
        // description post.
        boolean isLoggedIn = session.isLoggedIn();

        // The null check comes before equals, so a missing stored username counts as not owning
        // the profile.
        return isLoggedIn && Session.getKeyUsername(session.pref) != null &&
                Session.getKeyUsername(session.pref).equals(username);
    }

    //Upload profile image
    public void uploadProfileImage(View v) {
        // A tap on another user's profile photo does nothing.
        if(isOwnProfile()) {
            util.addProduct(v.getContext(), "profile");
        }
    }

    //Add Profile description
    public void descriptionEdit(View v) {
        if (isOwnProfile()) {
            final EditText contentView = new EditText(this);
            contentView.setHintTextColor(getResources().getColor(R.color.black));
            contentView.setTextColor(getResources().getColor(R.color.black));

            final MaterialDialog mMaterialDialog = new MaterialDialog(this)
                    .setContentView(contentView);

            mMaterialDialog.setTitle(R.string.new_description)
                    .setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The text goes to updateDescription unchanged; an empty entry is
                            // dropped there.
                            updateDescription(String.valueOf(contentView.getText()));
                            mMaterialDialog.dismiss();
                        }
                    })
                    .setNegativeButton("CANCEL", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMaterialDialog.dismiss();
                        }
                    })
                    .setCanceledOnTouchOutside(true);

            mMaterialDialog.show();

            //Load keyboard to enter text
            contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        InputMethodManager inputMgr = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        // toggleSoftInput flips the keyboard state, so it is called only when
                        // focus is gained.
                        inputMgr.toggleSoftInput(0, 0);
                    }
                }
            });

            // Focus is asked for 200 ms later, after show and after the focus listener is in
            // place, so gaining focus opens the keyboard.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    contentView.requestFocusFromTouch();
                }
            }, 200L);
        }
    }

    /**
     * Empty text sends nothing and leaves the view as it was.
     */
    public void updateDescription(String description) {
        TextView profileDescription = (TextView)findViewById(R.id.profile_description);

        if(description.length() > 0) {
            // The new text is shown before the server answers. The error listener only logs, so it
            // stays shown even if the post fails. An empty loaded description had hidden the view.
            profileDescription.setText(description);
            profileDescription.setVisibility(View.VISIBLE);

            //Send description to server
            String url = "https://www.outfits.example/addDescription";

            JSONObject obj = new JSONObject();
            try {
                // A JSONException from put is ignored, and then no request is queued.
                obj.put("description", description);

                // Anonymous subclass so getHeaders can add the JSON content type and the session
                // cookie.
                JsonObjectRequest descriptionRequest = new JsonObjectRequest(Request.Method.POST, url,
                        obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply without a "success" key is accepted without a log line.
                        if(response.has("success")) {
                            Log.d("response", String.valueOf(response));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("obj", String.valueOf(error));
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json; charset=utf-8");

                        //Send session cookie with the request
                        String sessionCookie = Session.getSessionCookies(session.pref);
                        // The Cookie header is sent only when the stored session cookie is
                        // non-empty.
                        if(!sessionCookie.equals("")) {
                            headers.put("Cookie", sessionCookie);
                        }

                        return headers;
                    }
                };
                queue.add(descriptionRequest);
            } catch (JSONException ignored) {}
        }
    }

    @Override
    public void onRefresh() {
        // Removing the cached entry under the feed URL makes grabData fetch from the network
        // instead of the Volley cache.
        queue.getCache().remove(url);

        //Reload/Refresh Data
        util.grabData(url, "array", this);
        // The spinner stops as soon as the reload starts, not when the data arrives.
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the animation for leaving this screen, paired with the one onCreate picks for
        // opening it.
        overridePendingTransition(R.transition.open_next, R.transition.close_main);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyApp application = MyApp.getInstance();
        // The queue and image loader are fetched again each time the screen comes back.
        queue = application.getRequestQueue();
        application.ImageLoaderInitialization();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;

        // get item id
        int id = item.getItemId();

        if (id == R.id.action_share) {
            String subject = title;
            // Other feeds share a search link built from the title; profiles switch below to a
            // link built from the username.
            String link = "https://outfits.example/search/"+title;

            //Check if profile is selected
            if(util.layoutType.equals("user")) {
                subject = username;
                link = "https://outfits.example/"+username;
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(sharingIntent, "Share "+ subject));

            isConsumed = true;
        } else {
            isConsumed = super.onOptionsItemSelected(item);
        }

        return isConsumed;
    }

}
