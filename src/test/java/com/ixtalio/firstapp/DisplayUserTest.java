/*
 * Tests the screen that lists outfits from a search URL, shown either as a user's profile with a
 * header or as a plain feed. Each test builds the screen from an intent that carries a user id,
 * username, title and search URL. It then waits for the profile name or the list count to settle,
 * and reads the server over plain HTTP to confirm that edits reached it. The tests check that the
 * header hides on scrolling down and returns on scrolling up, that only the signed-in owner can
 * edit, and that each open screen keeps its own user.
 */
package com.ixtalio.firstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile, the search and tag feeds, and editing one's own description.
 */
@RunWith(AppTestRunner.class)
public class DisplayUserTest {

    /**
     * The url extra is the backend search endpoint plus a query, such as username:anna or a bare
     * tag.
     */
    private static DisplayUser open(String username, String userID, String title, String query) {
        Intent intent = new Intent();
        intent.putExtra("userID", userID);
        intent.putExtra("username", username);
        intent.putExtra("title", title);
        intent.putExtra("url", "https://www.outfits.example/json/search/" + query);
        return Robolectric.buildActivity(DisplayUser.class, intent).setup().get();
    }

    private static DisplayUser openProfile(String username, String userID) throws Exception {
        // A profile is this same screen with the username as its title and a username: query.
        // Waiting for the name keeps tests from reading the header before the user has loaded.
        DisplayUser activity = open(username, userID, username, "username:" + username);
        TextView name = (TextView) activity.findViewById(R.id.profile_name);
        Wait.until(() -> name.getText().length() > 0);
        return activity;
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token. An empty body would throw NoSuchElementException.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    @Test
    public void profileShowsUserAndHerOutfits() throws Exception {
        DisplayUser activity = openProfile("anna", "101");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_profile).getVisibility());
        assertEquals("Anna Lind", ((TextView) activity.findViewById(R.id.profile_name)).getText());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        View header = activity.findViewById(R.id.user_profile);
        // Scrolling 300 px down and flinging hides the header. Idling the main looper runs the
        // posted scroll callbacks before the check.
        list.scrollBy(0, 300);
        list.fling(0, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, header.getVisibility());
        // The reverse scroll and fling bring the header back.
        list.scrollBy(0, -300);
        list.fling(0, -5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    @Test
    public void pullToRefreshShowsANewOutfit() throws Exception {
        DisplayUser activity = openProfile("anna", "101");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Adds a third outfit for anna straight on the server, without a cookie, so only the
        // refresh can pick it up.
        HttpURLConnection post = (HttpURLConnection) new URL("https://www.outfits.example/addProduct_v2").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("{\"title\":\"Blue coat\",\"user\":\"101\",\"username\":\"anna\",\"img\":[\"uploads/p1.png\"]}".getBytes());
        assertEquals(200, post.getResponseCode());

        // onRefresh is called directly, as the pull gesture would call it.
        activity.onRefresh();
        Wait.until(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void searchOpensAPlainFeed() throws Exception {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        EditText field = (EditText) search.findViewById(R.id.search_field);
        field.setText("dress");
        // The IME search action starts the feed without any button press.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = shadowOf(search).getNextStartedActivity();
        DisplayUser feed = Robolectric.buildActivity(DisplayUser.class, intent).setup().get();
        // The feed title is the query in upper case, and a plain search shows no profile header.
        assertEquals("DRESS", feed.getTitle());
        assertEquals(View.GONE, feed.findViewById(R.id.user_profile).getVisibility());
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.my_recycler_view);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    private static void editDescription(DisplayUser activity, String text) {
        activity.findViewById(R.id.profile_description).performClick();
        // The edit dialog is found through its window's decor view. Its input is taken to be the
        // view whose text is still empty.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) Views.withText(dialog, "")).setText(text);
        // The description is checked only after OK is clicked.
        Views.withText(dialog, "OK").performClick();
    }

    @Test
    public void ownerEditsDescriptionAndEmptyEntryIsIgnored() throws Exception {
        Users.signIn("anna", "101");
        DisplayUser activity = openProfile("anna", "101");
        TextView description = (TextView) activity.findViewById(R.id.profile_description);
        editDescription(activity, "Vintage lover");
        // The label updates at once, while the server copy is polled until the save arrives.
        assertEquals("Vintage lover", description.getText().toString());
        Wait.until(() -> get("https://www.outfits.example/json/getUser/anna").contains("Vintage lover"));

        // Confirming an empty entry leaves the old text in place.
        editDescription(activity, "");
        assertEquals("Vintage lover", description.getText().toString());
        // Idling first lets any save posted by the empty entry run before the server is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(get("https://www.outfits.example/json/getUser/anna").contains("Vintage lover"));
    }

    @Test
    public void emptyDescriptionShowsOnceEdited() throws Exception {
        Users.signIn("anna", "101");
        // Blanks anna's description on the server, using her seeded session cookie, before the
        // profile loads.
        HttpURLConnection post = (HttpURLConnection) new URL("https://www.outfits.example/addDescription").openConnection();
        post.setRequestProperty("Cookie", "session=seed-anna");
        post.setDoOutput(true);
        post.getOutputStream().write("{\"description\":\"\"}".getBytes());
        assertEquals(200, post.getResponseCode());
        DisplayUser activity = openProfile("anna", "101");
        View description = activity.findViewById(R.id.profile_description);
        // An empty description hides the view. Calling updateDescription with text shows it again.
        assertEquals(View.GONE, description.getVisibility());
        activity.updateDescription("Vintage lover");
        assertEquals(View.VISIBLE, description.getVisibility());
    }

    @Test
    public void backOnAProfileItKeepsItsOwnUser() throws Exception {
        Users.signIn("anna", "101");
        DisplayUser anna = openProfile("anna", "101");
        // Opening ben's profile and a tag feed with a null username creates more instances of the
        // same screen. anna's screen must not pick up their user.
        openProfile("ben", "102");
        open(null, "", "RED", "red");
        // Sharing and the edit dialog on anna's screen still behave as hers.
        ProductPageTest.assertShared(anna, "anna", "https://outfits.example/anna");
        anna.findViewById(R.id.profile_description).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void othersCannotEditTheProfile() throws Exception {
        Users.signIn("ben", "102");
        DisplayUser activity = openProfile("anna", "101");
        // ben taps both editable parts of anna's profile. Neither tap opens a dialog or starts an
        // activity.
        activity.findViewById(R.id.profile_description).performClick();
        activity.findViewById(R.id.profile_image).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
