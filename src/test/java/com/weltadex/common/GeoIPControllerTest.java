/*
 * Robolectric test that opens the IP page from the main screen and checks its connection text and
 * the URL its WebView loads, before and after a VPN connect. Once connected,
 * geoip_url_after_connect supplies the URL.
 */
package com.weltadex.common;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltadex.dash.actclient.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import openvpn.vpn.MainActivity;
import openvpn.vpn.R;
import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeoIPControllerTest {

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /**
     * Robolectric doesn't start activities on its own, so the intent from the ip_btn click is read
     * back, checked for the geoip layout extra, and used to build and set up the page by hand.
     */
    private static GeoIPController openIpPage(MainActivity main) {
        main.findViewById(R.id.ip_btn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(R.layout.activity_geoip, intent.getIntExtra("layout", 0));
        return Robolectric.buildActivity(GeoIPController.class, intent).setup().get();
    }

    @Test
    public void ipPageShowsTheConnectionStateAndLoadsTheIpLookup() throws Exception {
        MainActivity main = Host.<MainActivity>launch().get();
        GeoIPController page = openIpPage(main);
        assertEquals("Your Connection is Not Secure", ((TextView) page.findViewById(R.id.connectionText)).getText().toString());
        assertEquals("http://geoip.example?app=AVV", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        AppConfig.loadAppConfig().put("enable_rewarded_ads", 0).put("geoip_url_after_connect", "https://ip.example/mine");
        // A null prepare result means VPN permission counts as granted, so the click proceeds
        // without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        main.findViewById(R.id.connect_btn).performClick();
        Host.idleFor(5200); // the interstitial before the connect
        // Runs the service the connect started, so the VPN is connected before the new page reads
        // its state.
        Host.runStartedServices();
        page = openIpPage(main);
        assertEquals("Your Connection is Secure", ((TextView) page.findViewById(R.id.connectionText)).getText().toString());
        assertEquals("https://ip.example/mine", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
