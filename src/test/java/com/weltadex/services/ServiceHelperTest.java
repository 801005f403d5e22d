/*
 * Checks ServiceHelper's mapping of service names to ActAPI's selected service and to its display
 * text, and which saved service a new helper restores depending on paywall_services in the app
 * config.
 */
package com.weltadex.services;

import android.content.Context;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServiceHelperTest {

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void defaultAndUnknownServicesAreOffAndASavedPaywallServiceIsNotRestored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ServiceHelper helper = new ServiceHelper(app, "fv_settings");
        // "General" selects Off in ActAPI and shows "Streaming Off".
        helper.setCurrentService("General");
        assertEquals("Off", ActAPI.getSelectedService());
        assertEquals("Streaming Off", helper.getCurrentService());
        helper.setCurrentService("Hulu");
        helper.setCurrentService("Disney");
        // Disney is not a known service here, so the selection falls back to Off.
        assertEquals("Off", ActAPI.getSelectedService());

        helper.setCurrentService("Hulu");
        // The lowercase "hulu" matches the saved "Hulu", and a new helper then starts at Off.
        AppConfig.loadAppConfig().put("paywall_services", "[\"hulu\"]");
        helper = new ServiceHelper(app, "fv_settings");
        assertEquals("Streaming Off", helper.getCurrentService());
        assertEquals("Off", ActAPI.getSelectedService());
        AppConfig.loadAppConfig().remove("paywall_services");
        // With the paywall list removed, a new helper restores Hulu.
        assertEquals("Hulu", new ServiceHelper(app, "fv_settings").getCurrentService());
        assertEquals("Hulu", ActAPI.getSelectedService());
    }
}
