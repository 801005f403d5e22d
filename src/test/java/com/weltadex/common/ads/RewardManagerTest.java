package com.weltadex.common.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.AppConfig;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class RewardManagerTest {
    private SharedPreferences rewards;

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
        rewards = RuntimeEnvironment.getApplication().getSharedPreferences("reward_manager", Context.MODE_PRIVATE);
    }

    /** Seconds of earned time left (the clock is the real one, so a second may pass). */
    private long left() {
        return rewards.getLong("reward_ends_at", 0) - UtilMethods.getCurrentTime();
    }

    @Test
    public void cycleWrapAroundAndExpiry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
        RewardManager manager = RewardManager.getInstance(app);
        // The built-in cycle: 5, 5, 10, 10, 20, 20, 20, 30, 200, ...
        manager.recordSwipeReward(1);
        assertEquals(5 * 60, left(), 2);
        manager.recordSwipeReward(9);
        assertEquals(205 * 60, left(), 2);

        // A configured cycle wraps around; an expired end time counts from now.
        AppConfig.loadAppConfig().put("reward_minutes_cycle", new JSONArray("[5,10,15]"));
        manager.setRewardedSecondsRemainingForTesting(-3600);
        manager.recordSwipeReward(5);
        assertEquals(10 * 60, left(), 2);
        // recordReward takes the position the app keeps, and ends a resumed cycle's mark.
        settings.edit().putInt("current_ad_cycle_count", 3).putBoolean("incomplete_ad_sequence_started", true).commit();
        manager.recordReward();
        assertEquals(25 * 60, left(), 2);
        assertFalse(settings.getBoolean("incomplete_ad_sequence_started", true));
    }
}
