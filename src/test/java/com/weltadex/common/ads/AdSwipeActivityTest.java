package com.weltadex.common.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.weltadex.dash.actclient.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import openvpn.vpn.R;
import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdSwipeActivityTest {

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    private static ActivityController<AdSwipeActivity> open(int adsToWatch, boolean shouldConnect, int adsWatched) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdSwipeActivity.class)
                .putExtra("layout", R.layout.activity_ad_swipe).putExtra("ads_to_watch", adsToWatch)
                .putExtra("should_connect", shouldConnect)
                .putExtra("resuming_sequence", adsWatched > 0).putExtra("ads_watched", adsWatched);
        ActivityController<AdSwipeActivity> controller = Robolectric.buildActivity(AdSwipeActivity.class, intent).setup();
        Host.idle();
        return controller;
    }

    @Test
    public void backAndCloseBeforeAllAdsAreWatched() throws Exception {
        Host.launch();
        Host.idleFor(1000);
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);

        // Back does nothing while close is hidden (10 s with no ad watched), then keeps the
        // unfinished cycle and the wish to connect.
        AdSwipeActivity swipe = open(2, true, 0).get();
        swipe.onBackPressed();
        assertFalse(swipe.isFinishing());
        Host.idleFor(10000);
        swipe.onBackPressed();
        assertTrue(swipe.isFinishing());
        assertTrue(settings.getBoolean("incomplete_ad_sequence", false));
        assertEquals(0, settings.getInt("incomplete_ad_sequence_watched", -1));
        assertEquals(2, settings.getInt("incomplete_ad_sequence_total", -1));
        assertTrue(settings.getBoolean("connect_after_ad_chain", false));

        // All ads watched: back just leaves.
        settings.edit().clear().commit();
        swipe = open(2, false, 2).get();
        swipe.onBackPressed();
        assertTrue(swipe.isFinishing());
        assertFalse(settings.contains("incomplete_ad_sequence"));

        // No ad for 30 s and no time left: close tells the ads failed, and its button leaves.
        AppConfig.loadAppConfig().put("interstitial_networks", "[]");
        swipe = open(2, false, 0).get();
        Host.idleFor(30000);
        swipe.findViewById(R.id.close_btn).performClick();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ads Failed to Load", shadowOf(failed).getTitle().toString());
        assertFalse(swipe.isFinishing());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(swipe.isFinishing());
        assertFalse(settings.contains("incomplete_ad_sequence"));
    }

    @Test
    public void anAdCoveringTheScreenKeepsOnePollAndLeavingEndsTheTimeUpdates() throws Exception {
        Host.launch();
        Host.idleFor(1000);
        AppConfig.loadAppConfig().put("interstitial_networks", "[]");
        ActivityController<AdSwipeActivity> controller = open(2, false, 0);
        AdSwipeActivity swipe = controller.get();
        // An ad covers the screen and closes: 15 s later that is 6 empty polls, short of the 10
        // that tell the ads failed, so close keeps the cycle and leaves.
        controller.pause().resume();
        Host.idleFor(15000);
        swipe.findViewById(R.id.close_btn).performClick();
        assertTrue(swipe.isFinishing());

        // Once the screen is gone its time is no longer refreshed.
        controller.pause().stop().destroy();
        RewardManager.getInstance(swipe).recordSwipeReward(1);
        Host.idleFor(3000);
        assertEquals("00h:00m Time Remaining", ((TextView) swipe.findViewById(R.id.vpn_time_remaining)).getText().toString());
    }
}
