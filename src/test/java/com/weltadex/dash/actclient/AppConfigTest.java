package com.weltadex.dash.actclient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

import openvpn.vpn.MainActivity;
import openvpn.vpn.R;
import openvpn.vpn.host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void shippedSettingsAnswerTheActClientAndAreReloadedOnRequest() throws Exception {
        MainActivity main = Host.<MainActivity>launch().get();
        InputStream in = main.getResources().openRawResource(R.raw.app_config);
        String shipped = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).toString();
        assertEquals(shipped, ShadowActAPI.askBlocking(ShadowActAPI.EVENT_APP_CONFIG));

        AppConfig.loadAppConfig().put("enable_rewarded_ads", 0);
        assertEquals(0, AppConfig.getInt("enable_rewarded_ads", 1));
        ShadowActAPI.sendEvent(122);
        Host.idle();
        assertEquals(shipped, ShadowActAPI.askBlocking(ShadowActAPI.EVENT_APP_CONFIG));

        // A setting that is missing, or of another type, gives the caller's default.
        int[] intervals = {1, 2};
        assertEquals(7, AppConfig.getInt("primary_ad_vendor", 7));
        assertEquals(8L, AppConfig.getLong("no_such_setting", 8L));
        assertEquals("d", AppConfig.getString("no_such_setting", "d"));
        assertArrayEquals(intervals, AppConfig.getIntArray("enable_rewarded_ads", intervals));
    }
}
