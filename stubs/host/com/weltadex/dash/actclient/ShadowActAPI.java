/*
 * Stands in for the act client's native libraries ("native" and "actclient", the VPN engine behind
 * ActAPI's native methods), which cannot be had. A Robolectric shadow that skips loading them and
 * keeps the engine's state in memory: licence, connection, regions and services (read from
 * actclient/actclient-data.json on the test class path), device id, ports, control plane and URL
 * cache. It calls the app's handlers on the main looper as the engine would, and while startProxy
 * runs it serves the admin pages (the diagnosis report) on localhost with the JDK's HttpServer. The
 * licence server behind it always refuses: updating the licence makes it sponsored, never premium.
 *
 * The host's part (tests, the start) plays the rest of the engine with the public static methods
 * below that carry no @Implementation: sendEvent, askBlocking, sendAlert, sendNewRelease, setDataJson,
 * awaitProxyRunning and getDeviceId. Registered with "shadows=" in robolectric.properties; reset() runs after every test
 * through openvpn.vpn.host.HostShadowResetProvider.
 */
package com.weltadex.dash.actclient;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = ActAPI.class, isInAndroidSdk = false)
public class ShadowActAPI {

    private static final String TAG = "ShadowActAPI";

    /** The data file, relative to the test class path. */
    public static final String DATA_RESOURCE = "actclient/actclient-data.json";

    /** Event ids the engine sends to IActEventHandler. */
    public static final int EVENT_REGIONS_CHANGED = 111;
    public static final int EVENT_UPDATE_LICENSE_AND_REGIONS = 116;
    public static final int EVENT_LICENSE_CHANGED = 117;
    public static final int EVENT_REWARD_INFO = 118;
    public static final int EVENT_APP_CONFIG = 121;

    /** The service name that turns the streaming service selection off. */
    public static final String SERVICE_OFF = "Off";

    /** The admin page SupportActivity fetches; "?diagnose" runs a diagnosis first. */
    public static final String ADMIN_TEST_PATH = "/html/accel_mgr_test";

    private static final int DIAGNOSE_STEPS = 20;

    /** Guards every field below except the volatile ones. */
    private static final Object LOCK = new Object();

    // Data file
    private static String dataJsonOverride;
    private static Data data;

    // Licence
    private static int licenseState;
    private static long bytesRemaining;
    private static long expiryTimeStamp;

    // Connection and network
    private static boolean connected;
    private static int reachability;
    private static String ssid;

    // Regions and services
    private static String curAccelerator;
    private static String curRegionLabel;
    private static String selectedService;

    // Client set-up
    private static boolean inited;
    private static String deviceId;
    private static String controlPlane;
    private static int adminPort;
    private static int proxyPort;
    private static final Map<String, String> urlCache = new HashMap<>();

    // Handlers the app registered
    private static IActEventHandler eventHandler;
    private static IActGenericAlertHandler genericAlertHandler;
    private static IActNewReleaseAlertHandler newReleaseAlertHandler;

    // Proxy loop and admin server
    private static HttpServer proxyServer;
    private static Thread proxyThread;
    private static int proxyGeneration;
    private static volatile int diagnosePercent;

    static {
        clearState();
    }

    /** The contents of the data file. */
    private static final class Data {
        final List<String> regionLabels;
        final List<String> regionNames;
        final List<String> paywallRegions;
        final List<String> services;
        /** "region_json", when given: what getRegionJSON returns as is (null, or text bad JSON). */
        final boolean hasRegionJson;
        final String regionJson;
        final String controlPlane;
        final int basePort;
        final int testAdFreeSeconds;
        final int maxTimeToDiagnose;
        final int diagnoseMillis;

