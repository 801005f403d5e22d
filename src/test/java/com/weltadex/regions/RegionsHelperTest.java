/*
 * Checks RegionsHelper against region data set through ShadowActAPI: unpaired labels are dropped,
 * a saved region no longer offered is replaced by the first one and saved, and the accelerator
 * host set in ActAPI follows the chosen region or falls back to DEFAULT_HOST.
 */
package com.weltadex.regions;

import android.content.SharedPreferences;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ShadowActAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegionsHelperTest {
    /**
     * Expected wherever a region has no paired hostname.
     */
    private static final String DEFAULT_HOST = "accel.closest.f.dft-cdn42.net";

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void unpairedOrChangedRegionsFallBack() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fv_settings", 0);
        prefs.edit().putString("pref_sel_server_region_name", "Japan").apply();
        // Two labels but one name: Japan has no hostname, so only Fastest is offered and the saved
        // Japan is not kept.
        ShadowActAPI.setDataJson("{\"region_labels\":[\"Fastest\",\"Japan\"],\"region_names\":[\"a.fastest\"]}");
        RegionsHelper helper = RegionsHelper.getInstance(RuntimeEnvironment.getApplication(), "fv_settings");
        assertEquals(List.of("Fastest"), helper.getRegionsArray());
        assertEquals("Fastest", helper.getCurrentRegion());
        // Fastest is chosen, yet the accelerator is DEFAULT_HOST, not a.fastest.
        assertEquals(DEFAULT_HOST, ActAPI.getCurAccelerator());

        // The saved region is no longer offered: the first one is taken and saved.
        prefs.edit().putString("pref_sel_server_region_name", "Japan").apply();
        ShadowActAPI.setDataJson("{\"region_labels\":[\"Paris\",\"Oslo\"],\"region_names\":[\"a.paris\",\"a.oslo\"]}");
        // Rereads the region data set just above.
        helper.updateRegionsArray();
        assertEquals("Paris", helper.getCurrentRegion());
        assertEquals("a.paris", ActAPI.getCurAccelerator());
        assertEquals("Paris", prefs.getString("pref_sel_server_region_name", null));
        // A label absent from the current list maps to DEFAULT_HOST.
        assertEquals(DEFAULT_HOST, helper.getHostname("Japan"));
        // An empty filter returns every label in order.
        assertEquals(List.of("Paris", "Oslo"), helper.getFilteredList(""));
        // Back to the default region, which this list doesn't hold: its default host is used.
        helper.resetRegions();
        assertEquals(DEFAULT_HOST, ActAPI.getCurAccelerator());
    }
}
