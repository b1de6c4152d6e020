package com.ixtalio.firstapp;

import org.robolectric.RuntimeEnvironment;

/**
 * Stores a seeded user's login as a sign-in does; the stand-in knows the cookie session=seed-NAME.
 */
final class Users {

    static Session signIn(String username, String uid) {
        Session session = new Session(RuntimeEnvironment.getApplication());
        session.editor.putBoolean("IsLoggedIn", true)
                .putString(Session.KEY_USERNAME, username)
                .putString(Session.KEY_USERID, uid)
                .putString(Session.KEY_COOKIE, "session=seed-" + username)
                .commit();
        return session;
    }

    private Users() {
    }
}
