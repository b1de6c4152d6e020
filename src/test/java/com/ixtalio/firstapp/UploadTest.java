/*
 * Walks a photo upload through. AddNewPhoto is opened from MainActivity's drawer or a profile
 * image, and the system picker is answered with a temp file of PNG. The test then runs
 * TempServices by hand, reads notification 100, and checks that the lists fetched again from the
 * backend show the new item. pick, upload, text and firstTitle are static helpers the tests share,
 * and each test relies on the seed state AppTestRunner restores.
 */
package com.ixtalio.firstapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class UploadTest {

    /**
     * Fixed bytes written into each picked file; the tests compare them byte for byte with the
     * copied and the uploaded file.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    // Picks a photo in AddNewPhoto (answering the system picker), as the user does
    static void pick(AddNewPhoto a) throws Exception {
        // The picker result carries a file Uri, so a real file must exist for AddNewPhoto to read.
        File f = File.createTempFile("pick", ".png");
        Files.write(f.toPath(), PNG);
        ShadowActivity s = shadowOf(a);
        // Must follow an action that opened the picker; otherwise getNextStartedActivityForResult
        // returns null and reading intent throws.
        Intent picker = s.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Delivers RESULT_OK with the file Uri to AddNewPhoto's onActivityResult; the preview
        // drawable shows the pick was taken.
        s.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertNotNull(((ImageView) a.findViewById(R.id.photo_preview)).getDrawable());
    }

    // Runs TempServices as started and returns the notification's final text
    static Notification upload(Intent service) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels id 100 first so the wait below cannot read an earlier run's notification.
        nm.cancel(100);
        // Robolectric's create does not call onStartCommand, so the test calls it directly.
        TempServices s = Robolectric.buildService(TempServices.class, service).create().get();
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(service, 0, 1)); // nothing to redo
        Notification[] n = new Notification[1];
        // The service first posts "Upload in progress..." under id 100; the wait runs until that
        // text is replaced by the final one.
        Wait.until(() -> (n[0] = shadowOf(nm).getNotification(100)) != null
                && !"Upload in progress...".equals(text(n[0])));
        return n[0];
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Rows exist only after the feed response is parsed on the main looper, hence the wait before
     * reading the first title.
     */
    static String firstTitle(Activity a) throws Exception {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.my_recycler_view);
        Wait.until(() -> list.getChildCount() > 0);
        return ((TextView) list.getChildAt(0).findViewById(R.id.card_title)).getText().toString();
    }

    @Test
    public void addOutfitFromDrawer() throws Exception {
        Users.signIn("anna", "101");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Black evening look", firstTitle(main));
        ViewGroup drawer = (ViewGroup) main.findViewById(R.id.drawer);
        // Reaches the drawer's rows by position (first child, its first child, then its second
        // child), so a layout change shifts these indexes.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) drawer.getChildAt(0)).getChildAt(0)).getChildAt(1);
        rows.getChildAt(5).performClick(); // own profile first: its list gets cached
        Intent profile = shadowOf(main).getNextStartedActivity();
        // grabData parses a cached response and fetches only a missing one. The later profile
        // showing "Blue scarf" therefore shows the upload removed this cached list.
        assertEquals("Yellow raincoat", firstTitle(Robolectric.buildActivity(DisplayUser.class, profile).setup().get()));
        rows.getChildAt(4).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("product", open.getStringExtra("type"));
        AddNewPhoto add = Robolectric.buildActivity(AddNewPhoto.class, open).setup().get();

        add.uploadPhoto(null); // no photo yet: the picker opens, no upload
        assertNull(shadowOf(add).getNextStartedService());
        pick(add);
        ((EditText) add.findViewById(R.id.photo_title)).setText("Blue scarf");
        ((EditText) add.findViewById(R.id.photo_description)).setText("Wool");
        // With a photo and both fields set, uploadPhoto starts the service and finishes the
        // screen; __filePath names the copy it made.
        add.uploadPhoto(null);
        assertTrue(add.isFinishing());
        assertArrayEquals(PNG, Files.readAllBytes(new File(AddNewPhoto.__filePath).toPath()));

        Notification n = upload(shadowOf(add).getNextStartedService());
        assertEquals("Successfully added", text(n));
        // The notification's content intent opens the uploader's profile; its saved intent
        // rebuilds that screen.
        profile = shadowOf(n.contentIntent).getSavedIntent();
        DisplayUser user = Robolectric.buildActivity(DisplayUser.class, profile).setup().get();
        assertEquals("Blue scarf", firstTitle(user));
        // onRefresh fetches the home feed again; the outer wait retries until the new item leads
        // the list.
        main.onRefresh();
        Wait.until(() -> firstTitle(main).equals("Blue scarf"));
    }

    @Test
    public void uploadOfUnknownUserFails() throws Exception {
        // zoe with uid 999 is not among the seeded users, so the backend refuses her uploads.
        Users.signIn("zoe", "999");
        File f = File.createTempFile("pick", ".png");
        Files.write(f.toPath(), PNG);
        // The service is started without AddNewPhoto here, so the file path is set directly.
        AddNewPhoto.__filePath = f.getPath();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TempServices.class);
        i.putExtra("title", "T").putExtra("description", "D").putExtra("type", "product");
        assertEquals("Error uploading photo. Please try again.", text(upload(i)));
        // putExtra replaces "type", so the same intent also tries a profile photo, which fails the
        // same way.
        assertEquals("Error uploading photo. Please try again.", text(upload(i.putExtra("type", "profile"))));
    }

    @Test
    public void changeOwnProfilePhoto() throws Exception {
        Users.signIn("anna", "101");
        // uid 101 matches anna's stored login, so this is her own profile and its image opens
        // AddNewPhoto.
        Intent own = new Intent(RuntimeEnvironment.getApplication(), DisplayUser.class)
                .putExtra("userID", "101").putExtra("username", "anna").putExtra("title", "anna")
                .putExtra("url", "https://www.outfits.example/json/search/username:anna");
        DisplayUser user = Robolectric.buildActivity(DisplayUser.class, own).setup().get();
        user.findViewById(R.id.profile_image).performClick();
        Intent open = shadowOf(user).getNextStartedActivity();
        AddNewPhoto add = Robolectric.buildActivity(AddNewPhoto.class, open).setup().get();
        // A profile photo takes no title, so the title field is hidden.
        assertEquals(View.GONE, add.findViewById(R.id.photo_title).getVisibility());
        add.pickPhoto(null);
        pick(add);
        add.uploadPhoto(null);
        assertEquals("Successfully added", text(upload(shadowOf(add).getNextStartedService())));
        // The backend's photo path for anna must return exactly the bytes that were picked.
        URL photo = new URL("https://www.outfits.example/photo/anna/_t");
        assertArrayEquals(PNG, photo.openStream().readAllBytes());
    }
}
