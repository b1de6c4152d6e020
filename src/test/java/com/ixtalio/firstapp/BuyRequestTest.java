/*
 * Exercises the buy-request list screen against the backend that AppTestRunner resets before each
 * test; in that backend anna starts with two requests and ben with none. Each test signs a user
 * in, builds the activity and polls with Wait until the list or a panel settles, then reads rows,
 * panels and the next started activity. Toasts are cleared before each test and the owned premium
 * product is cleared after it, so neither leaks into the next test's assertions.
 */
package com.ixtalio.firstapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.github.johnpersano.supertoasts.SuperToast;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class BuyRequestTest {

    /**
     * A toast still queued from an earlier test could otherwise make a later toastShown check pass
     * too early.
     */
    @Before
    public void noToasts() {
        SuperToast.cancelAllSuperToasts();
    }

    @After
    public void notPaid() {
        // Passing null clears the owned product that bannerIsGoneOnceThePremiumCheckFindsItPaid
        // sets, so later tests start unpaid.
        IabHelper.setOwnedForTest(null);
    }

    private static BuyRequest open(String user, String uid) {
        // Sign-in must come before the activity is built, because the screen uses the stored
        // session during setup.
        Users.signIn(user, uid);
        return Robolectric.buildActivity(BuyRequest.class).setup().get();
    }

    // anna's third request, through the stand-in's buy route
    private static void annaBuysProduct3() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.outfits.example/json/buyOutfit/3/1").openConnection();
        c.setRequestProperty("Cookie", "session=seed-anna");
        // A failed request fails the test here, instead of showing up later as a missing banner.
        assertEquals(200, c.getResponseCode());
    }

    private static String status(RecyclerView list, int row) {
        // Rows are read by position among the RecyclerView's attached children, so this only works
        // for rows that are laid out on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void rowsShowStatusAndATapOpensTheRequestPage() throws Exception {
        BuyRequest a = open("anna", "101");
        RecyclerView list = (RecyclerView) a.findViewById(R.id.buyList);
        Wait.until(() -> list.getChildCount() == 2);
        assertEquals("Waiting", status(list, 0));
        assertEquals("Done", status(list, 1));
        assertEquals(View.GONE, a.findViewById(R.id.premiumMessage).getVisibility());

        View row = list.getChildAt(1);
        // The point is ten pixels inside the row's top-left corner. A down and an up at the same
        // spot, 10 ms apart, make the list treat it as a tap on row 1.
        float x = row.getLeft() + 10, y = row.getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AppWebView.class.getName(), i.getComponent().getClassName());
        assertEquals("https://www.shop.example/pages/outfitRequest/2", i.getStringExtra("url"));
    }

    @Test
    public void noRequestsShowTheEmptyPanelWhoseButtonOpensSearch() throws Exception {
        BuyRequest a = open("ben", "102");
        Wait.until(() -> a.findViewById(R.id.empty_result).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.first_outfit_add).performClick();
        assertEquals(Search.class.getName(), SignInTest.nextStarted());
    }

    @Test
    public void lostSessionOpensSignIn() throws Exception {
        // signIn returns a holder whose editor writes the stored session. Overwriting the cookie
        // and committing before the activity exists makes its first load use a session the server
        // does not accept.
        Users.signIn("anna", "101").editor.putString(Session.KEY_COOKIE, "session=expired").commit();
        Robolectric.buildActivity(BuyRequest.class).setup();
        assertEquals(SignIn.class.getName(), SignInTest.nextStarted());
    }

    @Test
    public void thirdRequestShowsPremiumBannerAndSubscribingFails() throws Exception {
        annaBuysProduct3();
        BuyRequest a = open("anna", "101");
        ViewGroup banner = (ViewGroup) a.findViewById(R.id.premiumMessage);
        Wait.until(() -> banner.getVisibility() == View.VISIBLE);
        // Child 1 of the banner starts the subscription. With no product owned, it ends in the
        // premium_failed toast.
        banner.getChildAt(1).performClick();
        Wait.until(() -> SignInTest.toastShown(R.string.premium_failed));
        assertFalse(MyUtil.isPremium(a));
        // A fresh Premium reads the same unpaid state as MyUtil.
        assertFalse(new Premium(a).mIsPremium);
    }

    @Test
    public void bannerIsGoneOnceThePremiumCheckFindsItPaid() throws Exception {
        annaBuysProduct3();
        // The owned SKU is set before the activity opens, so its premium check finds the purchase.
        IabHelper.setOwnedForTest(Premium.SKU_PREMIUM);
        BuyRequest first = open("anna", "101");
        // The banner still appears on this first screen, but the check has already marked the user
        // premium.
        Wait.until(() -> first.findViewById(R.id.premiumMessage).getVisibility() == View.VISIBLE);
        assertTrue(MyUtil.isPremium(first));

        // A second screen in the same test starts from the premium state. It keeps the banner
        // hidden once all three rows have loaded.
        BuyRequest again = Robolectric.buildActivity(BuyRequest.class).setup().get();
        RecyclerView list = (RecyclerView) again.findViewById(R.id.buyList);
        Wait.until(() -> list.getChildCount() == 3);
        assertEquals(View.GONE, again.findViewById(R.id.premiumMessage).getVisibility());
    }
}
