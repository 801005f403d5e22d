/*
 * Enforces free-tier limits on a connected VPN each time a job arrives. onHandleWork opens the
 * "admanager" preferences used by both checks, then runs a session-time check followed by a
 * data-usage check. Both checks return for non-free licenses or a disconnected VPN, and skip their
 * limits while rewarded ads are enabled and reward minutes remain. Exceeding the session time or
 * the hard byte limit posts a notification, clears "vpnShouldBeConnected" and stops the VPN, while
 * crossing only the soft limit posts a notification. showNotification holds back a repeat of the
 * same message until an interval has passed.
 */
package com.weltadex.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.ads.IAppHelper;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

public class UsageCheckService extends JobIntentService {
    private final static String TAG = "UsageCheckService";

    private static final String APP_SETTINGS = "settings";

    private static final int JOB_ID = 1;
    private static final String LAST_NOTIFIED_MSG = "last_notified_msg";
    /**
     * 3,600,000 ms, one hour, compared against millisecond timestamps in showNotification.
     */
    private static final int DEFAULT_NOTIFICATION_INTERVAL = 60 * 60 * 1000;
    /**
     * 200 * 1024 * 1000 = 204,800,000 bytes, used when the config hard_limit is 0 or absent.
     */
    private static final int DEFAULT_HARD_LIMIT_BYTES = 200 * 1024 * 1000;
    /**
     * 50 * 1024 * 1000 = 51,200,000 bytes, used when the config soft_limit is 0 or absent.
     */
    private static final int DEFAULT_SOFT_LIMIT_BYTES = 50 * 1024 * 1000;

    /**
     * Set in onHandleWork before either check runs; checkUsageFromInterface and showNotification
     * read it without a null check.
     */
    private SharedPreferences adManagerSharedPref = null;

    public static void enqueueWork(Context context, Intent work) {
        // Every enqueue for this service must use the same job id.
        enqueueWork(context, UsageCheckService.class, JOB_ID, work);
    }

    private boolean isFreeUser(int licenseState) {
        return UtilMethods.isFreeUser(licenseState);
    }

