/*
 * Checks the home screen's navigation drawer: its header, opening and closing, and where each item
 * leads when signed in and signed out. One helper opens the drawer without animation. Another taps
 * an item by its label and returns the activity it started.
 */
package com.ixtalio.firstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The navigation drawer of the home screen.
 */
@RunWith(AppTestRunner.class)
public class DrawerTest {

    private static MainActivity openDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        return activity;
    }

    private static Intent tap(MainActivity activity, String item) {
        ((View) Views.withText(activity.findViewById(R.id.drawer), item).getParent()).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerOpensAndClosesWithTheAppNameHeader() {
        MainActivity activity = openDrawer();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        assertNotNull(Views.withText(activity.findViewById(R.id.drawer), "Outfits"));
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START));
        drawerLayout.closeDrawer(Gravity.START, false);
        assertFalse(drawerLayout.isDrawerOpen(Gravity.START));
    }

    @Test
    public void gatedItemsOpenSignInWhenSignedOut() {
        MainActivity activity = openDrawer();
        // These four items need a session. Search, checked next, does not.
        for (String item : new String[] {"Ask an assistant", "Buy requests", "Add an outfit", "My profile"}) {
            assertEquals(SignIn.class.getName(), tap(activity, item).getComponent().getClassName());
        }
        assertEquals(Search.class.getName(), tap(activity, "Search").getComponent().getClassName());
    }

    @Test
    public void signedInUserGetsHerNameAndScreens() {
        // Sign-in comes before the activity is built, so the drawer shows her name.
        Users.signIn("anna", "101");
        MainActivity activity = openDrawer();
        assertNotNull(Views.withText(activity.findViewById(R.id.drawer), "anna"));

        assertEquals(ChatAssistant.class.getName(), tap(activity, "Ask an assistant").getComponent().getClassName());
        assertEquals(BuyRequest.class.getName(), tap(activity, "Buy requests").getComponent().getClassName());
        Intent add = tap(activity, "Add an outfit");
        assertEquals(AddNewPhoto.class.getName(), add.getComponent().getClassName());
        // Adding an outfit passes type "product" to the photo screen.
        assertEquals("product", add.getStringExtra("type"));
        Intent profile = tap(activity, "My profile");
        assertEquals(DisplayUser.class.getName(), profile.getComponent().getClassName());
        // My profile opens the profile screen with a username: search for the signed-in user.
        assertEquals("https://www.outfits.example/json/search/username:anna", profile.getStringExtra("url"));
    }
}
