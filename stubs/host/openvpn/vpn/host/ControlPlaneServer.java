/*
 * Stands in for the VPN's control plane (the licence server the app reports store purchases to):
 * the JDK's HttpServer on an ephemeral loopback port. As a licence server it always refuses, so
 * GET /api/device/purchase answers {"status":"invalid"} whatever it is sent; other paths get a 404.
 * It keeps every request it received, with its Authorization header, so a test can check that a
 * report arrived. Point the act client at it with ActAPI.actSetControlPlane(server.start()).
 */
package openvpn.vpn.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ControlPlaneServer {

    public static final String PURCHASE_PATH = "/api/device/purchase";

    /** One request the control plane received. */
    public static final class Received {
        public final String path;
        /** Decoded query parameters, first value of each name. */
        private final Map<String, String> params = new HashMap<>();
        /** The Authorization header as sent, or null. */
        private final String authorization;

        Received(HttpExchange exchange) {
            path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.putIfAbsent(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The user of a "Basic" Authorization header, or null when there is none. */
        public String basicUser() {
            if (authorization == null || !authorization.startsWith("Basic ")) {
                return null;
            }
            byte[] credentials = Base64.getDecoder().decode(authorization.substring(6).trim());
            return new String(credentials, StandardCharsets.UTF_8).split(":", 2)[0];
        }
    }

    private final List<Received> requests = new ArrayList<>();
    private HttpServer server;

    /** Starts on an ephemeral localhost port and returns the base URL, "http://localhost:PORT". */
    public synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::answer);
            server.start();
        }
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Stops serving and frees the port. The received requests are kept. */
    public void stop() {
        HttpServer s;
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null) {
            // Outside the lock: stop waits for an answer under way, which takes it.
            s.stop(0);
        }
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

    /**
     * Waits up to timeoutMillis for a request to path and returns the first one received, or null
     * if none came in time. Requests already received count.
     */
    public synchronized Received awaitRequest(String path, long timeoutMillis)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        List<Received> matching;
        while ((matching = getRequests(path)).isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return matching.get(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Received received = new Received(exchange);
        synchronized (this) {
            requests.add(received);
            notifyAll();
        }
        // The licence server never grants: every receipt is refused.
        boolean purchase = PURCHASE_PATH.equals(received.path);
        byte[] body = (purchase ? "{\"status\":\"invalid\"}"
                : "{\"status\":\"fail\", \"reason\":\"unknown path\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(purchase ? 200 : 404, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
