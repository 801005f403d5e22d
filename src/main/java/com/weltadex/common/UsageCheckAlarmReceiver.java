/*
 * Turns an alarm broadcast into a queued usage-check job. It copies the app name, both limit
 * messages and the icon id into an intent for UsageCheckService, filling missing strings with
 * defaults, and passes it to enqueueWork so the check runs outside onReceive.
 */
package com.weltadex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class UsageCheckAlarmReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 987654;
    final public static String DEF_HARD_LIMIT_MSG = "Saving Battery, open the app to reconnect VPN.";
    final public static String DEF_SOFT_LIMIT_MSG = "Uninterrupted VPN time is expiring soon. Please open the app to keep VPN connected.";

    /**
     * Uses the label resource when there is one. A labelRes of 0 means the label was given as a
     * literal, so it is read from nonLocalizedLabel instead.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("UsageCheckAlarmReceiver", "Received event, context:" + context + ", intent:" + intent + ", action:" + intent.getAction());
        Intent serviceIntent = new Intent(context, UsageCheckService.class);

        String appName = intent.getStringExtra("appName");
        if (appName == null) {
            appName = getApplicationName(context);
        }
        String hardLimitMsg = intent.getStringExtra("hardLimitMsg");
        if (hardLimitMsg == null) {
            hardLimitMsg = DEF_HARD_LIMIT_MSG;
        }
        String softLimitMsg = intent.getStringExtra("softLimitMsg");
        if (softLimitMsg == null) {
            softLimitMsg = DEF_SOFT_LIMIT_MSG;
        }

        // 0 means no icon was supplied; NotificationHelper then falls back to its default
        // drawable.
        int appIconResId = intent.getIntExtra("appIconResId", 0);

        serviceIntent.putExtra("appName", appName);
        serviceIntent.putExtra("hardLimitMsg", hardLimitMsg);
        serviceIntent.putExtra("softLimitMsg", softLimitMsg);
        serviceIntent.putExtra("appIconResId", appIconResId);

        UsageCheckService.enqueueWork(context, serviceIntent);
    }
}
