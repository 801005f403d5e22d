/*
 * Robolectric tests of the usage check that an alarm runs while the VPN is connected. Each check
 * sets the app's received byte count, fires the next alarm and runs the enqueued work; the tests
 * then read the notification shown and whether the VPN stayed up. The tests cover the session-time
 * limit, a soft limit that only notifies, and a hard limit that disconnects, with both limits
 * counted from a byte checkpoint. They also cover the interval that holds back a repeated message.
 * Each test starts in a fresh process, already connected as a free user.
 */
package com.weltadex.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.widget.TextView;

import com.weltadex.common.ads.AdViewManager;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

import openvpn.vpn.MainActivity;
import openvpn.vpn.R;
import openvpn.vpn.host.Host;
import openvpn.vpn.host.HostTrafficStats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageCheckServiceTest {
    /**
     * 50 * 1024 * 1000 = 51,200,000 bytes; HARD is four times that, 204,800,000.
     */
    private static final long SOFT = 50 * 1024 * 1000;
    private static final long HARD = 200 * 1024 * 1000;
    private static final String SOFT_MSG = UsageCheckAlarmReceiver.DEF_SOFT_LIMIT_MSG;
    private static final String HARD_MSG = UsageCheckAlarmReceiver.DEF_HARD_LIMIT_MSG;

    private MainActivity main;

    @Before
    public void startConnected() throws Exception {
        Host.newProcess();
        main = Host.<MainActivity>launch().get();
        // A free user with rewarded ads off connects when an interstitial has been watched.
        AppConfig.loadAppConfig().put("enable_rewarded_ads", 0);
        ShadowVpnService.setPrepareResult(null);
        connect();
    }

    private void connect() throws Exception {
        main.findViewById(R.id.connect_btn).performClick();
        // Waits out the interstitial shown before connecting, then runs the started VPN service so
        // the connection completes.
        Host.idleFor(5200);
        Host.runStartedServices();
        assertTrue(ActAPI.isVpnConnected());
    }

    /** The alarm fires with the app having received rxBytes in all. */
    private static void check(long rxBytes) throws Exception {
        HostTrafficStats.setUidRxBytes(Process.myUid(), rxBytes);
        // The test fails when no alarm is pending, so each check needs a connection that has
        // scheduled one.
        assertTrue(Host.fireNextAlarm());
        Host.runEnqueuedWork();
    }

    /** The text of the notification shown since the last call, or null; the user swipes it away. */
    private String notified() {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Cancelling clears the shadow list, so the next call sees only notices posted after this
        // one.
        manager.cancelAll();
        return shown.isEmpty() ? null : shown.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void alarmWhileConnectedStopsTheVpnPastTheSessionTime() throws Exception {
        main.findViewById(R.id.connect_btn).performClick();
        // The click while connected leaves no alarm pending; connect() then brings the VPN and its
        // alarm back.
        assertFalse(Host.fireNextAlarm());
        connect();
        // The session began vpn_min_session_seconds (60) + 1 s ago.
        main.getSharedPreferences("admanager", Context.MODE_PRIVATE).edit()
                .putLong("vpn_connect_start_time", System.currentTimeMillis() / 1000 - 61).commit();
        check(0);

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("VPN", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your Ad-Free time has been consumed. VPN has been disconnected.",
                notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel must exist in the manager, since a notification posted to a missing channel
        // isn't shown on Android 8 and later.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertFalse(ActAPI.isVpnConnected());

        // The network coming back doesn't connect it again.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idleFor(1000);
        Host.runStartedServices();
        assertFalse(ActAPI.isVpnConnected());
        assertEquals("Disconnected", ((TextView) main.findViewById(R.id.vpn_state)).getText().toString());
    }

    @Test
    public void softLimitNotifiesAndHardLimitDisconnectsCountingFromTheCheckpoint() throws Exception {
        // An ad was viewed with 300 MB received.
        AdViewManager.resetLastAdViewBytes(main, 300_000_000);
        // Worked example: with the checkpoint at 300,000,000, a count of 351,199,999 is one byte
        // short of the soft limit, and 351,200,000 reaches it.
        check(300_000_000 + SOFT - 1);
        assertNull(notified());
        check(300_000_000 + SOFT);
        assertEquals(SOFT_MSG, notified());
        assertTrue(ActAPI.isVpnConnected());

        // The phone restarted: its counter began again, and so does the count.
        check(1000);
        assertNull(notified());
        check(1000 + HARD - 1);
        assertTrue(ActAPI.isVpnConnected());
        check(1000 + HARD);
        assertEquals(HARD_MSG, notified());
        assertFalse(ActAPI.isVpnConnected());
        // The hard limit clears shouldBeConnected too, not only the live connection.
        assertFalse(main.shouldBeConnected());
    }

    @Test
    public void sameMessageWaitsForTheNotificationInterval() throws Exception {
        check(SOFT);
        assertEquals(SOFT_MSG, notified());
        // The same soft message inside the interval is held back; the hard message differs, so it
        // shows at once.
        check(SOFT);
        assertNull(notified());
        check(HARD);
        assertEquals(HARD_MSG, notified());

        // Held back, the notice still disconnects (the count starts at the reconnect's ad).
        connect();
        check(2 * HARD);
        assertNull(notified());
        assertFalse(ActAPI.isVpnConnected());

        // With local_notif_interval at 1, the 2 ms sleep is enough for the repeated hard message
        // to show again.
        AppConfig.loadAppConfig().put("local_notif_interval", 1);
        Thread.sleep(2);
        connect();
        check(3 * HARD);
        assertEquals(HARD_MSG, notified());
    }
}
