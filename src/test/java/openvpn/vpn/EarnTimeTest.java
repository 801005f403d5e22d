/*
 * Runs the earn-time flows end to end across MainActivity, AdSwipeActivity and DefaultAdActivity.
 * Robolectric only records intents, so the helpers build each started screen from the recorded
 * intent and drive pause, stop and resume by hand, as Android would. swipeLeftAndWatch flings,
 * pauses the swipe screen while the ad covers it, lets 5.2 s pass, then resumes it. Remaining-time
 * texts are matched by pattern because the real clock can take a minute off, so 5 minutes may read
 * as 04m.
 */
package openvpn.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdSwipeActivity;
import com.weltadex.common.ads.DefaultAdActivity;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EarnTimeTest {

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The sheet's "Watch Ads" opens the swipe screen; Android pauses the main screen under it. */
    private static ActivityController<AdSwipeActivity> openSwipeScreen(ActivityController<MainActivity> main) {
        // Reads the intent the Watch Ads click recorded, then pauses and stops main before the new
        // screen is set up.
        main.get().findViewById(R.id.earn_time_watch).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        // setup() runs create, start and resume on the swipe screen.
        return Robolectric.buildActivity(AdSwipeActivity.class, intent).setup();
    }

    /** A fast leftward fling; the ad's own screen covers the swipe screen until it closes. */
    private static void swipeLeftAndWatch(ActivityController<?> controller, View view) {
        long t = SystemClock.uptimeMillis();
        // Four points 20 ms apart at y 500 move 450 px left in 60 ms, about 7,500 px/s.
        float[] xs = {600, 450, 300, 150};
        for (int i = 0; i < xs.length; i++) {
            // The first event is the down, the last is the up, and those between are moves.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], 500, 0));
        }
        // The pause stands for the ad covering the screen, and 5200 ms gives it time to close
        // before the resume.
        controller.pause();
        Host.idleFor(5200);
        controller.resume();
        Host.idle();
    }

    /** The VPN consent the connect asks Android for. */
    private static void assertConnectRequested(MainActivity main) {
        // The next activity started for result must carry ACT_VPN_PREPARED as its request code.
        assertEquals(ActAPI.ACT_VPN_PREPARED, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    private static void backToMain(ActivityController<?> screen, ActivityController<MainActivity> main) {
        // The screen is fully torn down before main restarts, in the order Android would call
        // them.
        screen.pause().stop().destroy();
        main.restart().resume();
        Host.idle();
    }

    @Test
    public void swipingEarnsTimeAndLeavingEarlyResumesTheCycle() throws Exception {
        ActivityController<MainActivity> main = Host.launch();
        Host.idleFor(1000);
        // Opens the earn-time sheet, whose Watch Ads button openSwipeScreen clicks.
        main.get().findViewById(R.id.earn_time_btn).performClick();
        ActivityController<AdSwipeActivity> swipe = openSwipeScreen(main);
        // Three ads are the target, since no ads_to_watch is set.
        assertEquals("0/3 Ads Watched", text(swipe.get(), R.id.ads_watched));
        swipeLeftAndWatch(swipe, swipe.get().findViewById(R.id.rootview));
        assertEquals("1/3 Ads Watched", text(swipe.get(), R.id.ads_watched));
        // 5 minutes, the cycle's first reward (4 if the clock passed a second since).
        assertTrue(text(swipe.get(), R.id.vpn_time_remaining).matches("00h:0[45]m Time Remaining"));

        // Leaving after one of three ads keeps the unfinished cycle.
        swipe.get().onBackPressed();
        assertTrue(swipe.get().isFinishing());
        backToMain(swipe, main);
        assertTrue(text(main.get(), R.id.time_remaining).matches("00h:0[45]m Time Remaining"));
        // The last ad view, where the usage checks read it.
        assertTrue(main.get().getSharedPreferences(AdNetworkManager.AD_MGR_PREFS, Context.MODE_PRIVATE).getLong("ts_last_ad_view", 0) > 0);

        ActivityController<AdSwipeActivity> again = openSwipeScreen(main);
        // The reopened screen resumes at 1/3 and marks the sequence as started.
        assertEquals("1/3 Ads Watched", text(again.get(), R.id.ads_watched));
        assertTrue(main.get().getSharedPreferences("fv_settings", Context.MODE_PRIVATE).getBoolean("incomplete_ad_sequence_started", false));
        // A swipe over the web view also counts as a watched ad.
        swipeLeftAndWatch(again, again.get().findViewById(R.id.web_view));
        assertEquals("2/3 Ads Watched", text(again.get(), R.id.ads_watched));
    }

    @Test
    public void preconnectDialogOffersPremiumOrAdsThenConnectsWithTheEarnedTime() throws Exception {
        // One ad completes the sequence, so the single swipe below is enough.
        AppConfig.loadAppConfig().put("ads_to_watch", 1);
        ActivityController<MainActivity> main = Host.launch();
        Host.idleFor(1000);
        main.get().findViewById(R.id.connect_btn).performClick();
        Dialog preconnect = ShadowDialog.getLatestDialog();
        assertTrue(preconnect.isShowing());
        // Go premium: the monthly plan's purchase starts (the unpaid store refuses it).
        preconnect.findViewById(R.id.preconnect_premium).performClick();
        Host.idle();
        // The premium choice closes the preconnect dialog before the purchase alert appears.
        assertFalse(preconnect.isShowing());
        assertEquals(main.get().getString(R.string.purchase_failed),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        main.get().findViewById(R.id.connect_btn).performClick();
        preconnect = ShadowDialog.getLatestDialog();
        preconnect.findViewById(R.id.preconnect_watch_ads).performClick();
        Host.idleFor(1000);
        assertFalse(preconnect.isShowing());
        // Watch Ads closes the dialog and expands the earn-time sheet.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.get().earnTimeBottomSheetBehavior.getState());
        ActivityController<AdSwipeActivity> swipe = openSwipeScreen(main);
        swipeLeftAndWatch(swipe, swipe.get().findViewById(R.id.rootview));
        // Back after the only required ad leaves with the sequence complete.
        swipe.get().onBackPressed();
        backToMain(swipe, main);

        // Back with time earned: the time is told in a dialog that a tap on its text closes, and the VPN starts.
        Dialog reward = ShadowDialog.getLatestDialog();
        String message = shadowOf((AlertDialog) reward).getMessage().toString();
        assertTrue(message, message.matches("You have [45] minutes of free VPN time. Tap to continue."));
        int[] xy = new int[2];
        reward.findViewById(android.R.id.message).getLocationInWindow(xy);
        long t = SystemClock.uptimeMillis();
        // A single down event inside the message closes the dialog, and the connect follows.
        reward.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] + 10, xy[1] + 10, 0));
        assertFalse(reward.isShowing());
        assertConnectRequested(main.get());
    }

    @Test
    public void withoutRewardedAdsAFreeUsersConnectWaitsForAnAd() throws Exception {
        // With rewarded ads off, connecting for a free user goes through an interstitial instead
        // of the swipe screen.
        AppConfig.loadAppConfig().put("enable_rewarded_ads", 0);
        ActivityController<MainActivity> main = Host.launch();
        Host.idleFor(1000);
        main.get().findViewById(R.id.connect_btn).performClick();
        Host.idleFor(4000);
        // Nothing started after 4 s, but by 5.5 s the connect is requested, so it waits for the ad
        // to finish.
        assertEquals(null, shadowOf(main.get()).getNextStartedActivityForResult());
        Host.idleFor(1500);
        assertConnectRequested(main.get());
        // The time-out and usage limits count from the ad.
        long lastAdView = main.get().getSharedPreferences(AdNetworkManager.AD_MGR_PREFS, Context.MODE_PRIVATE).getLong("ts_last_ad_view", 0);
        // ts_last_ad_view is in epoch seconds and must be within 5 s of now.
        assertTrue(System.currentTimeMillis() / 1000 - lastAdView < 5);
    }

    @Test
    public void inHouseAdOnItsOwnShowsItsCloseButtonAndClosingRecordsTheReward() throws Exception {
        AppConfig.loadAppConfig().put("enable_rewarded_fallback", 0);
        ActivityController<MainActivity> main = Host.launch();
        Host.idleFor(1000);
        ActivityController<AdSwipeActivity> swipe = openSwipeScreen(main);
        swipeLeftAndWatch(swipe, swipe.get().findViewById(R.id.rootview));
        // The in-house ad is started from the application context, so its intent is read from the
        // application.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DefaultAdActivity inHouse = Robolectric.buildActivity(DefaultAdActivity.class, intent).setup().get();
        // Android may end the swipe screen under the ad, which sets the cycle position back to 0.
        swipe.pause().stop().destroy();
        View close = inHouse.findViewById(R.id.default_ad_close);
        // Shown alone, the in-house ad's close button is visible at once.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(inHouse.isFinishing());
        // Closing still records the reward after the swipe screen is gone.
        assertTrue(text(main.get(), R.id.time_remaining).matches("00h:0[45]m Time Remaining"));
    }

    @Test
    public void adChainShowsTheInHouseAdAndConnectsWhenItEnds() throws Exception {
        // With the slider off, Watch Ads starts the ad chain in DefaultAdActivity instead of the
        // swipe screen.
        AppConfig.loadAppConfig().put("enable_ad_slider", 0);
        ActivityController<MainActivity> main = Host.launch();
        Host.idleFor(1000);
        main.get().findViewById(R.id.connect_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.preconnect_watch_ads).performClick();
        main.get().findViewById(R.id.earn_time_watch).performClick();
        Intent chain = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<DefaultAdActivity> inHouse = Robolectric.buildActivity(DefaultAdActivity.class, chain).setup();
        // The in-house page loaded into the web view holds the "Go Premium" text.
        assertTrue(shadowOf((WebView) inHouse.get().findViewById(R.id.default_ad_web)).getLastLoadDataWithBaseURL().data.contains("Go Premium"));
        View close = inHouse.get().findViewById(R.id.default_ad_close);
        // The close stays hidden while the chain is running.
        assertEquals(View.INVISIBLE, close.getVisibility());

        Host.idleFor(16000); // three ads through the stand-ins, each closed after 5 s
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals("Congratulations, you are now connected to the worlds most reliable, secure, and safe VPN network!",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertConnectRequested(main.get());
        // 14 or 15 minutes, one minute of tolerance for the clock.
        assertTrue(text(main.get(), R.id.time_remaining).matches("00h:1[45]m Time Remaining"));
        close.performClick();
        assertTrue(inHouse.get().isFinishing());
    }

    @Test
    public void bannerShowsInItsHolderAndAFailedLoadHidesIt() throws Exception {
        MainActivity main = Host.<MainActivity>launch().get();
        // The banner's AdView is the first child of bannerHolder, and the static flag records the
        // load.
        assertTrue(main.bannerHolder.getChildAt(0) instanceof AdView);
        assertTrue(MainActivity.isBannerAdLoaded && main.bannerHolder.isShown());

        // A second process in the same test relaunches with an empty banner unit id.
        Host.newProcess();
        AppConfig.loadAppConfig().put("admob_banner_id", "");
        main = Host.<MainActivity>launch().get();
        // A failed banner load leaves the holder invisible and the flag false.
        assertEquals(View.INVISIBLE, main.bannerHolder.getVisibility());
        assertFalse(MainActivity.isBannerAdLoaded);
    }
}
