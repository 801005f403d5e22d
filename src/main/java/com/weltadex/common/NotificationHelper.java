/*
 * Posts a high-priority local notification that opens an activity chosen by product code. Two
 * static maps keyed by the same codes give the activity class to launch and a default title. A
 * null or unmapped code falls back to the app's launch intent, and the title stays null unless the
 * caller passes one. A non-positive icon falls back to a drawable looked up by name, and a
 * non-positive id falls back to a fixed id.
 */
package com.weltadex.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";
    /**
     * Used for any notificationId of 0 or below, so those notifications replace one another.
     */
    private static final int DEF_MESSAGE_NOTIFICATION_ID = 42;
    /**
     * Values are fully qualified class names resolved with Class.forName in notify, so a mapped
     * class must exist in the running app for its code to open it.
     */
    public static final Map<String, String> activityClassMap = new HashMap<>();
    public static final Map<String, String> tittleMap;

    static {
        activityClassMap.put("ADV", "com.weltadex.dashvpn.DashVPNActivity");
        activityClassMap.put("ADN", "com.weltadex.dashnet.DashNetMainActivity");
        activityClassMap.put("ADE", "com.weltadex.corp.dashnet.DashNetMainActivity");
        activityClassMap.put("AFV", "uniconvpn.vpn.MainActivity");
        activityClassMap.put("AFK", "uniconvpn.vpn.MainActivity");
        activityClassMap.put("AFF", "uniconvpn.vpn.MainActivity");
        activityClassMap.put("AFU", "uniconvpn.vpn.MainActivity");
        activityClassMap.put("AUV", "uniconvpn.vpn.MainActivity");
        activityClassMap.put("AVV", "openvpn.vpn.MainActivity");

        tittleMap = new HashMap<>();
        tittleMap.put("ADV", "Dash VPN");
        tittleMap.put("ADN", "Dash Net");
        tittleMap.put("ADE", "Dash Net Enterprise");
        tittleMap.put("AFV", "Free VPN");
        tittleMap.put("AFF", "Free VPN France");
        tittleMap.put("AFU", "Free VPN US");
        tittleMap.put("AFK", "Free VPN UK");
        tittleMap.put("AUV", "Swiss VPN");
        tittleMap.put("AVV", "VPN");
    }


    public static void notify(Context ctx, String productCode, String msg, String title, int iconResId, int notificationId) throws ClassNotFoundException {
        // A null context or message logs the request and posts nothing; a null title or product
        // code is allowed.
        if (ctx == null || msg == null) {
            Log.e(TAG, "Invalid notification request, cannot notify. (context:" + ctx + ", productCode:" + productCode + ", msg:" + msg);
            return;
        }

        Intent i;
        try {
            // containsKey is checked first, so a null or unknown code never reaches Class.forName.
            if (productCode == null || !activityClassMap.containsKey(productCode)) {
                i = ctx.getApplicationContext().getPackageManager()
                        .getLaunchIntentForPackage(ctx.getApplicationContext().getPackageName());
            } else {
                // If the mapped class is not present, Class.forName throws inside the try, and the
                // catch logs and returns without notifying.
                i = new Intent(ctx, Class.forName(activityClassMap.get(productCode)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to create notification launching intent, bailing out");
            return;
        }

        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        if (i == null) {
            Log.e(TAG, "Failed to create notification launching intent, bailing out");
            return;
        }

        // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target activity,
        // clearing any activities above it, instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification for the same target
        // share one PendingIntent, which is updated in place.
        PendingIntent intent =
                PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (title == null) {
            // For an unmapped or null code, the lookup returns null and the notification has no
            // title.
            title = tittleMap.get(productCode);
        }

        if (iconResId <= 0) {
            //app notification icon resource not found, use default
            iconResId = ctx.getResources().getIdentifier("fv_notification_icon", "drawable", ctx.getPackageName());
        }

        Log.d(TAG, "building notification");

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx).setSmallIcon(iconResId)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .setChannelId("notification_channel")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        NotificationManagerCompat nMgr = NotificationManagerCompat.from(ctx);
        // For example, an id of 0 or -1 becomes 42, while 123456 is used as given.
        int notifId = (notificationId > 0) ? notificationId : DEF_MESSAGE_NOTIFICATION_ID;
        Log.d(TAG, "sending notification");
        nMgr.notify(notifId, builder.build());
    }
}
