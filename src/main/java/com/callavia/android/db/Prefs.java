/*
 * Static getters and setters over one SharedPreferences file named prefs, which init must open
 * first; before init every call fails on the null preferences field. Each save uses apply, so the
 * value can be read back at once while the write to disk happens in the background.
 */
package com.callavia.android.db;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's saved settings, in SharedPreferences. init is called once at the app's start.
 */
public class Prefs {
    /**
     * A prefix, with the topic id appended: topic "breaking" is kept under
     * unsubscribe_topic_time_breaking, so each topic has its own key.
     */
    private static final String UNSUBSCRIBE_TOPIC_TIME = "unsubscribe_topic_time_";
    private static final String FIREBASE_TOKEN = "firebase_token";
    private static final String FOR_YOU_SECTIONS = "for_you_sections";
    private static final String AUTH_TOKEN = "auth_token";

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** When the topic was first seen subscribed but not configured; 0 where no countdown runs. */
    public static void saveUnsubscribeTopicTime(String topicId, long time) {
        preferences.edit().putLong(UNSUBSCRIBE_TOPIC_TIME + topicId, time).apply();
    }

    public static long getUnsubscribeTopicTime(String topicId) {
        // A topic never saved reads as 0, the same as a countdown that was cleared.
        return preferences.getLong(UNSUBSCRIBE_TOPIC_TIME + topicId, 0L);
    }

    public static void saveFirebaseToken(String token) {
        preferences.edit().putString(FIREBASE_TOKEN, token).apply();
    }

    public static String getFirebaseToken() {
        return preferences.getString(FIREBASE_TOKEN, null);
    }

    /** The sections are kept in the order given, as a JSON array. */
    public static void saveForYouSections(List<String> sections) {
        // new JSONArray(list) keeps the order, so the list "sports", "lifestyle" is stored as
        // ["sports","lifestyle"].
        preferences.edit().putString(FOR_YOU_SECTIONS, new JSONArray(sections).toString()).apply();
    }

    public static List<String> getForYouSections() {
        List<String> sections = new ArrayList<>();
        try {
            // With nothing saved the default "[]" gives an empty list; saved text that is not a
            // JSON array is logged and also gives an empty list.
            JSONArray saved = new JSONArray(preferences.getString(FOR_YOU_SECTIONS, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                sections.add(saved.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sections;
    }

    public static void saveAuthToken(String authToken) {
        preferences.edit().putString(AUTH_TOKEN, authToken).apply();
    }

    public static String getAuthToken() {
        // null while signed out, which UserProfile.isLoggedIn reads as not signed in.
        return preferences.getString(AUTH_TOKEN, null);
    }
}
