/*
 * Routes analytics events to a single manager chosen when init runs, based on a config value, and
 * limits client-side events with a daily count kept in shared preferences. init must run first
 * because it sets the static manager, context, preferences and limit that the reporting methods
 * use. reportActEvent drops events while the manager or the context is still null. The stored
 * count restarts at zero when the stored yyyy-MM-dd date is not today's date.
 */
package com.weltadex.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActAnalytics {

    public static final String ANALYTICS_SETTINGS = "analytics_settings";
    public static final String LAST_ACTCLIENT_ANALYTICS_DATE = "last_actclient_analytics_date";
    public static final String CURRENT_ACTCLIENT_ANALYTICS_COUNT = "current_actclient_analytics_count";

    private static final String TAG = "ActAnalytics";
    private static AnalyticsManager analyticsManager;
    private static Context ctx;
    private static int dailyActclientAnalyticsLimit;
    private static SharedPreferences sharedPreferences;

    /**
     * Returns the stored count only when the stored date is today. Otherwise it saves today's date
     * and returns 0, so a stored count of 300 with an earlier date yields 0. The count itself is
     * not written here; reportActEvent stores the incremented value.
     */
    private static int getCurrentActclientAnalyticsCount() {
        int count = sharedPreferences.getInt(CURRENT_ACTCLIENT_ANALYTICS_COUNT, 0);
        // SimpleDateFormat uses the device's default time zone, so the day boundary is local
        // midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = sdf.format(new Date());
        String lastAnltDate = sharedPreferences.getString(LAST_ACTCLIENT_ANALYTICS_DATE, null);
        if (lastAnltDate == null || !currentDate.equals(lastAnltDate)) {
            sharedPreferences.edit().putString(LAST_ACTCLIENT_ANALYTICS_DATE, currentDate).apply();
            count = 0;
        }
        return count;
    }

    public static void init(Context context, String deviceId) {
        try {
            // When the config has no value, the delegate falls back to "firebase_analytics". A
            // value that matches no branch leaves analyticsManager as it was.
            String analyticsDelegate = AppConfig.getString("analytics_delegate", "firebase_analytics");
            if (analyticsDelegate.equalsIgnoreCase("flurry")) {
                // no manager available for this delegate
            } else if (analyticsDelegate.equalsIgnoreCase("google_analytics")) {
                analyticsManager = new GAManager();
            } else if (analyticsDelegate.equalsIgnoreCase("kochava")) {
                // no manager available for this delegate
            } else if (analyticsDelegate.equalsIgnoreCase("firebase_analytics")) {
                analyticsManager = new FirebaseManager();
            }

            // The context and preferences are assigned only after initialize returns. If anything
            // above throws, the catch logs it, ctx stays null and reportActEvent keeps dropping
            // events.
            analyticsManager.initialize(context, deviceId);
            ActAnalytics.ctx = context;
            sharedPreferences = context.getSharedPreferences(ANALYTICS_SETTINGS, Context.MODE_PRIVATE);
            // daily cap on the number of client analytics events sent
            dailyActclientAnalyticsLimit = AppConfig.getInt("max_daily_client_analytics", 300);

            // A missing key reads as 0, so client analytics is enabled unless the config sets the
            // disable flag to a non-zero value.
            if (AppConfig.getInt("disable_actclient_analytics", 0) == 0)
                ActAPI.actClientEnableAnalytics();
        } catch (Exception e) {
            Log.e(TAG, "Exception during init" + e.getMessage());
        }
    }

    public static void reportActEvent(String event, String from) {
        try {
            if (analyticsManager != null && ctx != null && event != null) {
                int count = getCurrentActclientAnalyticsCount();
                // Counts 0 through limit - 1 pass, so the default 300 lets up to 300 events
                // through per day.
                if (count >= dailyActclientAnalyticsLimit)
                    return;
                // The count is incremented and saved before sending. reportEvent swallows
                // exceptions, so an event whose send fails still uses one of the day's slots.
                count++;

                sharedPreferences.edit().putInt(CURRENT_ACTCLIENT_ANALYTICS_COUNT, count).apply();
                reportEvent(event);
            } else {
                Log.e(TAG, "obj or ctx or event_name is NULL");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends with no daily cap. Any exception is swallowed, including the one thrown when no
     * manager was ever set.
     */
    public static void reportEvent(String event) {
        try {
            analyticsManager.sendEvent(event);
        } catch (Exception e) {
        }
    }

    /**
     * Three-part variant of reportEvent, also without the daily cap, and it swallows exceptions in
     * the same way.
     */
    public static void reportEvent(String category, String action, String label) {
        try {
            analyticsManager.sendEvent(category, action, label);
        } catch (Exception e) {
        }
    }
}
