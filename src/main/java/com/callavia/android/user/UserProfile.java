package com.callavia.android.user;

import com.callavia.android.db.Prefs;

/**
 * The signed-in user: signed in while an auth token is saved. The site's sign-in that yields the
 * token is not part of this code.
 */
public class UserProfile {
    public static boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    public static String getAuthToken() {
        return Prefs.getAuthToken();
    }

    /** Saves the token after sign-in; null signs out. */
    public static void setAuthToken(String authToken) {
        Prefs.saveAuthToken(authToken);
    }
}
