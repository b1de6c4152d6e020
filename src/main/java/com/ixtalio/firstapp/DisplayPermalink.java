/*
 * Shows one product page from an item passed in the launching intent, then fills in live view
 * counts, votes and tags from the server. onCreate sets up the toolbar and the author tag and
 * starts the init task, whose onPostExecute calls loadImages; once the main image starts loading,
 * loadProductData gets the product JSON from the Volley cache or the network and hands it to
 * parseData. parseData counts like and meh comments, wires the vote views through voteClick and
 * adds tags while the row fits the screen. The score fields, the COMMENTED flag, permalinkUrl,
 * widthSoFar and the static queue are shared between these steps and the network callbacks.
 * buyOutfit sends a buy request with the session cookie and limits non-premium users through a
 * count kept in shared preferences.
 */
package com.ixtalio.firstapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.johnpersano.supertoasts.SuperToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DisplayPermalink extends ActionBarActivity {

    /**
     * Static, so one reference is shared by every instance of this screen; onResume,
     * loadProductData and voteRequest reassign it, and buyOutfit uses whatever it holds at click
     * time.
     */
    private static RequestQueue queue;
    /**
     * Measured pixel width of the tag row, refreshed by addTag after each tag; parseData stops
     * adding tags once this reaches its screen limit.
     */
    private int widthSoFar = 0;
    private int likeScore = 0;
    private int mehScore = 0;
    /**
     * True once this user has a like or meh on the product, either found among the fetched
     * comments or set right after a vote is sent; voteClick refuses another vote while it is set,
     * and a failed vote request clears it.
     */
    private boolean COMMENTED = false;
    /**
     * URL of the last product data load; voteRequest removes its cache entry so that the next load
     * of this page fetches fresh counts instead of the cached JSON.
     */
    private String permalinkUrl = "";
    /**
     * Shared by both image loads in loadImages: images are kept in memory and on disk and fade in
     * over 600 ms.
     */
    final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new FadeInBitmapDisplayer(600))
            .build();
    /**
     * Filled from the intent in onCreate; every later method reads it, so it must be set before
     * any other step runs.
     */
    ItemData product;
    private ImageLoader imageLoader;
    private PhotoViewAttacher mAttacher;
    private ProgressBar progressBar;
    private Session session;
    private Premium premium;
    private final MyUtil util = new MyUtil();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing an intent
        Intent i = getIntent();

        // Extract our product object from the bundle
        product = i.getParcelableExtra("com.ixtalio.firstapp.par");
        // Sets the enter transition before the content view is built.
        layout();

        // The scores and the voted flag belong to this page. parseData adds onto whatever the
        // scores hold, so they start at zero.
        likeScore = 0;
        mehScore = 0;
        COMMENTED = false;

        // analytics
        MyApp application = MyApp.getInstance();
        application.setTracker("Permalink");

        // universal-image-loader
        application.ImageLoaderInitialization();
        imageLoader = ImageLoader.getInstance();

        setContentView(R.layout.activity_display_permalink);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // From here on onCreate dereferences product, so the launching intent must carry it under
        // the key read above.
        setTitle(product.getTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout tagView = (LinearLayout) findViewById(R.id.c_tags);
        // The author's name goes in as the first tag, so the tag row already has a width when
        // parseData measures it.
        addTag(tagView, product.getAuthor());

        // progress bar
        progressBar = (ProgressBar) findViewById(R.id.progressView);

        // The task's background step only posts the text fill back to the UI thread; the images,
        // and with them the product data, start from its onPostExecute.
        new init().execute();

        // Simple method that determines when the app should prompt the user to rate it
        AppRater.app_launched(this);
    }

    /**
     * Starts the main image and the profile thumbnail; the product data request is started from
     * the main image's onLoadingStarted callback, so counts and tags load alongside the picture.
     * The progress bar is shown first and hidden when the main image completes or fails.
     */
    private void loadImages() {
        // Both addresses are built from product fields: the image path from getImageUrl and the
        // thumbnail from the username.
        String imageUri = "https://cdn.outfits.example/" + product.getImageUrl();
        String profileImageUri = "https://outfits.example/photo/" + product.getUsername() + "/_t";
        final ImageView imageView = (ImageView) findViewById(R.id.imageUrlView);
        ImageView profileImage = (ImageView) findViewById(R.id.profileImage);

      /*
       * progress bar
       */
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        imageLoader.displayImage(imageUri, imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

                // Get Product Data
                String urlId = "https://www.outfits.example/json/getProductDataV2/" + product.getProductID();
                // The data URL ends with the product ID; loadProductData also keeps it in
                // permalinkUrl for later cache removal.
                loadProductData(urlId);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // attach the view with PhotoViewAttacher
                mAttacher = new PhotoViewAttacher(imageView);

                if (progressBar != null) progressBar.setVisibility(View.GONE);

            }
        });

        // load profile pic
        imageLoader.displayImage(profileImageUri, profileImage, options);
        // The profile picture and the author name (wired in init) open the same profile screen.
        profileImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisplayPermalink.this.profileClick(v);
            }
        });

    }

    /**
     * Records url in permalinkUrl, then serves the JSON from the Volley cache when an entry exists
     * and otherwise fetches it with caching on. On a cache hit parseData runs at once on the
     * calling thread; otherwise it runs from the response listener.
     */
    public void loadProductData(String url) {
        // Fetch Product Data
        // Save permalinkUrl for future use
        permalinkUrl = url;
        // Takes the application's queue and builds one bound to this activity only when that
        // returns null.
        queue = MyApp.getInstance().getRequestQueue();
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }

        Log.d("URL", url);

        if (queue.getCache().get(url) != null) {
            Log.d("data", "CACHE HIT!");
            // The cached body bytes are turned into a string with the platform default charset.
            String jsonRes = new String(queue.getCache().get(url).data);
            parseData(jsonRes);
        } else {
            StringRequest getRequest = new StringRequest
                    (Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseData(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed fetch only logs, so counts and tags stay empty and the vote
                            // views get no click listener.
                            Log.d("Error.Response", error.toString());
                        }
                    });
            getRequest.setShouldCache(true);
            queue.add(getRequest);
        }
    }

    /**
     * This returns null if any put throws. The vote carries "is_love" or "is_ugly" in meta and an
     * empty comment, and it uses the same value for "username" and "name".
     */
    public static JSONObject generateVoteObject(ItemData product, String username, String metaKey) {
        // Builds the body for the addComment POST from the product's fields, the voter's username
        // and the chosen meta key; img and meta are one-element arrays.
        JSONObject vote = new JSONObject();
        MyUtil util = new MyUtil();
        // The timestamp is taken when the vote object is built, just before it is queued.
        String currentDateString = util.getISO8601StringForCurrentDate();

        try {
            vote.put("comment", "");
            vote.put("content", product.getContent());

            // img is an array
            JSONArray img = new JSONArray();
            img.put(product.getImageUrl());
            vote.put("img", img);

            // meta is an array
            JSONArray meta = new JSONArray();
            meta.put(metaKey);
            vote.put("meta", meta);

            vote.put("owner", product.getUserID());
            vote.put("ownerName", product.getAuthor());
            vote.put("ownerUsername", product.getUsername());
            vote.put("product", product.getProductID());
            vote.put("timestamp", currentDateString);
            vote.put("title", product.getTitle());
            vote.put("username", username);
            vote.put("name", username);
            vote.put("responseType", "json");

        } catch (JSONException e) {
            vote = null;
        }
        return vote;
    }

    /**
     * Only installs a click listener; score and type are captured when parseData calls this, and
     * voteRequest shows score + 1 after success. The login check runs on each tap, so a user who
     * signs in later can vote without reloading.
     */
    public void voteClick(final Session session, final TextView voteView, final int score,
                          final String type) {
        final Context appContext = getApplicationContext();
        voteView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final boolean isLoggedIn = session.isLoggedIn();
                if (!isLoggedIn) {
                    Intent intent = new Intent(v.getContext(), SignIn.class);
                    v.getContext().startActivity(intent);

                } else {
                    // COMMENTED is shared by the like and meh views, so the page allows one vote
                    // in all.
                    if (COMMENTED) {
                        SuperToast.create(appContext, getString(R.string.error_commented), SuperToast.Duration.LONG).show();
                    } else {
                        voteView.setText("...");
                        // "is_ugly" is sent only when type equals the vote_meh string; any other
                        // type sends "is_love", so the like view with type vote_like sends
                        // "is_love".
                        JSONObject vote = generateVoteObject(product, Session.getKeyUsername(session.pref),
                                type.equals(getString(R.string.vote_meh)) ? "is_ugly" : "is_love");
                        voteRequest(vote, voteView, score, type);
                        // Set as soon as the request is queued, before any reply, so a quick
                        // second tap on either view is refused; voteRequest's error listener
                        // clears it again.
                        COMMENTED = true;
                    }
                }

            }
        });
    }
    /**
     * Signed-out users go to SignIn; signed-in users who are not premium and are past the request
     * limit get a subscribe prompt; everyone else sends a buy request.
     */
    public void buyOutfit(View v) {
        // The product data may not be parsed yet, so the session is not left to parseData.
        this.session = new Session(getApplicationContext());
        boolean isLoggedIn = this.session.isLoggedIn();
        if (!isLoggedIn) {
            Intent intent = new Intent(v.getContext(), SignIn.class);
            v.getContext().startActivity(intent);
        } else {
            // The dialog and its two views are built now but shown only in the limit case or after
            // a reply without success.
            final MaterialDialog dialog = new MaterialDialog(this);
            dialog.setCanceledOnTouchOutside(true);
            final LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            final TextView onIt = new TextView(this);
            final Button buy = new Button(this);
            buy.setTextColor(getResources().getColor(R.color.grey_1000w));
            buy.setBackgroundColor(getResources().getColor(R.color.red_600));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // 14 dp is turned into pixels by util.getDP and used as the button's top margin.
            final int margin = util.getDP(14, this);
            rowParams.setMargins(0, margin, 0, 0);

            // Set layout params
            buy.setLayoutParams(rowParams);
            ll.addView(onIt);
            ll.addView(buy);

            SharedPreferences saved_values = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Get Buy Request Count
            // Non-premium users can only post up to a limited number of times
            int buyRequestCount = saved_values.getInt("buyRequestCount", 0);
            Log.d("BUYCOUNT",String.valueOf(buyRequestCount));

            // The count is read before it is raised: with stored counts 0, 1 and 2 the request
            // goes out and the count becomes 1, 2 and 3; from 3 on a non-premium user gets the
            // subscribe prompt and the count stops growing. Premium users pass at any count.
            if ((buyRequestCount > 2 && !MyUtil.isPremium(getApplicationContext()))) {
                // Initialize
                premium = new Premium(this);

                onIt.setText(R.string.please_buy);
                buy.setText(R.string.please_buy_button);
                buy.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Uses the session created at the top of buyOutfit.
                        premium.subscribe(DisplayPermalink.this.session);
                    }
                });

                dialog.setContentView(ll);
                dialog.show();

            } else {
                // Increment request count and store
                buyRequestCount++;
                SharedPreferences.Editor buyRequestCountEditor = saved_values.edit();
                buyRequestCountEditor.putInt("buyRequestCount", buyRequestCount);
                // commit writes at once, and the count rises when the request is queued, so a
                // request that later fails still uses one.
                buyRequestCountEditor.commit();

                // Starting placing request
                final String query = product.getProductID();
                String url = "https://www.outfits.example/json/buyOutfit/" + query + "/1";
                Log.d("URL", url);
                // This progress view is separate from the image progress bar and is hidden on
                // every outcome below.
                final ProgressBar buyProgress = (ProgressBar) findViewById(R.id.pic_progress);
                buyProgress.setVisibility(View.VISIBLE);

                StringRequest getRequest = new StringRequest
                        (Request.Method.GET, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // These texts and the new button action are set before success is
                                // checked, so on a reply without success the dialog shows the
                                // on-it text with a button to the buy request list.
                                onIt.setText(R.string.on_it);
                                buy.setText(R.string.title_activity_buy_request);

                                // Go to display buy request on click
                                buy.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        Intent intent = new Intent(getApplicationContext(), BuyRequest.class);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });

                                Log.d("RESPONSE", response);
                                try {
                                    final JSONObject jsonObject = new JSONObject(response);
                                    // Only a success value of exactly "1" opens the request page
                                    // in AppWebView; the dialog is then not shown.
                                    if ((jsonObject.getString("success")).equals("1")) {
                                        Intent intent = new Intent(getApplicationContext(), AppWebView.class);
                                        Bundle extras = new Bundle();
                                        String url = "https://www.outfits.example/pages/outfitRequest/" + query;
                                        extras.putString("url", url);
                                        intent.putExtras(extras);
                                        startActivity(intent);

                                    } else {
                                        dialog.setContentView(ll);
                                        dialog.setPositiveButton("OK",
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        dialog.show();
                                    }

                                    buyProgress.setVisibility(View.GONE);

                                } catch (JSONException e) {
                                    // A body that is not JSON or has no success key is taken as a
                                    // signed-out session and sends the user to SignIn.
                                    Intent intent = new Intent(getApplicationContext(), SignIn.class);
                                    startActivity(intent);
                                    buyProgress.setVisibility(View.GONE);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("Error.Response", error.toString());
                                buyProgress.setVisibility(View.GONE);
                            }
                        }
                        ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        // The cookie is read from the session when Volley builds the headers and
                        // is sent only when non-empty.
                        String cookie = Session.getSessionCookies(session.pref);
                        Log.d("c", cookie);
                        if (!cookie.equals("")) {
                            headers.put("Cookie", cookie);
                        }
                        return headers;
                    }
                };
                // Buy requests are never cached, so each tap reaches the server.
                getRequest.setShouldCache(false);
                // Uses the static queue as last set by onResume or a data load.
                queue.add(getRequest);
            }

        }
    }

    /**
     * Expects an object with views, comments and tags; a missing key makes getString or
     * getJSONArray throw, and the catch below then leaves the rest of the page unfilled, including
     * the vote listeners when that happens before them.
     */
    public void parseData(String jsonRes) {
        try {
            TextView countView = (TextView) findViewById(R.id.c_view);
            final TextView likeView = (TextView) findViewById(R.id.c_like);
            final TextView mehView = (TextView) findViewById(R.id.c_meh);
            final LinearLayout tagView = (LinearLayout) findViewById(R.id.c_tags);

            JSONObject res = new JSONObject(jsonRes);
            String views = res.getString("views");
            JSONArray comments = res.getJSONArray("comments");
            JSONArray tags = res.getJSONArray("tags");

            // A fresh Session here gives voteClick and voteRequest's headers the stored username
            // and cookie at parse time.
            this.session = new Session(getApplicationContext());
            for (int i = 0; i < comments.length(); i++) {
                JSONObject aComment = comments.getJSONObject(i);
                // Each comment counts once at most: is_love "1" wins, and is_ugly is read only
                // otherwise. For comments by a (is_love "1") and b (is_love "0", is_ugly "1")
                // likeScore is 1, mehScore is 1, and COMMENTED turns true when the stored username
                // is a or b.
                if (aComment.getString("is_love").equals("1")) {
                    likeScore++;
                    if (!COMMENTED) {
                        // Only the first match matters, because the flag never goes back to false
                        // while parsing.
                        if ((aComment.getString("username")).equals(Session.getKeyUsername(this.session.pref))) {
                            COMMENTED = true;
                        }
                    }
                } else if (aComment.getString("is_ugly").equals("1")) {
                    mehScore++;
                    if (!COMMENTED) {
                        if ((aComment.getString("username")).equals(Session.getKeyUsername(this.session.pref))) {
                            COMMENTED = true;
                        }
                    }
                }
            }

            // heart icon
            voteClick(session, likeView, likeScore, getString(R.string.vote_like));

            // meh icon
            voteClick(session, mehView, mehScore, getString(R.string.vote_meh));

            // Shuffle tags
            tags = util.shuffleJsonArray(tags);

            // Populate Tags
            tagView.measure(0, 0);
            // measure(0, 0) uses an unspecified spec, so the width is the row's natural content
            // width, not clipped to the screen.
            widthSoFar = tagView.getMeasuredWidth();

            // Total Width
            Display d = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            d.getSize(size);
            // Screen width in pixels less 50: on a 1080-pixel-wide display tags stop at 1030.
            int maxWidth = size.x - 50;

            // Add Tags
            for (int i = 0; i < tags.length(); i++) {
                // The check runs before each add, so the tag that crosses the limit is still added
                // and the loop stops at the next one; with maxWidth 1030, a row at 1000 takes one
                // more tag, say to 1120, and then stops.
                if (widthSoFar >= maxWidth) {
                    break;
                } else {
                    // Keeps only ASCII letters and spaces, then trims, so "#street-style 2"
                    // becomes "streetstyle"; a tag with no letters ends empty and is skipped.
                    String tagTitle = tags.getString(i).replaceAll("[^a-zA-Z ]", "").trim();
                    if (tagTitle.length() >= 1) {
                        addTag(tagView, tagTitle);
                    }
                }
            }

            // The views value is shown as sent, above its label.
            countView.setText(views + "\n" + getString(R.string.vote_view));
            likeView.setText(String.valueOf(likeScore) + "\n" + getString(R.string.vote_like));
            mehView.setText(String.valueOf(mehScore) + "\n" + getString(R.string.vote_meh));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * POSTs the vote and, on a reply without an "error" key, shows score + 1; a reply with "error"
     * sends the user to SignIn and leaves the "..." text and COMMENTED set.
     */
    public void voteRequest(JSONObject vote, final TextView targetView, final int score, final String type) {
        queue = MyApp.getInstance().getRequestQueue();
        final int nextScore = score + 1;
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        // Invalidate current cache
        queue.getCache().remove(permalinkUrl);

        JsonObjectRequest commentRequest = new JsonObjectRequest(Request.Method.POST,
                "https://www.outfits.example/addComment", vote,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.has("error")) {
                            Intent intent = new Intent(getApplicationContext(), SignIn.class);
                            startActivity(intent);
                        } else {
                            targetView.setText(nextScore + "\n" + type);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("obj", String.valueOf(error));
                // The vote did not count, so the old score shows and the user may vote again.
                targetView.setText(score + "\n" + type);
                COMMENTED = false;
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");

                // extract sessions
                String cookie = Session.getSessionCookies(session.pref);
                if (!cookie.equals("")) {
                    headers.put("Cookie", cookie);
                }
                return headers;
            }
        };
        queue.add(commentRequest);
    }

    /**
     * Adds a bordered lowercase label with 15-pixel padding and right margin; a tap searches for
     * that lowercase text, and the row is measured again afterwards.
     */
    public void addTag(LinearLayout tagView, String tagTitle) {
        TextView tagLabel = new TextView(this);
        tagLabel.setTextAppearance(getApplicationContext(), R.style.DescriptionText);
        tagLabel.setId((int) System.currentTimeMillis());
        final String tagText = tagTitle.toLowerCase();
        tagLabel.setText(tagText);
        tagLabel.setPadding(15, 15, 15, 15);
        tagLabel.setBackgroundResource(R.drawable.border_box);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 0, 15, 0);
        tagLabel.setLayoutParams(llp);
        tagView.addView(tagLabel);
        tagLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // tagSearch receives the lowercase text and shows it upper-cased as the title.
                DisplayPermalink.this.tagSearch(v, tagText);
            }
        });
        tagView.measure(0, 0);
        // The row's measured width already holds every tag added so far.
        widthSoFar = tagView.getMeasuredWidth();
    }

    /**
     * Fills the text views for the author, title and description, then starts loadImages from
     * onPostExecute on the UI thread.
     */
    private class init extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            runOnUiThread(new Runnable() {
                public void run() {
                    TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
                    TextView contentTextView = (TextView) findViewById(R.id.contentTextView);
                    TextView authorTextView = (TextView) findViewById(R.id.authorTextView);

                    authorTextView.setText(product.getAuthor());
                    nameTextView.setText(product.getTitle());

                    String content = product.getContent();
                    contentTextView.setText(content);

                    // Empty or null content hides the description; otherwise any line limit and
                    // ellipsis from the layout are lifted so the full text shows.
                    if (TextUtils.isEmpty(content)) {
                        contentTextView.setVisibility(View.GONE);
                    } else {
                        contentTextView.setMaxLines(Integer.MAX_VALUE);
                        contentTextView.setEllipsize(null);
                    }

                    // The title is always shown in full, with no line limit or ellipsis.
                    nameTextView.setMaxLines(Integer.MAX_VALUE);
                    nameTextView.setEllipsize(null);

                    authorTextView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DisplayPermalink.this.profileClick(v);
                        }
                    });
                }
            });

            return null;
        }

        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void result) {

            // Load Image
            loadImages();
        }

    }

    /**
     * Opens DisplayUser with the author's ID, username and display name and a search URL for that
     * username.
     */
    public void profileClick(View view) {
        Intent intent = new Intent(view.getContext(), DisplayUser.class);
        Bundle extras = new Bundle();
        extras.putString("userID", product.getUserID());
        extras.putString("username", product.getUsername());
        extras.putString("title", product.getAuthor());
        extras.putString("url", "https://www.outfits.example/json/search/username:" + product.getUsername());
        intent.putExtras(extras);
        view.getContext().startActivity(intent);
    }

    /**
     * Opens the same screen as profileClick, with an empty userID, the tag upper-cased as title
     * and a search URL ending with the tag.
     */
    public void tagSearch(View view, String tag) {
        Intent intent = new Intent(view.getContext(), DisplayUser.class);
        Bundle extras = new Bundle();
        extras.putString("userID", "");
        extras.putString("title", tag.toUpperCase());
        extras.putString("url", "https://www.outfits.example/json/search/" + tag);
        intent.putExtras(extras);
        view.getContext().startActivity(intent);
    }

    /**
     * Plays the open animation pair; onPause plays the matching pair when leaving.
     */
    private void layout() {
        // change layout
        overridePendingTransition(R.transition.open_main, R.transition.close_next);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAttacher != null) {
            // Need to call this method to cleanup PhotoViewAttacher by removing all registered
            // observer/listeners and the listeners
            mAttacher.cleanup();
        }
        // A Premium object exists only after the limit branch of buyOutfit ran; its helper is
        // disposed and cleared so it is not used after this screen ends.
        if (premium != null && premium.mHelper != null) {
            premium.mHelper.dispose();
            premium.mHelper = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.transition.open_next, R.transition.close_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp application = MyApp.getInstance();
        // The static queue is refreshed on each resume, which buyOutfit relies on when it queues
        // its request.
        queue = application.getRequestQueue();
        application.ImageLoaderInitialization();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;
        // Shares the subject "author | title" and a public link built from the username and
        // product ID through a chooser.
        if (item.getItemId() == R.id.action_share) {
            String subject = product.getAuthor() + " | " + product.getTitle();
            String text = "https://outfits.example/" + product.getUsername() + "/product/" + product.getProductID();
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sharingIntent, "Share " + subject));
        } else {
            // Any other item, such as the up button, goes to the default handling, whose result is
            // returned.
            isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }
}
