/*
 * Drives MainActivity's VPN features under Robolectric: connecting through the consent prompt,
 * region and streaming picks with their paywalls, excluding an app from the tunnel, reactions to
 * network changes and the free-session time-out, and the act client's events, alerts and queries.
 * @Before launches MainActivity on a new process into controller and activity, which tests that
 * restart reassign. Helpers read and pick list rows, tap views with raw touch events and switch
 * the active network, idling the main looper after each action.
 */
package openvpn.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltadex.common.ads.RewardManager;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.AppConfig;
import com.weltadex.dash.actclient.ShadowActAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import openvpn.vpn.host.Host;
import openvpn.vpn.host.ShadowVpnBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix a 360x780 dp, xxhdpi screen; the helpers that reach rows by getChildAt only
 * see rows laid out within it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class VpnTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        Host.newProcess();
        controller = Host.launch();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Lists every adapter item via String.valueOf, so rows are compared by their toString text,
     * not by what is drawn.
     */
    private List<String> listed() {
        ListView list = activity.findViewById(R.id.main_list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return items;
    }

    private void pick(String item) {
        ListView list = activity.findViewById(R.id.main_list);
        // getChildAt takes the visible child index, which equals the adapter position only while
        // the list is unscrolled; an item not listed gives -1 and a null view.
        int position = listed().indexOf(item);
        list.performItemClick(list.getChildAt(position), position, position);
        Host.idle();
    }

    private void tap(View view) {
        // A down and an up at (1,1) with one timestamp make a real tap through the view's touch
        // handling, unlike performClick.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle();
    }

    /** A free user with earned time taps Connect, allows the VPN, and is connected. */
    private void connect() throws Exception {
        // One swipe reward gives a free user connection time; answerOk answers the consent prompt
        // the click raises, and the started services then run.
        RewardManager.getInstance(activity).recordSwipeReward(1);
        activity.findViewById(R.id.connect_btn).performClick();
        Host.answerOk(activity);
        Host.runStartedServices();
        Host.idleFor(1000);
    }

    private void network(NetworkInfo.State state) {
        // A null state leaves no active network; otherwise the active network is an available
        // Wi-Fi one in the given state, announced by the connectivity broadcast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(state == null
                ? null : ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
    }

    @Test
    public void connectAndDisconnectKeepTheWantedState() throws Exception {
        // The user refuses the VPN consent: the VPN is not wanted.
        RewardManager.getInstance(activity).recordSwipeReward(1);
        activity.findViewById(R.id.connect_btn).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.shouldBeConnected());

        connect();
        assertEquals("Connected", text(R.id.vpn_state));
        assertEquals("Disconnect", text(R.id.connect_btn));
        assertEquals("VPNService", ShadowVpnBuilder.getEstablishedConfig().session);

        // The process dies with the engine; Android restarts the sticky VPN service with no intent.
        ActAPI.actStop();
        Host.newProcess();
        // A null intent with start id 1 mimics the system restarting a sticky service; no activity
        // is running at this point.
        Robolectric.buildService(VPNService.class).create().get().onStartCommand(null, 0, 1);
        assertTrue(ActAPI.isVpnConnected());

        // The new MainActivity reads the running connection, and its button now disconnects and
        // clears the wanted state.
        activity = Host.<MainActivity>launch().get();
        assertEquals("Connected", text(R.id.vpn_state));
        activity.findViewById(R.id.connect_btn).performClick();
        Host.idle();
        assertFalse(ActAPI.isVpnConnected());
        assertEquals("Disconnected", text(R.id.vpn_state));
        assertFalse(activity.shouldBeConnected());
    }

    @Test
    public void pickAFilteredRegionKeptAcrossStartsAndAPaywalledOne() throws Exception {
        ((EditText) activity.findViewById(R.id.region_filter)).setText("united");
        // The lower-case filter matches both names and narrows the list to those two rows in this
        // order.
        assertEquals(List.of("United States", "United Kingdom"), listed());
        pick("United States");
        assertEquals("Region: United States", text(R.id.region_text));
        assertEquals("accel.us.example.net", ActAPI.getCurAccelerator());

        // A paywalled region opens the paywall naming it and leaves the chosen region unchanged,
        // which also survives the restart below.
        pick("United Kingdom");
        assertEquals("Premium Region", text(R.id.paywall_title));
        assertEquals("United Kingdom is available to premium users.", text(R.id.paywall_description));
        assertEquals("Region: United States", text(R.id.region_text));

        Host.newProcess();
        activity = Host.<MainActivity>launch().get();
        assertEquals("Region: United States", text(R.id.region_text));

        // A premium licence picks it; when the licence lapses to free, the region goes.
        ActLicense.setPendingLicenseState("avv.sub.days_30");
        pick("United Kingdom");
        assertEquals("Region: United Kingdom", text(R.id.region_text));
        // Besides resetting the region to Fastest, the lapse leaves an accelerator that is not
        // paywalled.
        ActLicense.resetLicenseToSpon();
        Host.idle();
        assertEquals("Region: Fastest", text(R.id.region_text));
        assertFalse(ActAPI.isRegionPaywall(ActAPI.getCurAccelerator()));
    }

    @Test
    public void pickAStreamingService() {
        activity.findViewById(R.id.tab_services).performClick();
        assertEquals(List.of("Streaming Off", "Netflix", "Hulu", "BBC iPlayer"), listed());
        // Streaming is premium as shipped.
        pick("Netflix");
        assertEquals("Premium Streaming", text(R.id.paywall_title));
        assertEquals("Streaming: Streaming Off", text(R.id.service_text));
        // With a premium licence pending the same pick goes through, and Streaming Off sets the
        // selected service to Off.
        ActLicense.setPendingLicenseState("avv.sub.days_30");
        pick("Netflix");
        assertEquals("Streaming: Netflix", text(R.id.service_text));
        assertEquals("Netflix", ActAPI.getSelectedService());
        pick("Streaming Off");
        assertEquals("Streaming: Streaming Off", text(R.id.service_text));
        assertEquals("Off", ActAPI.getSelectedService());
    }

    @Test
    public void anUntickedAppBypassesTheTunnel() throws Exception {
        // A fake installed package gives the apps tab a row labelled Maps.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "org.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(activity.getPackageManager()).installPackage(maps);
        activity.findViewById(R.id.tab_apps).performClick();
        Host.idle();
        ListView list = activity.findViewById(R.id.main_list);
        CheckBox box = null;
        // Scans the laid-out rows for the Maps label; if no such row is on screen, box stays null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Maps".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText())) {
                box = list.getChildAt(i).findViewById(R.id.app_check);
            }
        }
        // Each app starts ticked.
        assertTrue(box.isChecked());

        list.performItemClick(list.getChildAt(0), 0, 0); // a row's check box is its control
        // The tap goes through the check box's own touch handling; only the unticked package is
        // then listed as disallowed in the tunnel config.
        tap(box);
        assertFalse(box.isChecked());
        connect();
        assertEquals(List.of("org.example.maps"), ShadowVpnBuilder.getEstablishedConfig().disallowedApplications);
    }

    @Test
    public void networkLossStopsReturnReconnectsAndSponsoredTimeOutDisconnects() throws Exception {
        connect();
        // No network at all: the running act client service gets the change and keeps its licence.
        network(null);
        Host.runStartedServices();
        Host.idleFor(1000);
        assertEquals("License: Spon", text(R.id.license_text));

        // A disconnected network drops the VPN and starts a service whose network extra is
        // ActAPI.CONNECTIVITY_CHANGE.
        network(NetworkInfo.State.DISCONNECTED);
        assertFalse(ActAPI.isVpnConnected());
        assertEquals(ActAPI.CONNECTIVITY_CHANGE,
                shadowOf(activity.getApplication()).getNextStartedService().getIntExtra("network", 0));

        // Once connectivity returns and the started services run, the VPN is up again.
        network(NetworkInfo.State.CONNECTED);
        Host.runStartedServices();
        assertTrue(ActAPI.isVpnConnected());

        // Past the shipped time-out since the last ad view.
        activity.getSharedPreferences("admanager", 0).edit()
                .putLong("ts_last_ad_view", System.currentTimeMillis() / 1000 - 3601).apply();
        // The timestamp stored above is in seconds and 3601 s old, just over an hour; this
        // broadcast then disconnects, clears the wanted state and posts the time-out notification
        // on notification_channel.
        network(NetworkInfo.State.CONNECTED);
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(activity.shouldBeConnected());
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(123456);
        assertEquals("Your free VPN session has timed out. Open the app to reconnect.",
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("notification_channel", notification.getChannelId());
    }

    @Test
    public void actClientEventsRefreshLicenceRegionsServicesAndRewardTime() throws Exception {
        ActLicense.setPendingLicenseState("avv.sub.days_30");
        // The data JSON supplies two regions, two services and 7200 s of ad-free time that the
        // following events are expected to pick up.
        ShadowActAPI.setDataJson("{\"region_labels\":[\"Fastest\",\"France\"],\"region_names\":[\"a.fastest\",\"a.fr\"],"
                + "\"services\":[\"General\",\"Arte\"],\"test_ad_free_seconds\":7200}");
        // A pending premium licence shows as Report Pending once the licence event is handled.
        ShadowActAPI.sendEvent(ShadowActAPI.EVENT_LICENSE_CHANGED);
        Host.idle();
        assertEquals("License: Report Pending", text(R.id.license_text));

        // The combined update moves the licence to Spon, replaces the region rows with the labels
        // from the data, and turns the services list into Streaming Off and Arte.
        ShadowActAPI.sendEvent(ShadowActAPI.EVENT_UPDATE_LICENSE_AND_REGIONS);
        Host.idle();
        assertEquals("License: Spon", text(R.id.license_text));
        assertEquals(List.of("Fastest", "France"), listed());
        activity.findViewById(R.id.tab_services).performClick();
        assertEquals(List.of("Streaming Off", "Arte"), listed());

        // Event 123 is followed by 1000 ms of idling before the label, shown as zero-padded hours
        // and minutes, is read.
        ShadowActAPI.sendEvent(123);
        Host.idleFor(1000);
        // 7200 s (7199 if the clock passed a second since).
        assertTrue(text(R.id.time_remaining).matches("0(2h:00|1h:59)m Time Remaining"));

        // The user closed the main screen; the act client's events still come.
        controller.pause().stop().destroy();
        // With the activity destroyed the events must be handled without error; nothing is
        // asserted beyond not throwing.
        ShadowActAPI.sendEvent(ShadowActAPI.EVENT_LICENSE_CHANGED);
        ShadowActAPI.sendEvent(ShadowActAPI.EVENT_REGIONS_CHANGED);
        Host.idle();
    }

    @Test
    public void newReleaseAndGenericAlertsAfterTheScreenIsRecreated() throws Exception {
        // Recreation replaces the activity, and the release dialog must be built on the new one,
        // as the base-context check shows.
        controller.recreate();
        activity = controller.get();
        ShadowActAPI.sendNewRelease("Version 5 is out", "https://example.org/vpn.apk");
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 5 is out", shadowOf(dialog).getMessage().toString());
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        // Later: no release notice while this run lasts; the next run shows the next release.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // After Later, the next release in the same run shows no dialog, so the latest dialog is
        // still the first one.
        ShadowActAPI.sendNewRelease("Version 6 is out", "https://example.org/vpn.apk");
        Host.idle();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // After a restart the release shows again, and the positive button opens the release URL
        // as the data of a started activity.
        Host.newProcess();
        controller = Host.launch();
        activity = controller.get();
        ShadowActAPI.sendNewRelease("Version 6 is out", "https://example.org/vpn.apk");
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("https://example.org/vpn.apk", shadowOf(activity).getNextStartedActivity().getDataString());

        // Never: no release notice again, after a restart either.
        ShadowActAPI.sendNewRelease("Version 6 is out", "https://example.org/vpn.apk");
        Host.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button's dialog is kept, so the assertSame below proves no newer dialog
        // appeared after the restart.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.newProcess();
        controller = Host.launch();
        activity = controller.get();
        ShadowActAPI.sendNewRelease("Version 7 is out", "https://example.org/vpn.apk");
        Host.idle();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // A generic alert is a dialog titled ActClient Message while the activity is in front;
        // after pause the same kind of alert becomes a toast.
        ShadowActAPI.sendAlert("Server maintenance tonight");
        Host.idle();
        assertEquals("ActClient Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Server maintenance tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        controller.pause();
        ShadowActAPI.sendAlert("Reconnecting");
        Host.idle();
        assertEquals("Reconnecting", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actEventHandlerAnswersAndRefreshesTheSettings() throws Exception {
        RewardManager.getInstance(activity).recordSwipeReward(1);
        JSONObject reward = new JSONObject(ShadowActAPI.askBlocking(ShadowActAPI.EVENT_REWARD_INFO));
        assertEquals("ok", reward.getString("status"));
        // With a delta of 60, the remaining reward time after one swipe may be 240 to 360 seconds.
        assertEquals(300, reward.getInt("reward_remaining_seconds"), 60);
        assertEquals(AppConfig.loadAppConfig().toString(), ShadowActAPI.askBlocking(ShadowActAPI.EVENT_APP_CONFIG));
        // An unknown event code answers status fail, with the code in the reason.
        JSONObject unknown = new JSONObject(ShadowActAPI.askBlocking(999));
        assertEquals("fail", unknown.getString("status"));
        assertEquals("Unknown event:999", unknown.getString("reason"));

        // The 9 put into the loaded config is gone after event 122: the value read back is 3,
        // which is also the fallback passed to getInt.
        AppConfig.loadAppConfig().put("ads_to_watch", 9);
        ShadowActAPI.sendEvent(122);
        Host.idle();
        assertEquals(3, AppConfig.getInt("ads_to_watch", 3));
    }
}
