/*
 * Robolectric checks of WebviewPaymentActivity: each test opens the activity with a price and a
 * purchase code, then reads what its WebView last loaded. The plan name in the payment URL must
 * follow the purchase code, and an empty bitcoin purchase URL in the app config must make the
 * activity show an error toast, finish and load nothing.
 */
package openvpn.vpn;

import android.content.Intent;
import android.webkit.WebView;

import com.weltadex.dash.actclient.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebviewPaymentActivityTest {

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    private static WebviewPaymentActivity open(String purchaseCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewPaymentActivity.class)
                .putExtra("price", 2.99).putExtra("purchase_code", purchaseCode);
        // setup() drives the activity through creation to a visible, resumed state, so any URL it
        // loads on start is already recorded.
        return Robolectric.buildActivity(WebviewPaymentActivity.class, intent).setup().get();
    }

    private static String loadedUrl(WebviewPaymentActivity page) {
        // The WebView shadow records loads instead of fetching them; this is null when nothing was
        // loaded.
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void planNamesAndNoPaymentUrl() throws Exception {
        // The surrounding ampersands require plan_name to sit between other query parameters, and
        // "+" is the form-encoded space.
        assertTrue(loadedUrl(open("avv.sub.days_7")).contains("&plan_name=Weekly+Subscription&"));
        assertTrue(loadedUrl(open("avv.sub.days_365")).contains("&plan_name=Annual+Subscription&"));

        AppConfig.loadAppConfig().put("bitcoin_purchase_url", "");
        WebviewPaymentActivity page = open("avv.sub.days_30");
        assertEquals("Error, contact support", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        // Null proves the activity gave up before loading any page.
        assertEquals(null, loadedUrl(page));
    }
}
