/*
 * Drives the premium purchase flow under Robolectric: the paywall sheet and its free-trial switch,
 * unpaid and paid subscribes, the purchase report sent to a local ControlPlaneServer, the welcome
 * screen, a restore after restart, the web payment fallback and the feature pager. Each test
 * starts with Host.newProcess and points ActAPI at a freshly started server, whose recorded
 * requests the tests read back. Results computed off the main thread reach the UI through the main
 * looper, which click and await drive.
 */
package openvpn.vpn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.iap.BillingProcessor;
import com.zhpan.bannerview.BannerViewPager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import openvpn.vpn.host.ControlPlaneServer;
import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private final ControlPlaneServer controlPlane = new ControlPlaneServer();

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
        // start() yields what actSetControlPlane takes, so reports sent during the test reach this
        // server, where awaitRequest and getRequests read them.
        ActAPI.actSetControlPlane(controlPlane.start());
    }

    @After
    public void unpaid() {
        // The paid flag is set through a static call, so it is cleared here or it would carry into
        // a test that expects an unpaid store.
        BillingProcessor.setPaidForTesting(false);
        controlPlane.stop();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds; background answers post to it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each pass, so one that already holds returns without
        // idling; otherwise each pass checks the 10000 ms deadline, drains the looper and sleeps
        // 10 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.idle();
        }
    }

    private static void click(Activity activity, int id) {
        // Idling after the click lets work the click posts run before the next assertion.
        activity.findViewById(id).performClick();
        Host.idle();
    }

    @Test
    public void paywallShowsPlanAndTrialAndUnpaidSubscribeFails() throws Exception {
        MainActivity activity = Host.<MainActivity>launch().get();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.paywall_sheet));

        // The sheet opens expanded with the free trial on, so the plan line carries the trial
        // prefix.
        click(activity, R.id.go_premium_btn);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals("Go Premium", text(activity, R.id.paywall_title));
        assertEquals("7 Days Free, then $9.99 / Month", text(activity, R.id.paywall_plan));
        assertEquals("Free trial enabled", text(activity, R.id.freetrial_header));

        click(activity, R.id.freetrial_switch);
        assertEquals("$9.99 / Month", text(activity, R.id.paywall_plan));
        assertEquals("Not sure yet? Enable free trial", text(activity, R.id.freetrial_header));
        assertTrue(activity.findViewById(R.id.freetrial_text).isShown());

        // Unpaid, the subscribe fails: the sheet collapses, an alert explains, the licence stays
        // Spon and no welcome screen starts.
        click(activity, R.id.paywall_btn);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertEquals("The purchase could not be completed. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("License: Spon", text(activity, R.id.license_text));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void paidSubscribeIsReportedRefusedWelcomedAndRestoredAfterRestart() throws Exception {
        BillingProcessor.setPaidForTesting(true);
        MainActivity activity = Host.<MainActivity>launch().get();

        // The switch turned off and the sheet closed: it opens again on the free trial.
        click(activity, R.id.go_premium_btn);
        click(activity, R.id.freetrial_switch);
        click(activity, R.id.close_btn);
        click(activity, R.id.go_premium_btn);
        assertEquals("7 Days Free, then $9.99 / Month", text(activity, R.id.paywall_plan));
        click(activity, R.id.freetrial_switch);
        assertEquals("$9.99 / Month", text(activity, R.id.paywall_plan));

        // Paid, the licence shows Report Pending and the welcome screen starts before the control
        // plane has answered.
        click(activity, R.id.paywall_btn);
        assertEquals("License: Report Pending", text(activity, R.id.license_text));
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumTransitionActivity.class.getName(), welcome.getComponent().getClassName());

        // The report names the monthly product and uses the act client's user name as the
        // basic-auth user.
        ControlPlaneServer.Received report = controlPlane.awaitRequest(ControlPlaneServer.PURCHASE_PATH, 10000);
        assertEquals("avv.sub.days_30", report.param("productId"));
        assertEquals(ActAPI.getUserName(), report.basicUser());
        // The control plane refuses the receipt: back to sponsored.
        await(() -> text(activity, R.id.license_text).equals("License: Spon"));
        assertTrue(activity.findViewById(R.id.go_premium_btn).isShown());

        // Robolectric only records started activities, so the welcome screen is built from the
        // captured intent.
        PremiumTransitionActivity screen = Robolectric.buildActivity(PremiumTransitionActivity.class, welcome).setup().get();
        assertEquals("Congratulations on Becoming a Premium User!", text(screen, R.id.premium_title));
        click(screen, R.id.get_started);
        assertTrue(screen.isFinishing());

        // The server keeps every request since @Before, so 2 is the report from before the restart
        // plus the one sent after the restore; the refused receipt again leaves the sponsor state.
        Host.newProcess();
        Host.<MainActivity>launch();
        assertEquals("Your premium subscription was restored.", ShadowToast.getTextOfLatestToast());
        await(() -> controlPlane.getRequests(ControlPlaneServer.PURCHASE_PATH).size() == 2
                && ActAPI.getLicenseState() == ActLicense.LICENSE_STATE_SPONSOR);
    }

    @Test
    public void subscribeBeforeTheStoreHasAPlanOpensTheBitcoinPage() throws Exception {
        // These clicks skip the idle that click does, so subscribe runs before anything posted
        // after launch; the web payment page is then expected.
        MainActivity activity = Host.<MainActivity>launch().get();
        activity.findViewById(R.id.go_premium_btn).performClick();
        activity.findViewById(R.id.paywall_btn).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebviewPaymentActivity page = Robolectric.buildActivity(WebviewPaymentActivity.class, intent).setup().get();
        // The space in the plan name is encoded as +, and device_id is the act client's user name.
        assertEquals("https://pay.example/bitcoin?appId=avv&platform=android&plan_id=avv.sub.days_30&price_usd=9.99"
                        + "&plan_name=Monthly+Subscription&plan_desc=7Day&device_id=" + ActAPI.getUserName(),
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void premiumPagerShowsEachFeature() throws Exception {
        MainActivity activity = Host.<MainActivity>launch().get();
        BannerViewPager<?> banner = activity.findViewById(R.id.premium_banner);
        // The pager's ViewPager2 and its RecyclerView of pages.
        RecyclerView pages = (RecyclerView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        String[][] expected = {
                {"No Ads", "Enjoy the VPN without any ads or interruptions."},
                {"All Regions", "Connect to servers in every available region."},
                {"Streaming", "Fast servers for smooth video streaming."}};
        for (int i = 0; i < expected.length; i++) {
            // Idling 1000 ms lets the pager settle; findViewHolderForAdapterPosition gives a
            // holder only for a page that has been laid out.
            banner.setCurrentItem(i);
            Host.idleFor(1000);
            View page = pages.findViewHolderForAdapterPosition(i).itemView;
            assertTrue(page.isShown());
            assertEquals(expected[i][0], ((TextView) page.findViewById(R.id.premium_banner_title)).getText().toString());
            assertEquals(expected[i][1], ((TextView) page.findViewById(R.id.premium_banner_description)).getText().toString());
            LottieAnimationView animation = page.findViewById(R.id.premium_banner_img);
            // The animation's composition may arrive later, so await polls until it is set.
            await(() -> animation.getComposition() != null);
        }
    }
}
