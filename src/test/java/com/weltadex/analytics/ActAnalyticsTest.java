/*
 * Robolectric tests of ActAnalytics that launch the app through Host and count matching lines in
 * the captured log. The analytics_delegate setting picks whose log output a screen start produces,
 * and max_daily_client_analytics caps events for each stored date.
 */
package com.weltadex.analytics;

import android.content.Context;

import com.weltadex.dash.actclient.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import openvpn.vpn.MainActivity;
import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ActAnalyticsTest {

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /**
     * Counts the log lines under tag whose message contains text; lines from earlier in the test
     * still count, so callers clear the log or expect running totals.
     */
    private static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void startIsReportedThroughTheDelegateTheSettingsName() throws Exception {
        Host.launch();
        assertEquals(1, logged("FA", "Logging event: name=MainScr,"));

        // A fresh process and a cleared log, so the FA line from the first launch can't break the
        // zero count below.
        Host.newProcess();
        ShadowLog.clear();
        AppConfig.loadAppConfig().put("analytics_delegate", "google_analytics");
        Host.launch();
        assertEquals(1, logged("GAv4", "&ec=Event, &ea=MainScr, &el=MainScr"));
        assertEquals(0, logged("FA", "MainScr"));
    }

    @Test
    public void actEventsStopAtTheDailyCapUntilTheDateChanges() throws Exception {
        AppConfig.loadAppConfig().put("max_daily_client_analytics", 2);
        MainActivity main = Host.<MainActivity>launch().get();
        for (int i = 0; i < 3; i++) {
            ActAnalytics.reportActEvent("VPN_Connect", MainActivity.TAG);
        }
        assertEquals(2, logged("FA", "name=VPN_Connect,"));

        // A past stored date differs from today, so the cap's count starts again: two of the next
        // three events get through, giving 2 + 2 = 4.
        main.getSharedPreferences(ActAnalytics.ANALYTICS_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(ActAnalytics.LAST_ACTCLIENT_ANALYTICS_DATE, "2000-01-01").commit();
        for (int i = 0; i < 3; i++) {
            ActAnalytics.reportActEvent("VPN_Connect", MainActivity.TAG);
        }
        assertEquals(4, logged("FA", "name=VPN_Connect,"));
    }
}