        Data(JSONObject json) throws JSONException {
            regionLabels = strings(json.optJSONArray("region_labels"));
            regionNames = strings(json.optJSONArray("region_names"));
            paywallRegions = strings(json.optJSONArray("paywall_regions"));
            services = strings(json.optJSONArray("services"));
            hasRegionJson = json.has("region_json");
            regionJson = json.isNull("region_json") ? null : json.getString("region_json");
            controlPlane = json.optString("control_plane", "https://control-plane.example");
            basePort = json.optInt("base_port", 8000);
            testAdFreeSeconds = json.optInt("test_ad_free_seconds", 0);
            maxTimeToDiagnose = json.optInt("max_time_to_diagnose", 30);
            diagnoseMillis = json.optInt("diagnose_millis", 1500);
        }

        private static List<String> strings(JSONArray array) throws JSONException {
            List<String> list = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            }
            return Collections.unmodifiableList(list);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Class loading and initialisation

    /** Skips System.loadLibrary("native") and ("actclient"). */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void actAPIInitNative(String actDataPath, String appId) {
        markInited();
    }

    @Implementation
    protected static void initializeActClient(String appDataPath, String appId) {
        markInited();
    }

    @Implementation
    protected static void actPrepare(int enableOptions) {
    }

    @Implementation
    protected static void actSetDeviceId(String aDeviceId) {
        synchronized (LOCK) {
            deviceId = aDeviceId;
        }
    }

    @Implementation
    protected static void getActConfig(ActConfig config) {
        if (config == null) {
            return;
        }
        synchronized (LOCK) {
            config.codecID = deviceId;
        }
    }

    @Implementation
    protected static void actClientEnableAnalytics() {
    }

