/*
 * Reacts to connectivity-change broadcasts: it first tells ActProxyService about the change, then
 * stops, restarts or time-limits the VPN according to the active network and the VPN's current
 * state. In sponsored mode, a connected VPN is dropped once a configured number of seconds has
 * passed since the last recorded ad view, and a throttled notification is posted. Preferences are
 * loaded on the first broadcast and kept in a field for later calls on the same receiver object.
 */
package openvpn.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActProxyService;
import com.weltadex.dash.actclient.AppConfig;

public class VPNBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "FVPNBroadcastReceiver";

    private static final String LAST_NOTIFIED_MSG = "last_notified_msg";
    /**
     * Used when the remote local_notif_interval is 0 or absent, since getLong is given 0 as its
     * default.
     */
    private static final int DEFAULT_NOTIFICATION_INTERVAL = 60 * 60 * 1000; // in milliseconds, which is 1 hour.

    private SharedPreferences adManagerSharedPref = null;

    /**
     * Elapsed time is the current time in whole seconds minus ts_last_ad_view, so the stored value
     * and the interval are both in seconds. For example, interval 3600 and stored value 1000
     * disconnect once the clock passes second 4600. A stored value of 0 or an interval of 0 skips
     * the check, and any exception, such as a missing MainActivity instance, is only logged.
     */
    private void disconnectVpnIfRequired(Context context) {
        // disconnect once more time than the configured periodic time out interval
        // has passed since the last ad view.
        try {
            long tsLastAdViewed = adManagerSharedPref.getLong("ts_last_ad_view", 0);

            int vpnTimeOutInterval = AppConfig.getInt("vpn_periodic_timeout_interval", 0);
            if (tsLastAdViewed > 0 && vpnTimeOutInterval > 0 && ((System.currentTimeMillis() / 1000) - tsLastAdViewed) > vpnTimeOutInterval) {
                Log.i(TAG, "Periodic time out reached, taking action.");
                // disconnect vpn
                MainActivity.getInstance().stopVPN();
                showNotification(context, "FreeVPN",
                                 context.getString(R.string.fallback_disconnect_msg));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error @ disconnectVpnIfRequired: " + e.toString());
        }
    }

    /**
     * Posts the notification unless it repeats the last message within the interval; a different
     * message is always posted. Example: the same text was sent 20 minutes ago and no interval is
     * configured, so 1200000 ms is below 3600000 ms and nothing is shown.
     */
    private void showNotification(Context context, String title, String msg) {

        // check if we can notify or not
        String lastNotifiedMsg = adManagerSharedPref.getString(LAST_NOTIFIED_MSG, null);
        // equalsIgnoreCase means a message that differs only in case still counts as a repeat.
        if (lastNotifiedMsg != null && lastNotifiedMsg.equalsIgnoreCase(msg)) {
            // we need to first check if we can send already, which is configurable by remote parameter.
            long lastNotificationTime = adManagerSharedPref.getLong("last_local_notif_timestamp", 0);
            long localNotifIntervalConfig = AppConfig.getLong("local_notif_interval", 0);
            long notificationInterval = localNotifIntervalConfig == 0 ? DEFAULT_NOTIFICATION_INTERVAL : localNotifIntervalConfig;
            // if the interval hasn't passed yet don't notify, else, notify.
            if (lastNotificationTime > 0 && (System.currentTimeMillis() - lastNotificationTime) < notificationInterval) {
                Log.d(TAG, "Notification is not due yet, will not notify.");
                return;
            }
        }

        PendingIntent contentIntent = PendingIntent
                                      .getActivity(context, 0,
                                                   new Intent(context, MainActivity.class),
                                                   PendingIntent.FLAG_MUTABLE);

        Notification.Builder builder = new Notification.Builder(context)
        .setSmallIcon(R.drawable.fv_notification_icon)
        .setContentTitle(title)
        .setContentText(msg)
        .setContentIntent(contentIntent)
        .setDefaults(Notification.DEFAULT_SOUND)
        .setAutoCancel(true);
        // Android 8+ drops a notification without a channel: the app's channel, as NotificationHelper uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("notification_channel");
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(msg);
            builder.setStyle(bigTextStyle);
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // If older than JB, build() doesn't exist
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The fixed id means each new post replaces the earlier notification instead of
            // stacking.
            notificationManager.notify(123456, builder.build());
        }
        else {
            notificationManager.notify(123456, builder.getNotification());
        }

        // Time and text are saved only after posting, so a suppressed notification does not
        // restart the interval.
        adManagerSharedPref.edit()
                .putLong("last_local_notif_timestamp", System.currentTimeMillis())
                .apply();
        adManagerSharedPref.edit().putString(LAST_NOTIFIED_MSG, msg).apply();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Loaded here because the receiver gets a Context only through onReceive.
        if (adManagerSharedPref == null) {
            adManagerSharedPref = context.getSharedPreferences("admanager",
                                  Context.MODE_PRIVATE);
        }

        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.i(TAG, "Connectivity changed");
            // The act client refreshes its reachability from ActProxyService's "network" extra.
            context.startService(new Intent(context, ActProxyService.class).putExtra("network", ActAPI.CONNECTIVITY_CHANGE));

            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    Log.e(TAG, "Active Network info:" + activeNetwork);

                    // A network that exists but is not connected stops a running VPN.
                    if (!activeNetwork.isConnected()) {
                        if (ActAPI.isVpnConnected()) {
                            ActAPI.stopVPN();
                        }
                    }
                    else {
                        if (ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
                            disconnectVpnIfRequired(context);
                        }
                        else if (MainActivity.getInstance().shouldBeConnected() &&
                                 !ActAPI.isVpnConnected()) {
                            // Reconnects when the saved intended state says the VPN should be up
                            // but it is down.
                            MainActivity.getInstance().startVPN();
                        }
                    }
                }
                else {
                    Log.e(TAG, "No active network connectivity exist.");
                    // With no network at all, only the sponsored timeout is checked; outside
                    // sponsored mode the VPN state is left as it is.
                    if (ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
                        disconnectVpnIfRequired(context);
                    }
                }

            }
            catch (Exception e) {
                Log.e(TAG, "Exception while trying to find network state:" + e.getMessage());
            }
        }

    }
}
