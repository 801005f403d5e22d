/*
 * Drives PurchaseHelper's billing callbacks on a launched MainActivity and checks what the user
 * sees: a toast, the latest alert's message, the licence state, and whether an activity was
 * started.
 */
package com.weltadex.iap;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import openvpn.vpn.MainActivity;
import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void storeErrorsAndOrdersNotFromTheStore() throws Exception {
        MainActivity activity = Host.<MainActivity>launch().get();
        PurchaseHelper helper = new PurchaseHelper(activity, null, "AVV");
        String failed = "The purchase could not be completed. Please try again later.";

        // This response code is handled as a cancel: a toast only, and no dialog.
        helper.onBillingError(10000000, null);
        assertEquals("Purchase cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // An unavailable item with an exception gives the generic failure alert.
        helper.onBillingError(BillingProcessor.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, new IllegalStateException());
        assertEquals(failed, alert());

        // An order id the store never issues fails, and no licence is set pending.
        ShadowAlertDialog.reset();
        // The order id is not in a form the store issues. The alert is reset first, so the next
        // alert() reads only this purchase's dialog.
        PurchaseData data = new PurchaseData();
        data.orderId = "1234.5678";
        data.productId = "avv.sub.days_30";
        data.autoRenewing = true;
        helper.onProductPurchased("avv.sub.days_30", new PurchaseInfo(data));
        assertEquals(failed, alert());
        // The state stays sponsor and no next screen opens, so the rejected order changed nothing.
        assertEquals(ActLicense.LICENSE_STATE_SPONSOR, ActAPI.getLicenseState());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
