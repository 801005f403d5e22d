/*
 * Sends analytics events to Firebase Analytics, with the device id set as the user id; initialize
 * must run first, since both send methods use the instance it creates.
 */
package com.weltadex.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseManager implements AnalyticsManager {
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void initialize(Context context, String deviceId) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserId(deviceId);
    }

    @Override
    public void sendEvent(String event) {
        firebaseAnalytics.logEvent(event, null);
    }

    @Override
    public void sendEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        firebaseAnalytics.logEvent(category, params);
    }
}
