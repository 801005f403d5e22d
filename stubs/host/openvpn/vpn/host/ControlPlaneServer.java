/*
 * Stands in for the VPN's control plane (the licence server the app reports store purchases to):
 * a local HTTP server on an ephemeral loopback port. As a licence server it always refuses, so
 * GET /api/device/purchase answers {"status":"invalid"} whatever it is sent. It keeps every request
 * it received, with its Authorization header, so a test can check that a report arrived. Point the
 * act client at it with ActAPI.actSetControlPlane(server.start()).
 */
package openvpn.vpn.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ControlPlaneServer {

    public static final String PURCHASE_PATH = "/api/device/purchase";

    /** One request the control plane received. */
    public static final class Received {
        public final String method;
        public final String path;
        /** The raw query after '?', or null. */
        public final String query;
        /** Decoded query parameters, first value of each name. */
        public final Map<String, String> params;
        /** The Authorization header as sent, or null. */
        public final String authorization;
        /** All headers, names in lower case. */
        public final Map<String, String> headers;

        Received(LocalHttpServer.Request request) {
            method = request.method;
            path = request.path;
            query = request.query;
            params = Collections.unmodifiableMap(request.queryParams());
            authorization = request.header("Authorization");
            headers = request.headers();
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The user of a "Basic" Authorization header, or null when there is none. */
        public String basicUser() {
            String credentials = basicCredentials();
            if (credentials == null) {
                return null;
            }
            int colon = credentials.indexOf(':');
            return colon < 0 ? credentials : credentials.substring(0, colon);
        }

        /** The decoded "user:password" of a "Basic" Authorization header, or null. */
        public String basicCredentials() {
            if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            try {
                byte[] decoded = Base64.getDecoder().decode(authorization.substring(6).trim());
                return new String(decoded, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query)
                    + " Authorization=" + authorization;
        }
    }

    private final List<Received> requests = new ArrayList<>();
    private LocalHttpServer server;
    private String baseUrl;

    /** Starts on an ephemeral localhost port and returns the base URL, "http://localhost:PORT". */
    public synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        LocalHttpServer s = new LocalHttpServer("control-plane", this::answer);
        int port = s.bind(0);
        s.serveInBackground();
        server = s;
        baseUrl = "http://localhost:" + port;
        return baseUrl;
    }

    /** Stops serving and frees the port. The received requests are kept. */
    public synchronized void stop() {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    /** The base URL while started, else null. */
    public synchronized String getBaseUrl() {
        return server == null ? null : baseUrl;
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getPort();
    }

    /** A copy of every request received so far, oldest first. */
    public synchronized List<Received> getRequests() {
        return new ArrayList<>(requests);
    }

    /** A copy of the requests received for path (without the query), oldest first. */
    public synchronized List<Received> getRequests(String path) {
        List<Received> matching = new ArrayList<>();
        for (Received received : requests) {
            if (received.path.equals(path)) {
                matching.add(received);
            }
        }
        return matching;
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    /**
     * Waits up to timeoutMillis for a request to path and returns the first one received, or null
     * if none came in time. Requests already received count.
     */
    public synchronized Received awaitRequest(String path, long timeoutMillis)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Received received : requests) {
                if (received.path.equals(path)) {
                    return received;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private LocalHttpServer.Response answer(LocalHttpServer.Request request) {
        synchronized (this) {
            requests.add(new Received(request));
            notifyAll();
        }
        if (PURCHASE_PATH.equals(request.path)) {
            // The licence server never grants: every receipt is refused.
            return LocalHttpServer.Response.json(200, "{\"status\":\"invalid\"}");
        }
        return LocalHttpServer.Response.json(404,
                "{\"status\":\"fail\", \"reason\":\"unknown path\"}");
    }
}
