/*
 * Tests the home screen's feed, its Volley cache handling, its menu, the back-press exit and the
 * timed share promo. Feed tests wait for the RecyclerView to load five products from the backend.
 * Cache tests first put an empty feed into the app's request cache under the feed URL, dated to be
 * either under or over five minutes old. Promo tests advance the main looper's clock instead of
 * waiting in real time.
 */
package com.ixtalio.firstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Cache;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The home feed (refresh, stale cache), leaving with back twice, and the share promo.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * This is the feed's cache key. It must equal the URL the screen requests, or the entry is
     * never found.
     */
    private static final String FEED = "https://www.outfits.example/json/explore_v2";

    private static String firstTitle(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.card_title)).getText().toString();
    }

    // Caches an empty feed whose server date is minutesOld minutes ago
    private static void cacheEmptyFeed(long minutesOld) {
        Cache.Entry entry = new Cache.Entry();
        // An empty JSON array, so a cache hit shows no items and the empty panel.
        entry.data = "[]".getBytes();
        // The extra second puts the age just past the whole minutes. For example, 4 gives 241000
        // ms, under five minutes, and 6 gives 361000 ms, over five.
        entry.serverDate = System.currentTimeMillis() - minutesOld * 60 * 1000 - 1000;
        MyApp.getInstance().getRequestQueue().getCache().put(FEED, entry);
    }

    @Test
    public void homeFeedShowsNewestProductsFirst() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        Wait.until(() -> list.getChildCount() > 0);
        // The newest product comes first.
        assertEquals("Black evening look", firstTitle(list));
        assertEquals("Ben Okafor", ((TextView) list.getChildAt(0).findViewById(R.id.card_author)).getText());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void cachedFeedUnderFiveMinutesIsShownUntilRefresh() throws Exception {
        cacheEmptyFeed(4);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        // There is no wait here: the cached entry is shown during setup, before any network reply.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_result).getVisibility());

        // A refresh skips the fresh cache entry and loads the five products.
        activity.onRefresh();
        Wait.until(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_result).getVisibility());
    }

    @Test
    public void cachedFeedOlderThanFiveMinutesIsDroppedOnStart() throws Exception {
        cacheEmptyFeed(6);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        // The six-minute-old entry is not shown; the screen fetches the full feed instead.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    @Test
    public void menuOpensSearchAndChatForSignedInUsersOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(Search.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Chat while signed out leads to sign-in.
        shadowOf(activity).clickMenuItem(R.id.action_chat);
        assertEquals(SignIn.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Users.signIn("anna", "101");
        // A new activity is built after sign-in so the menu handler sees the session.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_chat);
        assertEquals(ChatAssistant.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backExitsOnlyOnSecondPressWithinFiveSeconds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The second press comes right after the first, well inside five seconds.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharePromoShowsAfterTenSecondsUntilShared() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After nine seconds of looper time, the promo has not appeared yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(Views.withText(activity.getWindow().getDecorView(), "Share"));
        // One more second, ten in all, shows the promo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Views.withText(activity.getWindow().getDecorView(), "Share").performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second screen gets 11 seconds but no promo, because sharing set shareAppShown in the
        // shareApp preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(Views.withText(again.getWindow().getDecorView(), "Share"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("shareApp", 0)
                .getBoolean("shareAppShown", false));
    }
}
