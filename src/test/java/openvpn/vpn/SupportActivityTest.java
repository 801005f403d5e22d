/*
 * Exercises the support screen's email topics under Robolectric, reached through the main screen's
 * support button. The connection and speed topics fetch a diagnostics report behind a progress
 * dialog and attach it as a content URI; other topics start the email at once. awaitEmail polls
 * the main looper until an email intent or a toast appears.
 */
package openvpn.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ShadowActAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {
    /**
     * Content URI the email's EXTRA_STREAM must carry; it names the file the test finds at
     * diagnostics/diagnostics.html under getFilesDir().
     */
    private static final Uri REPORT = Uri.parse("content://openvpn.vpn.fileprovider/diagnostics/diagnostics.html");

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    private static ActivityController<SupportActivity> openSupport() throws Exception {
        MainActivity main = Host.<MainActivity>launch().get();
        main.findViewById(R.id.support_btn).performClick();
        // The support screen is built from the intent MainActivity recorded, and setup() runs it
        // through create, start and resume.
        return Robolectric.buildActivity(SupportActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Volley answers on other threads and delivers on the main looper. */
    private static Intent awaitEmail(Activity support) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        Intent email;
        // The loop ends on an email, on any toast, or after 15000 ms; a toast ends it early with
        // null, which the unreachable-report case relies on.
        while ((email = shadowOf(support).getNextStartedActivity()) == null && ShadowToast.getLatestToast() == null
                && System.currentTimeMillis() < deadline) {
            Host.idleFor(1000);
            Thread.sleep(20);
        }
        return email;
    }

    private static void assertEmail(String topic, Intent email) {
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // Every topic's subject is the topic plus the same suffix, and the body must carry the
        // device id and licence lines, each ending in a newline.
        assertEquals(topic + " - (AVV)(4.026)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Device ID: " + ShadowActAPI.getDeviceId() + "\n"));
        assertTrue(body, body.contains("License: Spon\n"));
    }

    @Test
    public void supportEmailAttachesTheActClientsDiagnosticsReport() throws Exception {
        ActivityController<SupportActivity> controller = openSupport();
        SupportActivity support = controller.get();
        // Waits up to 5000 ms for the proxy before asking for a report; a false result fails the
        // test.
        assertTrue(ShadowActAPI.awaitProxyRunning(5000));

        support.findViewById(R.id.troubleConnectingVPN).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Intent email = awaitEmail(support);
        assertEmail("Trouble Connecting VPN", email);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("(Diagnostic info is attached)"));
        assertEquals(REPORT, email.getParcelableExtra(Intent.EXTRA_STREAM));
        File report = new File(support.getFilesDir(), "diagnostics/diagnostics.html");
        assertTrue(report.exists());
        assertFalse(progress.isShowing());

        // Back from the email app: the report is deleted, and the next one is fetched as well.
        controller.pause().resume();
        assertFalse(report.exists());
        support.findViewById(R.id.slowVPN).performClick();
        email = awaitEmail(support);
        assertEmail("Slow VPN", email);
        assertEquals(REPORT, email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void otherTopicsEmailAtOnceAndAnUnreachableReportIsToasted() throws Exception {
        SupportActivity support = openSupport().get();
        support.findViewById(R.id.troubleAccessingVPN).performClick();
        // No progress dialog and no waiting here: the intent is already recorded right after the
        // click, with no attachment.
        Intent email = shadowOf(support).getNextStartedActivity();
        assertEmail("Trouble Accessing Sites", email);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("-----"));
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));

        // Cancel drops the report, and its progress is no longer polled.
        support.findViewById(R.id.troubleConnectingVPN).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Logs are cleared after the cancel, so only polls made during the next 3000 ms of idling
        // could leave Progress: entries.
        ShadowLog.clear();
        Host.idleFor(3000);
        assertTrue(ShadowLog.getLogsForTag("Progress:").isEmpty());

        // Nothing serves the admin port.
        int closedPort;
        // Port 0 binds a free port, and the socket is closed on leaving the block, so the port
        // number is known but released.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ActAPI.setAdminPort(closedPort);
        support.findViewById(R.id.troubleConnectingVPN).performClick();
        // awaitEmail returns null here because the failure toast ends its loop; the progress
        // dialog is dismissed as well.
        assertNull(awaitEmail(support));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to generate diagnostic info."));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
