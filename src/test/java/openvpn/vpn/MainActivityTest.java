/*
 * Checks the main screen as first launched under Robolectric: after Host.newProcess it shows the
 * default region, a disconnected VPN state and a visible Connect button.
 */
package openvpn.vpn;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void startShowsRegionVpnStateAndConnectControl() throws Exception {
        // Host.launch returns an activity controller, and get() yields the launched MainActivity,
        // whose views are read directly.
        MainActivity activity = Host.<MainActivity>launch().get();

        assertEquals("Region: Fastest", ((TextView) activity.findViewById(R.id.region_text)).getText().toString());
        assertEquals("Disconnected", ((TextView) activity.findViewById(R.id.vpn_state)).getText().toString());
        TextView connect = activity.findViewById(R.id.connect_btn);
        assertTrue(connect.isShown());
        assertEquals("Connect", connect.getText().toString());
    }
}
