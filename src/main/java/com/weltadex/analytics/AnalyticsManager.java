package com.weltadex.analytics;

import android.content.Context;

/**
 * One analytics service behind ActAnalytics, chosen by the "analytics_delegate" setting.
 */
public interface AnalyticsManager {
    void initialize(Context context, String deviceId);

    void sendEvent(String event);

    void sendEvent(String category, String action, String label);
}
