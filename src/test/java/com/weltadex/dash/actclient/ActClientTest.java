/*
 * Checks ActLicense's pending expiry derived from product codes, and ActAPI's region lists read
 * from data JSON set through ShadowActAPI. Each test runs in a new Host process.
 */
package com.weltadex.dash.actclient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ActClientTest {

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void productCodeGivesThePendingLicencesDays() {
        String[] codes = {"avv.sub.trial.days_7", "avv.sub.days_30", "avv.sub.days_365", "x.d_7.y", "x.d_30.y", "x.d_365.y", "avv.lifetime"};
        // Paired with codes by index: both the days_N and the d_N forms are read, and a code with
        // neither gets 3 days.
        int[] days = {7, 30, 365, 7, 30, 365, 3};
        for (int i = 0; i < codes.length; i++) {
            ActLicense.setPendingLicenseState(codes[i]);
            // Expiry is in epoch seconds, now + days × 86400. For example, 30 days adds 2,592,000
            // s, and the delta of 2 absorbs clock ticks.
            assertEquals(codes[i], System.currentTimeMillis() / 1000 + days[i] * 86400L, ActLicense.getExpiryTime(), 2);
        }
        ActLicense license = new ActLicense();
        ActAPI.getLicense(license);
        assertEquals(100000, license.getBytesRemaining());
    }

    @Test
    public void regionListsFromMissingOrBadRegionData() {
        // With region_json null, the top-level arrays are used.
        ShadowActAPI.setDataJson("{\"region_labels\":[\"Fastest\",\"Paris\"],\"region_names\":[\"a.f\",\"a.p\"],\"region_json\":null}");
        assertEquals(List.of("a.f", "a.p"), ActAPI.getRegionHostnames());
        assertEquals(List.of("Fastest", "Paris"), ActAPI.getRegionLabels());
        // region_json that does not parse gives empty lists, with no exception.
        ShadowActAPI.setDataJson("{\"region_json\":\"{not json\"}");
        assertEquals(List.of(), ActAPI.getRegionHostnames());
        assertEquals(List.of(), ActAPI.getRegionLabels());
        // Names without labels give hostnames and an empty label list.
        ShadowActAPI.setDataJson("{\"region_json\":\"{\\\"region_names\\\":[\\\"a.f\\\"]}\"}");
        assertEquals(List.of("a.f"), ActAPI.getRegionHostnames());
        assertEquals(List.of(), ActAPI.getRegionLabels());
    }
}
