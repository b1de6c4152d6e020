/*
 * Lists the signed-in user's outfit purchase requests. onCreate sets up the toolbar and a
 * RecyclerView, then loadBuyData fetches a JSON array through Volley using the session cookies,
 * turns each element into a Data row and gives the list to MyAdapter. A non-array body containing
 * "error", or any network failure, sends the user to SignIn; an empty or unparsable array shows
 * the empty-result panel instead. Tapping a row opens AppWebView on a page built from that row's
 * productID. isDataLoaded is shared by loadBuyData, its header callback and onResume, so a load
 * that had no cookies is retried on resume.
 */
package com.ixtalio.firstapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.android.volley.toolbox.StringRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyRequest extends ActionBarActivity {

    /**
     * Static so that the static MyAdapter can read colors through it. It holds the application
     * context, set in onCreate, and is also used to start SignIn and Search.
     */
    private static Context context;
    private RecyclerView list;
    private List<Data> items = new ArrayList<Data>();
    private MyAdapter adapter;

    private Session session;
    /**
     * The app-wide Volley queue, taken from MyApp in onCreate.
     */
    private static RequestQueue queue;
    private ProgressBar progressBar;

    private Premium premium;
    private final MyUtil util = new MyUtil();
    /**
     * True once a request has been queued. getHeaders sets it back to false when no session cookie
     * exists, and that is what lets onResume retry.
     */
    private boolean isDataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.transition.open_main, R.transition.close_next);
        MyApp application = MyApp.getInstance();
        application.setTracker("BuyRequest");
        application.ImageLoaderInitialization();

        session = new Session(getApplicationContext());
        queue = MyApp.getInstance().getRequestQueue();
        setContentView(R.layout.activity_buy_request);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.title_activity_buy_request);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progressView);
        progressBar.setVisibility(View.VISIBLE);

        context = getApplicationContext();

        // The response is delivered asynchronously, so list below is already set up by the time
        // onResponse calls setAdapter on it.
        loadBuyData();

        list = (RecyclerView) findViewById(R.id.buyList);
        list.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        list.setLayoutManager(llm);
        // position indexes items, the same list MyAdapter renders, so the tapped row's productID
        // is appended to the request-page address passed as the "url" extra.
        list.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                TextView v = (TextView) view.findViewById(R.id.status);
                String productID = items.get(position).productID;
                Intent myIntent = new Intent(v.getContext(), AppWebView.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://www.shop.example/pages/outfitRequest/" + productID);
                myIntent.putExtras(bundle);
                startActivity(myIntent);
            }
        }));
    }

    /**
     * Queues one uncached GET; parsed rows are appended to items, after any rows already present.
     */
    private void loadBuyData() {
        String url = "https://www.shop.example/json/getUserBuyOutfit";

        // Set before queueing so that onResume sees true and does not start a second load while
        // this one is pending.
        isDataLoaded = true;

        StringRequest buyDataRequest = new StringRequest
                (Request.Method.GET, url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Hidden for every response, including the SignIn redirect and the empty
                        // case.
                        progressBar.setVisibility(View.GONE);

                        Log.d("BUYRESPONSE", response);
                        Log.d("BUYRESPONSE", String.valueOf(response.indexOf("error")));
                        // A body that is not a list and holds "error" sends the user to SignIn
                        // and nothing is parsed.
                        if (!response.trim().startsWith("[") && response.indexOf("error") > -1) {
                            Intent myIntent = new Intent(context, SignIn.class);
                            // NEW_TASK is required because context is the application context, not
                            // an Activity.
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(myIntent);
                        } else {
                            try {
                                JSONArray resArr = new JSONArray(response);

                                // An empty array shows the empty panel and leaves the list without
                                // an adapter.
                                if (resArr.length() < 1) {
                                    emptyResult();
                                } else {
                                    // With three or more requests and no premium, the premium
                                    // banner is shown and a Premium is created for
                                    // subscribePremium; all rows are still listed. For example, 3
                                    // elements show the banner and 2 do not.
                                    if (resArr.length() > 2) {
                                        if (!util.isPremium(context)) {
                                            LinearLayout ll = (LinearLayout) findViewById(R.id.premiumMessage);
                                            ll.setVisibility(View.VISIBLE);
                                            premium = new Premium(BuyRequest.this);
                                        }
                                    }

                                    SharedPreferences saved_values = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    final SharedPreferences.Editor editor = saved_values.edit();

                                    // The total element count is saved under "buyRequestCount" in
                                    // default preferences before any row is parsed.
                                    editor.putInt("buyRequestCount", resArr.length());
                                    editor.commit();

                                    // Every element must have all five string keys. A missing key
                                    // throws JSONException, and the catch then shows the empty
                                    // panel even if earlier rows were already added to items.
                                    for (int i = 0; i < resArr.length(); i++) {
                                        JSONObject e = resArr.getJSONObject(i);

                                        String title = e.getString("title");
                                        String date = e.getString("date");
                                        String status = e.getString("status");
                                        String thumb = e.getString("product");
                                        String productID = e.getString("productID");

                                        Data dataToAdd = new Data(title, date, status, thumb, productID);
                                        items.add(dataToAdd);
                                    }
                                    // The adapter is created only here, after items is filled, so
                                    // the list stays blank until the first successful response.
                                    adapter = new MyAdapter(items);
                                    list.setAdapter(adapter);
                                }
                            } catch (JSONException ex) {
                                emptyResult();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, whether a timeout, an HTTP error or no network,
                        // leads to the SignIn screen.
                        Log.d("Error.Response", error.toString());
                        Intent myIntent = new Intent(context, SignIn.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(myIntent);
                    }
                }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        String cookies = session.getSessionCookies(session.pref);
                        if (cookies != null && !cookies.equals("")) {
                            headers.put("Cookie", cookies);
                        } else {
                            // With no cookie the request is still sent, but without one. Clearing
                            // the flag lets onResume load again once the session reports logged
                            // in.
                            isDataLoaded = false;
                        }
                        return headers;
                    }
                };

        // With caching off, Volley always asks the server instead of reusing a stored response.
        buyDataRequest.setShouldCache(false);
        queue.add(buyDataRequest);
    }

    /**
     * Makes the empty-state layout visible and sets this screen's text and button label on it.
     */
    private void emptyResult() {

        LinearLayout lr = (LinearLayout) findViewById(R.id.empty_result);
        lr.setVisibility(View.VISIBLE);

        TextView tv = (TextView) findViewById(R.id.empty_result_text);
        tv.setText(R.string.noRequest);

        Button btn = (Button) findViewById(R.id.first_outfit_add);
        btn.setText(R.string.noRequestButton);
    }

    /**
     * Opens the Search activity; the View argument is unused.
     */
    public void showEmpty(View v) {
        Intent myIntent = new Intent(context, Search.class);
        startActivity(myIntent);
    }

    /**
     * Relies on the Premium created in onResponse when the banner was shown.
     */
    public void subscribePremium(View view) {
        premium.subscribe(session);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes Premium's mHelper and nulls the reference so it cannot be disposed twice.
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
        // On the first resume after onCreate the flag is already true, so no duplicate request is
        // queued. A later resume reloads only for a logged-in user whose earlier load found no
        // cookie.
        if (session.isLoggedIn()) {
            if(!isDataLoaded) {
                progressBar.setVisibility(View.VISIBLE);
                loadBuyData();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plain row holder whose fields come straight from the JSON keys title, date, status, product
     * and productID.
     */
    public class Data {

        public String title;
        public String date;
        public String status;
        public String thumb;
        public String productID;

        public Data(String title, String date, String status, String thumb, String productID) {
            this.title = title;
            this.date = date;
            this.status = status;
            this.thumb = thumb;
            this.productID = productID;
        }
    }

    /**
     * Static, so it reaches resources only through the static context field.
     */
    private static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<Data> items = Collections.emptyList();
        private DisplayImageOptions options;

        public MyAdapter(List<Data> items) {
            this.items = items;
            // resetViewBeforeLoading clears a recycled row's old image before the new one loads.
            // Images are cached in memory and on disk and fade in over 400 ms.
            options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new FadeInBitmapDisplayer(400))
                    .build();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, int i) {
            vh.title.setText(items.get(i).title);
            vh.date.setText(items.get(i).date);
            // The thumbnail address is the CDN base, then thumb, then "_t".
            ImageLoader.getInstance().displayImage("https://cdn.shop.example/" + items.get(i).thumb + "_t", vh.thumb, options);

            // Only the exact string "1" counts as done; any other value, including "0" or "",
            // renders as Waiting in smaller grey text. Both branches set all four properties
            // because the holder may be recycled from a row in the other state.
            if (items.get(i).status.equals("1")) {
                vh.status.setText("Done");
                vh.status.setBackgroundColor(context.getResources().getColor(R.color.green_400));
                vh.status.setTextColor(context.getResources().getColor(R.color.grey_1000w));
                vh.status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                vh.status.setText("Waiting");
                vh.status.setBackgroundColor(context.getResources().getColor(R.color.grey_200));
                vh.status.setTextColor(context.getResources().getColor(R.color.grey_800));
                vh.status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.buy_item_row, viewGroup, false);
            return new ViewHolder(v);
        }

        /**
         * Holds the four child views, looked up once per inflated row.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView date;
            TextView status;
            ImageView thumb;

            public ViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                date = (TextView) itemView.findViewById(R.id.date);
                status = (TextView) itemView.findViewById(R.id.status);
                thumb = (ImageView) itemView.findViewById(R.id.thumb);
            }
        }
    }
}
