/*
 * Stand-in for the Firebase Analytics SDK: each valid event is written to logcat under the tag
 * "FA" (no network). Event names must be 1-40 letters, digits or underscores, start with a
 * letter and not use a reserved prefix; other names are rejected with an error log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static final int MAX_EVENT_NAME_LENGTH = 40;
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        Log.i(TAG, "Setting user ID: " + id);
    }

    public void logEvent(String name, Bundle params) {
        if (!isValidEventName(name)) {
            Log.e(TAG, "Invalid event name. Event will not be logged: name=" + name);
            return;
        }
        Log.i(TAG, "Logging event: name=" + name + ", params=" + params);
    }

    private static boolean isValidEventName(String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_EVENT_NAME_LENGTH) {
            return false;
        }
        if (!Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(c == '_' || (c < 128 && Character.isLetterOrDigit(c)))) {
                return false;
            }
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}
