/*
 * Runs ReportPurchaseTask against a local HttpServer registered as the control plane. Each request
 * takes the next entry from answers: a status comes back as JSON with code 200, and a number comes
 * back as that HTTP error with an empty object. The task's retry counter is a static field that is
 * read and preset through reflection, so its value carries from one task to the next within a
 * test. await calls Host.idle between checks, so work posted to the main thread runs while the
 * test waits.
 */
package com.weltadex.iap;

import com.sun.net.httpserver.HttpServer;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import openvpn.vpn.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportPurchaseTaskTest {
    /** Answers in turn: a status, or a number for an HTTP error. */
    private final Queue<String> answers = new ArrayDeque<>();
    private HttpServer server;
    /**
     * Written on the server's thread and read by the test, so both sides synchronize on this.
     */
    private int requests;

    @Before
    public void controlPlane() throws Exception {
        Host.newProcess();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/device/purchase", exchange -> {
            String answer;
            synchronized (this) {
                requests++;
                // ArrayDeque.remove throws when empty, so more requests than queued answers make
                // that exchange fail.
                answer = answers.remove();
            }
            // "500" gives status 500 with body {}, and "ok" gives 200 with {"status":"ok"}.
            boolean error = Character.isDigit(answer.charAt(0));
            byte[] body = (error ? "{}" : "{\"status\":\"" + answer + "\"}").getBytes(StandardCharsets.UTF_8);
            // The declared length must match the UTF-8 byte count written next.
            exchange.sendResponseHeaders(error ? Integer.parseInt(answer) : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ActAPI.actSetControlPlane("http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        // Zero means the server stops without waiting for open exchanges.
        server.stop(0);
    }

    /** The retries counted so far, shared by every task; set first when value is not null. */
    private static int attempts(Integer value) {
        try {
            Field field = ReportPurchaseTask.class.getDeclaredField("reportPurchaseAttempt");
            field.setAccessible(true);
            if (value != null) {
                field.setInt(null, value);
            }
            return field.getInt(null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of being returned as a value.
            throw new AssertionError(e);
        }
    }

    private synchronized int requests() {
        return requests;
    }

    private static void report() {
        new ReportPurchaseTask(RuntimeEnvironment.getApplication(), "token", "avv.sub.days_30", "USD", "9.99",
                "user", "openvpn.vpn").execute();
    }

    private static void await(long millis, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" once the deadline passes before the
        // condition holds.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.idle();
        }
    }

    @Test
    public void answersRetriesAndRetryLimit() throws Exception {
        // Consumed in order by the four requests below.
        answers.addAll(Arrays.asList("busy", "ok", "500", "invalid"));
        ActLicense.setPendingLicenseState("avv.sub.days_30");
        long expiry = ActLicense.getExpiryTime();

        // Another status is no answer: the licence waits and the report is sent again 10 s on.
        report();
        // The "busy" answer raises the counter to 1.
        await(5000, () -> attempts(null) == 1);
        assertEquals(ActLicense.LICENSE_STATE_REPORT_PENDING, ActAPI.getLicenseState());
        // "ok": the licence is asked for again (the licence server refuses), the expiry stays.
        await(15000, () -> ActAPI.getLicenseState() == ActLicense.LICENSE_STATE_SPONSOR);
        assertEquals(2, requests());
        assertEquals(0, attempts(null));
        assertEquals(expiry, ActLicense.getExpiryTime());

        // An error after five retries sends no more.
        attempts(5);
        report();
        await(5000, () -> ShadowLog.getLogsForTag("ReportPurchase").stream()
                .anyMatch(log -> log.msg.startsWith("Error while trying to report")));
        assertEquals(5, attempts(null));

        // "invalid": the count starts again and the licence expired three days ago.
        report();
        await(5000, () -> attempts(null) == 0);
        // Four requests in total: busy, ok, the single 500, and invalid.
        assertEquals(4, requests());
        long now = System.currentTimeMillis() / 1000;
        // Three days is 259,200 s. The expiry must fall within 60 s of now minus that.
        assertTrue(Math.abs(now - 3 * 24 * 3600 - ActLicense.getExpiryTime()) < 60);
    }
}