    @Implementation
    protected static void reachabilityChanged(int connectionType, String ssid) {
        boolean askForUpdate;
        synchronized (LOCK) {
            reachability = connectionType;
            ShadowActAPI.ssid = ssid;
            askForUpdate = inited && connectionType >= ActAPI.WIFI_REACHABLE
                    && connectionType <= ActAPI.OTHER_REACHABLE;
        }
        if (askForUpdate) {
            // Back on a network: the engine asks the app to refresh licence and regions.
            sendEvent(EVENT_UPDATE_LICENSE_AND_REGIONS);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Handlers

    @Implementation
    protected static void setActEventHandler(IActEventHandler handler) {
        synchronized (LOCK) {
            eventHandler = handler;
        }
    }

    @Implementation
    protected static void setGenericAlertHandler(IActGenericAlertHandler alertHandler) {
        synchronized (LOCK) {
            genericAlertHandler = alertHandler;
        }
    }

    @Implementation
    protected static void setNewReleaseAlertHandler(IActNewReleaseAlertHandler handler) {
        synchronized (LOCK) {
            newReleaseAlertHandler = handler;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Licence

    @Implementation
    protected static void setLicense(ActLicense aLicense) {
        if (aLicense == null) {
            return;
        }
        synchronized (LOCK) {
            licenseState = aLicense.licenseState;
            bytesRemaining = aLicense.bytesRemaining;
            expiryTimeStamp = aLicense.expiryTimeStamp;
        }
    }

    @Implementation
    protected static void getLicense(ActLicense aLicense) {
        if (aLicense == null) {
            return;
        }
        synchronized (LOCK) {
            aLicense.licenseState = licenseState;
            aLicense.bytesRemaining = bytesRemaining;
            aLicense.expiryTimeStamp = expiryTimeStamp;
        }
    }

    @Implementation
    protected static int getLicenseState() {
        synchronized (LOCK) {
            return licenseState;
        }
    }

    @Implementation
    protected static boolean isSponsored() {
        synchronized (LOCK) {
            return licenseState == ActLicense.LICENSE_STATE_SPONSOR;
        }
    }

    /** Asks the licence server, which always refuses; then tells the app the licence changed. */
    @Implementation
    protected static void updateLicenseNow() {
        refuseLicense();
        sendEvent(EVENT_LICENSE_CHANGED);
    }

    @Implementation
    protected static void updateLicenseAndRegionsNow() {
        refuseLicense();
        rereadRegions();
        sendEvent(EVENT_LICENSE_CHANGED);
        sendEvent(EVENT_REGIONS_CHANGED);
    }

    // ---------------------------------------------------------------------------------------
    // Connection

    /** Connects only when the licence allows it. */
    @Implementation
    protected static void actStart() {
        synchronized (LOCK) {
            connected = licenseState != ActLicense.LICENSE_STATE_ERROR;
            if (!connected) {
                Log.w(TAG, "actStart: licence in error state, not connecting");
            }
        }
    }

    @Implementation
    protected static void actStop() {
        synchronized (LOCK) {
            connected = false;
        }
    }

    @Implementation
    protected static boolean isVpnConnected() {
        synchronized (LOCK) {
            return connected;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Regions

    @Implementation
    protected static String getRegionJSON() {
        Data d = data();
        if (d.hasRegionJson) {
            return d.regionJson;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("region_labels", new JSONArray(d.regionLabels));
            json.put("region_names", new JSONArray(d.regionNames));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String[] getAccelerators() {
        return data().regionNames.toArray(new String[0]);
    }

    @Implementation
    protected static String[] getAcceleratorLabels() {
        return data().regionLabels.toArray(new String[0]);
    }

    @Implementation
    protected static void changeRegion(String region, String label) {
        Data d = data();
        synchronized (LOCK) {
            curAccelerator = region;
            if (label == null) {
                int index = region == null ? -1 : d.regionNames.indexOf(region);
                label = index >= 0 && index < d.regionLabels.size() ? d.regionLabels.get(index) : null;
            }
            curRegionLabel = label;
        }
    }

    /** The hostname of the last changeRegion, or null before any. */
    @Implementation
    protected static String getCurAccelerator() {
        synchronized (LOCK) {
            return curAccelerator;
        }
    }

    @Implementation
    protected static boolean isRegionPaywall(String region) {
        return region != null && data().paywallRegions.contains(region);
    }

    // ---------------------------------------------------------------------------------------
    // Services

    /** A fresh copy on every call: callers may change it. */
    @Implementation
    protected static String[] getServices() {
        return data().services.toArray(new String[0]);
    }

    /** Selects a listed service or "Off"; anything else is refused and changes nothing. */
    @Implementation
    protected static boolean setService(String host) {
        Data d = data();
        if (host == null || !(SERVICE_OFF.equals(host) || d.services.contains(host))) {
            return false;
        }
        synchronized (LOCK) {
            selectedService = host;
        }
        return true;
    }

    @Implementation
    protected static String getSelectedService() {
        synchronized (LOCK) {
            return selectedService;
        }
    }

    // ---------------------------------------------------------------------------------------
    // User, control plane, ports, cache, test values

    /** The device id: nothing sets a user name. */
    @Implementation
    protected static String getUserName() {
        return getDeviceId();
    }

    @Implementation
    protected static void actSetControlPlane(String controlPlaneUrl) {
        synchronized (LOCK) {
            controlPlane = controlPlaneUrl;
        }
    }

    /** The URL set last, else the data file's (an unreachable example host). */
    @Implementation
    protected static String actGetControlPlane() {
        synchronized (LOCK) {
            if (controlPlane != null) {
                return controlPlane;
            }
        }
        return data().controlPlane;
    }

    @Implementation
    protected static void setAdminPort(int port) {
        synchronized (LOCK) {
            adminPort = port;
        }
    }

    /** The port set last, or the one the admin server bound; 0 before either. */
    @Implementation
    protected static int getAdminPort() {
        synchronized (LOCK) {
            return adminPort;
        }
    }

    @Implementation
    protected static void setProxyPort(int port) {
        synchronized (LOCK) {
            proxyPort = port;
        }
    }

    /** The port set last, else the base port from the data file. */
    @Implementation
    protected static int getProxyPort() {
        synchronized (LOCK) {
            if (proxyPort > 0) {
                return proxyPort;
            }
        }
        return data().basePort;
    }

    @Implementation
    protected static String proxyURLCacheGet(String url, int timoutMillis) {
        synchronized (LOCK) {
            return url == null ? null : urlCache.get(url);
        }
    }

    @Implementation
    protected static void proxyURLCachePut(String url, String content) {
        if (url == null) {
            return;
        }
        synchronized (LOCK) {
            urlCache.put(url, content);
        }
    }

    @Implementation
    protected static int getTestAdFreeSeconds() {
        return data().testAdFreeSeconds;
    }

    // ---------------------------------------------------------------------------------------
    // Proxy loop, admin server and diagnosis

    /**
     * The engine's blocking proxy loop: serves the admin pages on localhost at getAdminPort() (or
     * at an ephemeral port, then reported by getAdminPort, when none is set or it is taken) and
     * returns when stopProxy() is called. A second call while one runs returns at once.
     */
    @Implementation
    protected static void startProxy() {
        synchronized (LOCK) {
            if (proxyServer != null) {
                Log.w(TAG, "startProxy: the proxy is already running");
                return;
            }
            final int generation = ++proxyGeneration;
            HttpServer server;
            try {
                server = bindAdmin(adminPort);
            } catch (IOException e) {
                Log.e(TAG, "startProxy: cannot bind the admin server: " + e);
                return;
            }
            int port = server.getAddress().getPort();
            if (port != adminPort) {
                Log.w(TAG, "startProxy: admin port " + adminPort + " unavailable, using " + port);
                adminPort = port;
            }
            server.createContext(ADMIN_TEST_PATH, exchange -> answerAdmin(exchange, generation));
            server.start();
            proxyServer = server;
            proxyThread = Thread.currentThread();
            LOCK.notifyAll();
            Log.i(TAG, "proxy running, admin server on localhost:" + port);
            // Like the engine's loop, deaf to interrupts: only stopProxy or reset end it.
            boolean interrupted = false;
            while (proxyGeneration == generation) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        Log.i(TAG, "proxy stopped");
    }

    /** Makes a running startProxy return; does nothing when none runs. */
    @Implementation
    protected static void stopProxy() {
        stopAdminServer();
    }

    /** 0 before any diagnosis, climbing to 100 while one runs; stays at 100 once done. */
    @Implementation
    protected static int getDiagnosePercentComplete() {
        return diagnosePercent;
    }

    @Implementation
    protected static int getMaxTimeToDiagnose() {
        return data().maxTimeToDiagnose;
    }

    /** Binds the loopback address at port, or at an ephemeral port when port is 0 or taken. */
    private static HttpServer bindAdmin(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (port > 0 && port < 65536) {
            try {
                return HttpServer.create(new InetSocketAddress(loopback, port), 0);
            } catch (BindException e) {
                // taken: fall through to an ephemeral port
            }
        }
        return HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    }

    /** Answers ADMIN_TEST_PATH (and, as HttpServer matches by prefix, the paths below it). */
    private static void answerAdmin(HttpExchange exchange, int generation) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        boolean diagnose = query != null && query.matches("(.*&)?diagnose([=&].*)?");
        boolean interrupted = diagnose && !runDiagnosis(generation);
        byte[] body = (interrupted ? "<html><body><p>Diagnosis interrupted</p></body></html>"
                : report(diagnose)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(interrupted ? 503 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Stops the admin server and ends a running startProxy (and any diagnosis); returns the thread
     * that ran startProxy, or null.
     */
    private static Thread stopAdminServer() {
        HttpServer server;
        Thread thread;
        synchronized (LOCK) {
            server = proxyServer;
            thread = proxyThread;
            proxyServer = null;
            proxyThread = null;
            proxyGeneration++;
            LOCK.notifyAll();
        }
        if (server != null) {
            // Outside LOCK: stop waits for an answer under way, whose diagnosis takes LOCK.
            server.stop(0);
        }
        return thread;
    }

    /** Takes the data file's diagnose_millis, moving the percentage from 0 to 100. */
    private static boolean runDiagnosis(int generation) {
        long stepMillis = Math.max(1, data().diagnoseMillis / DIAGNOSE_STEPS);
        diagnosePercent = 0;
        for (int step = 1; step <= DIAGNOSE_STEPS; step++) {
            try {
                Thread.sleep(stepMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            synchronized (LOCK) {
                if (proxyGeneration != generation) {
                    // stopProxy or reset came first
                    return false;
                }
                diagnosePercent = step * 100 / DIAGNOSE_STEPS;
            }
        }
        return true;
    }

    private static String report(boolean diagnosed) {
        ActLicense license = new ActLicense();
        getLicense(license);
        Map<String, String> rows = new LinkedHashMap<>();
        synchronized (LOCK) {
            rows.put("License", license.currentLicenseState() + " (" + license.licenseState + ")");
            rows.put("License expiry", Long.toString(license.expiryTimeStamp));
            rows.put("Bytes remaining", Long.toString(license.bytesRemaining));
            rows.put("VPN connected", Boolean.toString(connected));
            rows.put("Region", curRegionLabel == null ? String.valueOf(curAccelerator)
                    : curRegionLabel + " (" + curAccelerator + ")");
            rows.put("Service", selectedService);
            rows.put("Device ID", String.valueOf(deviceId));
            rows.put("User", String.valueOf(deviceId));
            rows.put("Admin port", Integer.toString(adminPort));
            rows.put("Proxy port", Integer.toString(proxyPort > 0 ? proxyPort : data().basePort));
            rows.put("Control plane", controlPlane != null ? controlPlane : data().controlPlane);
            rows.put("Network", reachabilityName(reachability) + (ssid == null ? "" : " (" + ssid + ")"));
            rows.put("Diagnosis", diagnosed ? "complete (" + diagnosePercent + "%)" : "not run");
        }
        StringBuilder html = new StringBuilder();
        html.append("<html><head><title>Act client diagnosis</title></head><body>\n");
        html.append("<h1>Act client diagnosis</h1>\n<table>\n");
        for (Map.Entry<String, String> row : rows.entrySet()) {
            html.append("<tr><th>").append(escape(row.getKey())).append("</th><td>")
                    .append(escape(row.getValue())).append("</td></tr>\n");
        }
        html.append("</table>\n</body></html>\n");
        return html.toString();
    }

    private static String reachabilityName(int type) {
        switch (type) {
            case ActAPI.WIFI_REACHABLE: return "wifi";
            case ActAPI.WWAN_REACHABLE: return "mobile";
            case ActAPI.ETH_REACHABLE: return "ethernet";
            case ActAPI.OTHER_REACHABLE: return "other";
            default: return "not reachable";
        }
    }

    private static String escape(String s) {
        if (s == null) {
            return "null";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------------------------------
    // The host's part: acting as the engine, and looking at its state

    /** Sends event id to the registered IActEventHandler.actEvent, posted on the main looper. */
    public static void sendEvent(final int id) {
        final IActEventHandler handler;
        synchronized (LOCK) {
            handler = eventHandler;
        }
        if (handler == null) {
            Log.w(TAG, "event " + id + " dropped: no event handler registered");
            return;
        }
        post(() -> handler.actEvent(id));
    }

    /**
     * Asks the registered handler's actBlockingEvent on the calling thread, as the engine waits for
     * the answer (118 reward info, 121 app config). Null when no handler is registered.
     */
    public static String askBlocking(int id) {
        IActEventHandler handler;
        synchronized (LOCK) {
            handler = eventHandler;
        }
        return handler == null ? null : handler.actBlockingEvent(id);
    }

    /** Shows msg through the registered generic alert handler, posted on the main looper. */
    public static void sendAlert(final String msg) {
        final IActGenericAlertHandler handler;
        synchronized (LOCK) {
            handler = genericAlertHandler;
        }
        if (handler == null) {
            Log.w(TAG, "alert dropped: no alert handler registered");
            return;
        }
        post(() -> handler.showAlert(msg));
    }

    /** Announces a new release through the registered handler, posted on the main looper. */
    public static void sendNewRelease(final String msg, final String url) {
        final IActNewReleaseAlertHandler handler;
        synchronized (LOCK) {
            handler = newReleaseAlertHandler;
        }
        if (handler == null) {
            Log.w(TAG, "new release dropped: no new release handler registered");
            return;
        }
        post(() -> handler.alertNewRelease(msg, url));
    }

    /** Replaces the data file's contents until reset (null goes back to the file). */
    public static void setDataJson(String json) {
        synchronized (LOCK) {
            dataJsonOverride = json;
            data = null;
        }
    }

    /** Waits up to timeoutMillis for startProxy to be serving; true if it is. */
    public static boolean awaitProxyRunning(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            while (proxyServer == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                LOCK.wait(left);
            }
            return true;
        }
    }

    /** The device id given to actSetDeviceId, or null. */
    public static String getDeviceId() {
        synchronized (LOCK) {
            return deviceId;
        }
    }

    /** Stops a running proxy loop and forgets all state; runs after every test. */
    @Resetter
    public static void reset() {
        Thread thread = stopAdminServer();
        synchronized (LOCK) {
            clearState();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Internals

    /** Call with LOCK held (or from the class initializer). */
    private static void clearState() {
        dataJsonOverride = null;
        data = null;
        licenseState = ActLicense.LICENSE_STATE_UNKNOWN;
        bytesRemaining = 0;
        expiryTimeStamp = 0;
        connected = false;
        reachability = ActAPI.NOT_REACHABLE;
        ssid = null;
        curAccelerator = null;
        curRegionLabel = null;
        selectedService = SERVICE_OFF;
        inited = false;
        deviceId = null;
        controlPlane = null;
        adminPort = 0;
        proxyPort = 0;
        urlCache.clear();
        eventHandler = null;
        genericAlertHandler = null;
        newReleaseAlertHandler = null;
        diagnosePercent = 0;
    }

    private static void markInited() {
        synchronized (LOCK) {
            inited = true;
        }
    }

    /** The licence server refuses: the licence drops to sponsored, keeping its expiry. */
    private static void refuseLicense() {
        synchronized (LOCK) {
            licenseState = ActLicense.LICENSE_STATE_SPONSOR;
        }
    }

    /** Reads the data file again; a selected service no longer offered falls back to "Off". */
    private static void rereadRegions() {
        synchronized (LOCK) {
            data = null;
        }
        Data d = data();
        synchronized (LOCK) {
            if (!SERVICE_OFF.equals(selectedService) && !d.services.contains(selectedService)) {
                selectedService = SERVICE_OFF;
            }
        }
    }

    private static Data data() {
        synchronized (LOCK) {
            if (data == null) {
                String json = dataJsonOverride != null ? dataJsonOverride : readDataResource();
                try {
                    data = new Data(new JSONObject(json));
                } catch (JSONException e) {
                    throw new IllegalStateException("bad act client data: " + e.getMessage(), e);
                }
            }
            return data;
        }
    }

    private static String readDataResource() {
        ClassLoader[] loaders = {
                ShadowActAPI.class.getClassLoader(), Thread.currentThread().getContextClassLoader()
        };
        for (ClassLoader loader : loaders) {
            if (loader == null) {
                continue;
            }
            try (InputStream in = loader.getResourceAsStream(DATA_RESOURCE)) {
                if (in == null) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + DATA_RESOURCE, e);
            }
        }
        throw new IllegalStateException(DATA_RESOURCE + " is not on the test class path");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
