/*
 * Tests the product page: its texts, tags and links, like and meh voting, buy requests, sharing
 * and the app-rating prompt. Pages are built from an intent that carries an ItemData parsed from
 * inline JSON, and open waits until the view, like and meh counts are filled. Static helpers read
 * texts, consume started intents and search every window for a message; DisplayUserTest also uses
 * the share check. Rating tests preset the apprater preferences to choose the launch count and the
 * age of the first launch.
 */
package com.ixtalio.firstapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class ProductPageTest {

    @After
    public void dropToasts() {
        SuperToast.cancelAllSuperToasts(); // its queue is static, its timers die with the test
    }

    static DisplayPermalink open(Intent intent) throws Exception {
        DisplayPermalink p = Robolectric.buildActivity(DisplayPermalink.class, intent).setup().get();
        // counts joins three texts with two spaces, so its length is 2 while all three are empty.
        // A length above 2 means the counts have loaded.
        Wait.until(() -> counts(p).length() > 2);
        return p;
    }

    static DisplayPermalink open(String id) throws Exception {
        return open(product(id));
    }

    static Intent product(String id) throws Exception {
        // org.json accepts the unquoted keys and the single-quoted array. The item belongs to anna
        // (user 101), and its image path follows the id, e.g. uploads/p3.png.
        return new Intent(RuntimeEnvironment.getApplication(), DisplayPermalink.class).putExtra("com.ixtalio.firstapp.par",
                new ItemData(new JSONObject("{productID:" + id + ",title:Dress,username:anna,ownerName:Anna,user:101,img:['uploads/p" + id + ".png']}")));
    }

    static String text(Activity a, int id) {
        // Newlines become spaces, so text laid out over two lines compares as one phrase, e.g. "1
        // views".
        return ((TextView) a.findViewById(id)).getText().toString().replace('\n', ' ');
    }

    static String counts(Activity a) {
        return text(a, R.id.c_view) + " " + text(a, R.id.c_like) + " " + text(a, R.id.c_meh);
    }

    static Intent started(Activity a) {
        // getNextStartedActivity removes the intent it returns. Each call therefore sees the next
        // intent, and returns null once none are left.
        return shadowOf(a).getNextStartedActivity();
    }

    static String extras(Intent i, String... keys) {
        String s = i.getComponent().getShortClassName();
        // A missing extra adds "null", while an empty one adds only a space. For a tag feed with
        // an empty userID this gives ".DisplayUser  DRESS ...".
        for (String k : keys) s += " " + i.getStringExtra(k);
        return s;
    }

    // a text shown in any window: activities, dialogs, SuperToasts
    static boolean shown(int res) {
        String s = RuntimeEnvironment.getApplication().getString(res);
        // Scanning every root view held by WindowManagerGlobal finds texts in dialogs and toasts,
        // not just in the activity's content.
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) if (has(w, s)) return true;
        return false;
    }

    static boolean has(View v, String s) {
        // Only views that are actually shown count, and the whole text must match exactly.
        if (v instanceof TextView && v.isShown() && s.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (has(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    static void buy(Activity p) {
        View tags = p.findViewById(R.id.c_tags);
        ViewGroup box = (ViewGroup) tags.getParent();
        box.getChildAt(box.indexOfChild(tags) + 1).performClick(); // "Buy this outfit", onClick buyOutfit
    }

    @Test
    public void tappedCardOpensProductPageWithItsLinks() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.my_recycler_view);
        Wait.until(() -> list.getChildCount() > 0);
        // A tap at (20, 20) lands on the first card: down and up at the same point, 50 ms apart.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
        DisplayPermalink p = open(started(main));
        Wait.until(() -> ((ImageView) p.findViewById(R.id.imageUrlView)).getDrawable() != null);
        assertEquals("Black evening look|Black dress, silver shoes.|Ben Okafor", text(p, R.id.nameTextView) + "|"
                + text(p, R.id.contentTextView) + "|" + text(p, R.id.authorTextView));
        assertEquals("1 views 0 likes 0 mehs", counts(p));
        ViewGroup tags = (ViewGroup) p.findViewById(R.id.c_tags);
        // The first tag is the author's name in lower case. The second must be one of the words
        // black, evening or dress.
        assertEquals("ben okafor", ((TextView) tags.getChildAt(0)).getText());
        String tag = ((TextView) tags.getChildAt(1)).getText().toString();
        assertTrue("black evening dress".contains(tag));
        tags.getChildAt(1).performClick();
        // A tag opens a plain feed with an empty userID (hence the two spaces), an upper-case
        // title and a search for the tag.
        assertEquals(".DisplayUser  " + tag.toUpperCase() + " https://www.outfits.example/json/search/" + tag,
                extras(started(p), "userID", "title", "url"));
        // Both the author name and the profile picture open ben's profile.
        for (int id : new int[] {R.id.authorTextView, R.id.profileImage}) {
            p.findViewById(id).performClick();
            assertEquals(".DisplayUser 102 ben Ben Okafor https://www.outfits.example/json/search/username:ben",
                    extras(started(p), "userID", "username", "title", "url"));
        }
    }

    @Test
    public void likeCountsOnceAndIsRememberedWhileUnchangedDataComesFromCache() throws Exception {
        Users.signIn("carla", "103");
        // The first open loads product 3 and fills the cache that the second open reads.
        open("3");
        DisplayPermalink p = open("3");
        assertEquals("1 views 0 likes 0 mehs", counts(p)); // cached: the server would say 2 views
        p.findViewById(R.id.c_like).performClick();
        // While the vote is being sent, the label shows "...".
        assertEquals("...", text(p, R.id.c_like));
        Wait.until(() -> text(p, R.id.c_like).equals("1 likes"));
        // A meh after a like is refused with error_commented, and the meh count stays at 0.
        p.findViewById(R.id.c_meh).performClick();
        Wait.until(() -> shown(R.string.error_commented));
        assertEquals("0 mehs", text(p, R.id.c_meh));
        // The vote dropped the cached page, so a new open reads the server: 2 views and the like.
        assertEquals("2 views 1 likes 0 mehs", counts(open("3")));
    }

    @Test
    public void mehCountsAsMeh() throws Exception {
        Users.signIn("anna", "101");
        DisplayPermalink p = open("1");
        assertEquals("1 views 1 likes 1 mehs", counts(p));
        p.findViewById(R.id.c_meh).performClick();
        Wait.until(() -> text(p, R.id.c_meh).equals("2 mehs"));
        assertEquals("2 views 1 likes 2 mehs", counts(open("1")));
    }

    @Test
    public void voteAfterAnotherPageInvalidatesItsOwnDataAndStaysCounted() throws Exception {
        Users.signIn("carla", "103");
        DisplayPermalink p = open("3");
        // Opening product 4 in between must not make the vote on p drop product 4's data instead
        // of product 3's.
        open("4");
        p.findViewById(R.id.c_like).performClick();
        Wait.until(() -> text(p, R.id.c_like).equals("1 likes"));
        // Fresh counts for product 3 show that the like landed.
        assertEquals("2 views 1 likes 0 mehs", counts(open("3")));
        open("4");
        p.findViewById(R.id.c_like).performClick();
        // The second like is refused without a round trip: the label still reads 1 likes, with no
        // wait.
        assertEquals("1 likes", text(p, R.id.c_like));
    }

    @Test
    public void userWhoVotedIsRefusedAtOnce() throws Exception {
        Users.signIn("ben", "102");
        // ben has already voted on product 1, so the meh is refused. The count stays at 1
        // immediately and the error follows.
        DisplayPermalink p = open("1");
        p.findViewById(R.id.c_meh).performClick();
        assertEquals("1 mehs", text(p, R.id.c_meh));
        Wait.until(() -> shown(R.string.error_commented));
    }

    @Test
    public void signedOutVoteAndBuyOpenSignIn() throws Exception {
        DisplayPermalink p = open("2");
        p.findViewById(R.id.c_like).performClick();
        assertEquals(".SignIn", extras(started(p)));
        buy(p);
        assertEquals(".SignIn", extras(started(p)));
        // Signed-out taps leave the like count at its loaded value.
        assertEquals("1 likes", text(p, R.id.c_like));
        // Product 99 is unknown to the server, so the page is built directly, without open's wait
        // for counts. Buy still asks for sign-in.
        p = Robolectric.buildActivity(DisplayPermalink.class, product("99")).setup().get(); // no such product
        buy(p);
        assertEquals(".SignIn", extras(started(p)));
    }

    @Test
    public void buyRequestOpensRequestPageUntilFreeOnesRunOut() throws Exception {
        Users.signIn("carla", "103");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Two requests are already used. The first buy raises the count to 3 and the next one is
        // refused.
        prefs.edit().putInt("buyRequestCount", 2).commit();
        DisplayPermalink p = open("4");
        buy(p);
        // peek leaves the intent in place for started() to read below.
        Wait.until(() -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(".AppWebView https://www.outfits.example/pages/outfitRequest/4", extras(started(p), "url"));
        buy(p);
        Wait.until(() -> shown(R.string.please_buy));
        // The refused buy starts nothing and does not raise the stored count above 3.
        assertNull(started(p));
        assertEquals(3, prefs.getInt("buyRequestCount", 0));
    }

    @Test
    public void shareProductProfileAndTagFeed() throws Exception {
        DisplayPermalink p = open("1");
        // The subject joins the owner name and the title. The link uses the username and the
        // product id.
        assertShared(p, "Anna | Dress", "https://outfits.example/anna/product/1");
        Intent feed = new Intent(p, DisplayUser.class).putExtra("title", "RED").putExtra("userID", "")
                .putExtra("url", "https://www.outfits.example/json/search/red");
        // A tag feed shares its upper-case title and a search link.
        assertShared(Robolectric.buildActivity(DisplayUser.class, feed).setup().get(), "RED", "https://outfits.example/search/RED");
        feed.putExtra("userID", "101").putExtra("username", "anna").putExtra("url", "https://www.outfits.example/json/search/username:anna");
        assertShared(Robolectric.buildActivity(DisplayUser.class, feed).setup().get(), "anna", "https://outfits.example/anna");
    }

    static void assertShared(Activity a, String subject, String link) {
        // Share from the menu starts a chooser that wraps the send intent.
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " " + subject + " " + link,
                send.getAction() + " " + send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + send.getStringExtra(Intent.EXTRA_TEXT));
    }

    static SharedPreferences rater(long launches, long days) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // 86400000 ms is one day, so days = 4 sets the first launch 345600000 ms before now.
        prefs.edit().putLong("launch_count", launches).putLong("date_firstlaunch", System.currentTimeMillis() - days * 86400000).commit();
        return prefs;
    }

    static void rate(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Resetting clears the latest dialog, so later null checks only see prompts from later
        // opens.
        ShadowAlertDialog.reset();
        // An empty Wait pass lets work posted by the click run.
        Wait.until(() -> true);
    }

    @Test
    public void ratePromptAfterSevenLaunchesAndThreeDaysOpensMarket() throws Exception {
        // Six launches are saved, so this open is the seventh, and four days have passed.
        rater(6, 4);
        DisplayPermalink p = open("5");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        rate(AlertDialog.BUTTON_POSITIVE);
        Intent market = started(p);
        // The positive button opens the app's market page.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.ixtalio.firstapp", market.getAction() + " " + market.getData());
    }

    @Test
    public void rateLaterAsksAgainNeverStopsItEarlyLaunchesOnlyCount() throws Exception {
        SharedPreferences prefs = open("5").getSharedPreferences("apprater", 0);
        // A first open counts one launch and records its date.
        assertEquals(1, prefs.getLong("launch_count", 0));
        assertTrue(prefs.getLong("date_firstlaunch", 0) > 0);
        rater(10, 2);
        open("5");
        // Ten launches but only two days, so no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        rater(6, 3);
        open("5");
        // Seven launches after three days bring the prompt. The neutral button lets it come back
        // on the next open.
        rate(AlertDialog.BUTTON_NEUTRAL);
        open("5");
        // The negative button stops the prompt, so the next open shows no dialog.
        rate(AlertDialog.BUTTON_NEGATIVE);
        open("5");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
