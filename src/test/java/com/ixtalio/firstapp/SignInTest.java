/*
 * Drives the SignIn screen, Session and MainActivity's push registration against BackendServer,
 * which AppTestRunner resets to its seed before each test. Each test fills and clicks real views
 * through submit. It then runs the paused main looper with Wait.until until the responses have
 * landed, and checks the login Session stored and the ids BackendServer recorded. toastShown and
 * nextStarted are static and package-visible, so other tests in the package can use them too.
 */
package com.ixtalio.firstapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.github.johnpersano.supertoasts.SuperToast;

import java.util.ArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.BackendServer;

@RunWith(AppTestRunner.class)
public class SignInTest {

    /**
     * Built on the same application as the activities, so it reads whatever login SignIn or Users
     * stored; JUnit makes a new instance for each test.
     */
    private final Session session = new Session(RuntimeEnvironment.getApplication());

    // A SuperToast left by an earlier test would hold the toast queue.
    @Before
    public void noToasts() {
        SuperToast.cancelAllSuperToasts();
    }

    /**
     * Looks through every view added to the window manager, toasts included. findViewsWithText
     * matches a view whose text contains the resource string, ignoring case.
     */
    static boolean toastShown(int text) {
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<View> found = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            v.findViewsWithText(found, app.getString(text), View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    /**
     * The one-slot array carries the lambda's result out, since a lambda can only capture
     * effectively final locals. Each call takes that intent off the shadow's queue, and Wait.until
     * fails after 15 s if nothing was started.
     */
    static String nextStarted() throws Exception {
        Intent[] i = new Intent[1];
        Wait.until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return i[0].getComponent().getClassName();
    }

    /**
     * Builds a fresh SignIn through its lifecycle. With an email, the first sign_up_button click
     * shows the sign-up fields before the email is typed, and the click at the end submits; with
     * null, sign_in_button submits the login form.
     */
    private SignIn submit(String user, String password, String email) {
        SignIn a = Robolectric.buildActivity(SignIn.class).setup().get();
        if (email != null) {
            a.findViewById(R.id.sign_up_button).performClick();
            ((EditText) a.findViewById(R.id.sign_in_email_address)).setText(email);
        }
        ((EditText) a.findViewById(R.id.sign_in_username)).setText(user);
        ((EditText) a.findViewById(R.id.sign_in_password)).setText(password);
        a.findViewById(email == null ? R.id.sign_in_button : R.id.sign_up_button).performClick();
        return a;
    }

    /**
     * The id GcmUtil stored for the app; these tests treat an empty string as not yet registered.
     */
    private static String pushId() {
        return new GcmUtil().getRegistrationId(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signUpThenSignInStoreLoginAndSendPushId() throws Exception {
        SignIn up = submit("dora", "dora123", "dora@mail.example");
        // The wait covers all three things checked next: the screen finishing, one id recorded for
        // dora, and a non-empty local id.
        Wait.until(() -> up.isFinishing() && BackendServer.registrationIds("dora").size() == 1 && !pushId().isEmpty());
        assertTrue(session.isLoggedIn());
        assertEquals("dora", session.getUserDetails().get(Session.KEY_USERNAME));
        String uid = session.getUserDetails().get(Session.KEY_USERID);
        // Only the local login is cleared, so the second submit signs in to the account just
        // created.
        session.clearLoginSession();

        SignIn in = submit("dora", "dora123", null);
        // Signing in sends the push id again, so dora's list grows from one to two.
        Wait.until(() -> in.isFinishing() && BackendServer.registrationIds("dora").size() == 2);
        // The uid stored by sign-in must match the one sign-up stored, read here straight from the
        // preferences.
        assertEquals(uid, Session.getKeyUserid(session.pref));
        assertEquals(pushId(), BackendServer.registrationIds("dora").get(1));
    }

    @Test
    public void invalidFieldsSendNothingAndSignInTogglesBack() {
        // An empty password and an email without a domain both fail validation, so each field
        // carries an error.
        SignIn a = submit("dora", "", "dora@");
        EditText email = (EditText) a.findViewById(R.id.sign_in_email_address);
        assertNotNull(email.getError());
        assertNotNull(((EditText) a.findViewById(R.id.sign_in_password)).getError());
        // While the sign-up form shows, this click switches back and hides the email field; the
        // progress view stays hidden since nothing was sent.
        a.findViewById(R.id.sign_in_button).performClick();
        assertEquals(View.GONE, email.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progressView).getVisibility());
    }

    @Test
    public void refusedLoginShowsErrorAndStoresNothing() throws Exception {
        // The seeded user anna refuses "wrong"; the wait lets the failed response arrive and raise
        // the error_login toast.
        SignIn a = submit("anna", "wrong", null);
        Wait.until(() -> toastShown(R.string.error_login));
        assertFalse(a.isFinishing());
        assertFalse(session.isLoggedIn());
        assertEquals(View.GONE, a.findViewById(R.id.progressView).getVisibility());
    }

    @Test
    public void checkLoginOpensSignInOnlyWhenSignedOut() throws Exception {
        session.checkLogin();
        assertEquals(SignIn.class.getName(), nextStarted());
        // nextStarted already took the SignIn intent, so null here means this checkLogin started
        // nothing.
        Users.signIn("anna", "101").checkLogin();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void logoutClearsLoginAndOpensSignIn() throws Exception {
        Session s = Users.signIn("anna", "101");
        assertEquals("101", s.getUserDetails().get(Session.KEY_USERID));
        // Clears the stored login, username included, and starts SignIn.
        s.logoutUser();
        assertFalse(s.isLoggedIn());
        assertNull(s.getUserDetails().get(Session.KEY_USERNAME));
        assertEquals(SignIn.class.getName(), nextStarted());
    }

    @Test
    public void mainActivityRegistersPushIdOnlyOnce() throws Exception {
        Users.signIn("anna", "101");
        Robolectric.buildActivity(MainActivity.class).setup();
        // A stored login lets MainActivity register; the wait covers both the backend record and
        // the local id.
        Wait.until(() -> BackendServer.registrationIds("anna").size() == 1 && !pushId().isEmpty());
        String id = pushId();
        assertEquals(id, BackendServer.registrationIds("anna").get(0));

        // An id is already stored now. Waiting for the feed lets this activity's startup requests
        // run before the count is checked.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = (RecyclerView) again.findViewById(R.id.my_recycler_view);
        Wait.until(() -> feed.getAdapter() != null);
        assertEquals(1, BackendServer.registrationIds("anna").size());
        assertEquals(id, pushId());
    }
}
