package com.ixtalio.firstapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shared helpers: loads a feed into an activity's list of cards, dates, sizes and the premium flag.
 */
public class MyUtil {

    /**
     * "user" when the list shown is a user's profile, "content" for any other feed.
     */
    public String layoutType = "content";

    /**
     * Loads the JSON array at url into the activity's R.id.my_recycler_view. A cached entry is
     * parsed at once, as DisplayPermalink.loadProductData does, so only a removed entry is fetched
     * again.
     */
    public void grabData(String url, String type, final Activity activity) {
        // A profile is a "user" screen with a user id; a tag search leaves the id empty
        String userID = activity instanceof DisplayUser ? ((DisplayUser) activity).userID : null;
        if (MainActivity.recycleViewType.equals("user") && userID != null && !userID.isEmpty()) {
            layoutType = "user";
        } else {
            layoutType = "content";
        }

        RequestQueue queue = MyApp.getInstance().getRequestQueue();
        Cache.Entry entry = queue.getCache().get(url);
        if (entry != null) {
            fillList(new String(entry.data), activity);
        } else {
            StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            fillList(response, activity);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Error.Response", String.valueOf(error));
                        }
                    });
            getRequest.setShouldCache(true);
            queue.add(getRequest);
        }
    }

    private void fillList(String response, final Activity activity) {
        final List<ItemData> items = new ArrayList<ItemData>();
        try {
            JSONArray products = new JSONArray(response);
            for (int i = 0; i < products.length(); i++) {
                items.add(new ItemData(products.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.d("grabData", String.valueOf(e));
        }

        // An empty feed shows the shared empty panel; its button belongs to the buy requests screen
        View empty = activity.findViewById(R.id.empty_result);
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.first_outfit_add).setVisibility(View.GONE);

        final RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        // The list is set up on the first load; a refresh only replaces the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(activity,
                    new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            Intent intent = new Intent(activity, DisplayPermalink.class);
                            intent.putExtra("com.ixtalio.firstapp.par",
                                    ((CardAdapter) recyclerView.getAdapter()).items.get(position));
                            activity.startActivity(intent);
                        }
                    }));
        }
        recyclerView.setAdapter(new CardAdapter(items));
    }

    private static class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
        private final List<ItemData> items;

        CardAdapter(List<ItemData> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, int i) {
            ItemData item = items.get(i);
            vh.title.setText(item.getTitle());
            vh.author.setText(item.getAuthor());
            ImageLoader.getInstance().displayImage("https://cdn.outfits.example/" + item.getImageUrl(), vh.image);
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView title;
            TextView author;

            ViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.card_image);
                title = (TextView) itemView.findViewById(R.id.card_title);
                author = (TextView) itemView.findViewById(R.id.card_author);
            }
        }
    }

    // Whole minutes from then to now, both in epoch milliseconds
    public long getMinutesDifference(long then, long now) {
        return (now - then) / (60 * 1000);
    }

    public String getISO8601StringForCurrentDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }

    public int getDP(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // A random int from min to max, both included
    public int randInt(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    // Opens AddNewPhoto for a "product" or a "profile" photo
    public void addProduct(Context context, String type) {
        Intent intent = new Intent(context, AddNewPhoto.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    // The flag Premium stores after reading the owned subscription
    public static boolean isPremium(Context context) {
        return context.getSharedPreferences(Premium.PREF_NAME, 0).getBoolean(Premium.KEY_PREMIUM, false);
    }

    public JSONArray shuffleJsonArray(JSONArray array) throws JSONException {
        Random random = new Random();
        for (int i = array.length() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Object value = array.get(j);
            array.put(j, array.get(i));
            array.put(i, value);
        }
        return array;
    }
}