    private void checkAdFreeVPNTimeConsumed(String appName, String softLimitMsg, int appIconResId) {
        if (!isFreeUser(ActAPI.getLicenseState())) {
            return;
        }

        if (!ActAPI.isVpnConnected()) {
            return;
        }

        try {
            int adsEnabled = AppConfig.getInt("enable_rewarded_ads", 0);
            RewardManager rewardManager = RewardManager.getInstance(getApplicationContext());

            int rewardedMinutes = rewardManager.getRewardedMinutesRemaining();

            // For example, with ads enabled and 5 reward minutes left, the time limit is skipped;
            // with ads disabled, it applies no matter how many minutes remain.
            if (adsEnabled == 0 || rewardedMinutes <= 0) {

                long connectStart;
                IAppHelper helper = AdNetworkManager.getAppHelper();
                if (helper != null) {
                    // The start time comes from the app helper when one is registered, otherwise
                    // from the "settings" preferences, and is 0 when never stored.
                    connectStart = helper.getAppPreference("vpn_connect_start_time", 0L);
                } else {
                    connectStart = getApplicationContext().getSharedPreferences(APP_SETTINGS, MODE_PRIVATE).getLong("vpn_connect_start_time", 0L);
                }
                // Current time in seconds, to match the stored start time and the config value
                // that are both compared in seconds.
                long nowTime = System.currentTimeMillis() / 1000;

                long vpnMinSessionSecons = AppConfig.getLong("vpn_min_session_seconds", 60);
                Log.d(TAG, "vpnMinSessionSecons: " + vpnMinSessionSecons + ", connectStart: " + connectStart + ", nowTime: " + nowTime);
                // For example, with a limit of 60, a start of 1000 and a now of 1061, the gap of
                // 61 is greater than 60 and triggers the disconnect. A config value of 0 turns the
                // check off.
                if (vpnMinSessionSecons != 0 && (nowTime - connectStart > vpnMinSessionSecons)) {
                    Log.d(TAG, "VPN Timeout Reached, taking action.");
                    try {
                        // A notification failure is caught here, so the disconnect below still
                        // happens.
                        showNotification(appName, softLimitMsg, appIconResId);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to show notification: " + e.toString());
                    }

                    Log.d(TAG, "Disconnecting...");
                    if (helper != null) {
                        // The flag is written to the same store the start time was read from,
                        // before the VPN is stopped.
                        helper.saveAppPreference("vpnShouldBeConnected", false);
                    } else {
                        SharedPreferences sp = getApplicationContext().getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
                        sp.edit().putBoolean("vpnShouldBeConnected", false).apply();
                    }

                    ActAPI.stopVPN();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to check usage from interface: " + e.toString());
        }
    }

    private void checkUsageFromInterface(String appName, String hardLimitMsg, String softLimitMsg, int appIconResId) {
        if (!isFreeUser(ActAPI.getLicenseState())) {
            return;
        }

        if (!ActAPI.isVpnConnected()) {
            return;
        }

        try {
            int adsEnabled = AppConfig.getInt("enable_rewarded_ads", 0);
            RewardManager rewardManager = RewardManager.getInstance(getApplicationContext());

            int rewardedMinutes = rewardManager.getRewardedMinutesRemaining();

            if (adsEnabled == 0 || rewardedMinutes <= 0) {

                // The checkpoint is the byte count AdViewManager last recorded. Usage is measured
                // from it, not from the start of the connection.
                long lastCheckpointBytes = adManagerSharedPref.getLong("last_ad_view_bytes", 0);
                long curUsage = AdViewManager.getUsageBytes();
                // A counter at or below the checkpoint is treated as reset. The checkpoint moves
                // to the current value and no limit is checked in this run.
                if (curUsage <= lastCheckpointBytes) {
                    // looks like current usage is less than last checkpoint.
                    Log.d(TAG, "Looks like interface stats are reset, curUsage:" + curUsage + ", adViewedUsage:" + lastCheckpointBytes);
                    AdViewManager.resetLastAdViewBytes(getApplicationContext(), curUsage);
                    return;
                }

                // For example, a usage of 300,000,000 with a checkpoint of 90,000,000 gives
                // 210,000,000 bytes. That meets the default hard limit of 204,800,000 and
                // disconnects.
                long currentBytes = curUsage - lastCheckpointBytes;
                Log.d(TAG, curUsage + "," + lastCheckpointBytes + "," + currentBytes);

                long hardLimit = AppConfig.getLong("hard_limit", 0);
                if (0 == hardLimit) {
                    hardLimit = DEFAULT_HARD_LIMIT_BYTES;
                }

                // The hard limit is checked first, so usage past both limits gets only the
                // hard-limit message and the disconnect.
                if (currentBytes >= hardLimit) {
                    Log.d(TAG, "Hard Limit Reached, taking action.");
                    try {
                        showNotification(appName, hardLimitMsg, appIconResId);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to show notification: " + e.toString());
                    }

                    Log.d(TAG, "Disconnecting...");
                    IAppHelper helper = AdNetworkManager.getAppHelper();
                    if (helper != null) {
                        helper.saveAppPreference("vpnShouldBeConnected", false);
                    } else {
                        SharedPreferences sp = getApplicationContext().getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
                        sp.edit().putBoolean("vpnShouldBeConnected", false).apply();
                    }

                    ActAPI.stopVPN();
                } else {
                    long softLimit = AppConfig.getLong("soft_limit", 0);
                    if (0 == softLimit) {
                        softLimit = DEFAULT_SOFT_LIMIT_BYTES;
                    }

                    if (currentBytes >= softLimit) {
                        Log.d(TAG, "Soft Limit Reached, taking action.");
                        // This call is not wrapped in its own try, so a failure here reaches the
                        // outer catch and is logged.
                        showNotification(appName, softLimitMsg, appIconResId);
                    } else {
                        Log.d(TAG, "No limit reached. lastCheckpointBytes:" + lastCheckpointBytes + ", currentBytes:" + curUsage);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to check usage from interface: " + e.toString());
        }
    }

    private void showNotification(String appName, String message, int appIconResId) {
        Log.d(TAG, "Entered show notification");
        // Only a repeat of the previous message is throttled; a different message is posted at
        // once.
        final String lastNotifiedMsg = adManagerSharedPref.getString(LAST_NOTIFIED_MSG, null);
        if (lastNotifiedMsg != null && lastNotifiedMsg.equalsIgnoreCase(message)) {
            long lastNotifTimestamp = adManagerSharedPref.getLong("last_local_notif_timestamp", 0L);
            long interval = AppConfig.getLong("local_notif_interval", 0);

            if (0 == interval) {
                interval = DEFAULT_NOTIFICATION_INTERVAL;
            }

            // For example, with the default one-hour interval and the last notification 30 minutes
            // ago, it returns without posting. A stored timestamp of 0 or below means none was
            // recorded, so it posts.
            if (lastNotifTimestamp <= 0 || (System.currentTimeMillis() - lastNotifTimestamp) >= interval) {
                // Do nothing..
            } else {
                Log.d(TAG, "Notification is not due yet, will not notify.");
                return;
            }
        }

        try {
            // A null product code makes NotificationHelper open the app's launch intent. The fixed
            // id means each new usage notification replaces the previous one, and appName becomes
            // the title.
            NotificationHelper.notify(getApplicationContext(), null, message, appName, appIconResId, 123456);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Failed to send local notification");
            e.printStackTrace();
            return;
        }

        // The timestamp and message are stored only after notify returns, so a failed post does
        // not start the throttle interval.
        adManagerSharedPref.edit().putLong("last_local_notif_timestamp", System.currentTimeMillis()).apply();
        adManagerSharedPref.edit().putString(LAST_NOTIFIED_MSG, message).apply();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "Service running");
        if (adManagerSharedPref == null) {
            // Opened once per service instance and reused by later jobs.
            adManagerSharedPref = getApplicationContext().getSharedPreferences("admanager", MODE_PRIVATE);
        }

        String appName = intent.getStringExtra("appName");
        String hardLimitMsg = intent.getStringExtra("hardLimitMsg");
        String softLimitMsg = intent.getStringExtra("softLimitMsg");
        int appIconResId = intent.getIntExtra("appIconResId", 0);

        // The time-check message is fixed here rather than taken from the intent.
        checkAdFreeVPNTimeConsumed(appName, "Your Ad-Free time has been consumed. VPN has been disconnected.", appIconResId);
        checkUsageFromInterface(appName, hardLimitMsg, softLimitMsg, appIconResId);
    }
}
