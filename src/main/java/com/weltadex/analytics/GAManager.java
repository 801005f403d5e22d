/*
 * Sends analytics events through a Google Analytics tracker, using the "ga_tracking_id" setting
 * (empty when missing) as tracking id and the device id as user id; initialize must run before
 * either send.
 */
package com.weltadex.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.weltadex.dash.actclient.AppConfig;

public class GAManager implements AnalyticsManager {
    private Tracker tracker;

    @Override
    public void initialize(Context context, String deviceId) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(AppConfig.getString("ga_tracking_id", ""));
        tracker.set("&uid", deviceId);
    }

    @Override
    public void sendEvent(String event) {
        sendEvent("Event", event, event);
    }

    @Override
    public void sendEvent(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
