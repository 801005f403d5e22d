package com.weltadex.common.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.weltadex.dash.actclient.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    private static AdSwipeActivity open(int adsToWatch, boolean shouldConnect, int adsWatched) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdSwipeActivity.class)
                .putExtra("layout", R.layout.activity_ad_swipe).putExtra("ads_to_watch", adsToWatch)
                .putExtra("should_connect", shouldConnect)
                .putExtra("resuming_sequence", adsWatched > 0).putExtra("ads_watched", adsWatched);
        AdSwipeActivity activity = Robolectric.buildActivity(AdSwipeActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    @Test
    public void backAndCloseBeforeAllAdsAreWatched() throws Exception {
        Host.launch();
        Host.idleFor(1000);
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);

        // Back does nothing while close is hidden (10 s with no ad watched), then keeps the
        // unfinished cycle and the wish to connect.
        AdSwipeActivity swipe = open(2, true, 0);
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
        swipe = open(2, false, 2);
        swipe.onBackPressed();
        assertTrue(swipe.isFinishing());
        assertFalse(settings.contains("incomplete_ad_sequence"));

        // No ad for 30 s and no time left: close tells the ads failed, and its button leaves.
        AppConfig.loadAppConfig().put("interstitial_networks", "[]");
        swipe = open(2, false, 0);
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
}
