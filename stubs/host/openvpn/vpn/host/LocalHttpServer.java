/*
 * Stands in for the web servers the app talks to on the device (the act client's admin pages) and
 * beyond it (the control plane): a tiny HTTP/1.1 server on the loopback address, one request per
 * connection, whose answers come from a handler written by the host's part. Host side only.
 */
package openvpn.vpn.host;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalHttpServer implements Closeable {

    /** Answers one request; an exception becomes a 500 answer. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** A received request: method, request target split into path and raw query, and headers. */
    public static final class Request {
        public final String method;
        public final String target;
        public final String path;
        /** The raw query after '?', or null when the target has none. */
        public final String query;
        private final Map<String, String> headers;

        Request(String method, String target, Map<String, String> headers) {
            this.method = method;
            this.target = target;
            int q = target.indexOf('?');
            this.path = q < 0 ? target : target.substring(0, q);
            this.query = q < 0 ? null : target.substring(q + 1);
            this.headers = Collections.unmodifiableMap(headers);
        }

        /** The header's value, matched ignoring case, or null. */
        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** Header names in lower case, as received. */
        public Map<String, String> headers() {
            return headers;
        }

        public boolean hasQueryParam(String name) {
            return queryParams().containsKey(name);
        }

        /** The decoded value of the first parameter with that name, "" for a bare name, or null. */
        public String queryParam(String name) {
            return queryParams().get(name);
        }

        public Map<String, String> queryParams() {
            Map<String, String> params = new LinkedHashMap<>();
            if (query == null || query.isEmpty()) {
                return params;
            }
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.putIfAbsent(key, value);
            }
            return params;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // A malformed escape is kept as sent.
                return s;
            }
        }

        @Override
        public String toString() {
            return method + " " + target;
        }
    }

    /** An answer; the body is sent as UTF-8. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final String body;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? "" : body;
        }

        public static Response json(int status, String body) {
            return new Response(status, "application/json", body);
        }

        public static Response html(int status, String body) {
            return new Response(status, "text/html", body);
        }
    }

    private static final int READ_TIMEOUT_MILLIS = 10_000;
    private static final int MAX_LINE = 16 * 1024;

    private final String name;
    private final Handler handler;
    private final Set<Socket> openConnections = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket serverSocket;
    private volatile boolean closed;

    public LocalHttpServer(String name, Handler handler) {
        this.name = name;
        this.handler = handler;
    }

    /** Binds the loopback address at port (0 for an ephemeral one) and returns the bound port. */
    public synchronized int bind(int port) throws IOException {
        if (serverSocket != null) {
            throw new IllegalStateException(name + " is already bound to port " + getPort());
        }
        ServerSocket socket = new ServerSocket();
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        serverSocket = socket;
        if (closed) {
            // close() ran before the bind finished: do not leave the port open.
            socket.close();
        }
        return socket.getLocalPort();
    }

    /** Binds at port, or at an ephemeral port when port is 0 or already taken. */
    public int bindPreferring(int port) throws IOException {
        if (port > 0 && port < 65536) {
            try {
                return bind(port);
            } catch (BindException e) {
                // taken: fall through to an ephemeral port
            }
        }
        return bind(0);
    }

    /** The bound port, or -1 before bind. */
    public int getPort() {
        ServerSocket socket = serverSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Accepts connections on the calling thread until close(), answering each on its own daemon
     * thread.
     */
    public void serve() {
        ServerSocket socket = serverSocket;
        if (socket == null) {
            throw new IllegalStateException(name + " is not bound");
        }
        while (!closed) {
            final Socket connection;
            try {
                connection = socket.accept();
            } catch (IOException e) {
                if (closed || socket.isClosed()) {
                    return;
                }
                continue;
            }
            openConnections.add(connection);
            Thread worker = new Thread(() -> answer(connection), name + "-connection");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** Runs serve() on a daemon thread. */
    public Thread serveInBackground() {
        Thread thread = new Thread(this::serve, name + "-accept");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Stops accepting, drops open connections and frees the port. Safe to call more than once. */
    @Override
    public void close() {
        closed = true;
        ServerSocket socket;
        synchronized (this) {
            socket = serverSocket;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        for (Socket connection : openConnections) {
            closeQuietly(connection);
        }
        openConnections.clear();
    }

    private void answer(Socket connection) {
        try {
            connection.setSoTimeout(READ_TIMEOUT_MILLIS);
            InputStream in = connection.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                write(connection, new Response(400, "text/plain", "bad request line"));
                return;
            }
            Map<String, String> headers = new LinkedHashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.putIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }
            skipBody(in, headers.get("content-length"));
            Request request = new Request(parts[0], parts[1], headers);
            Response response;
            try {
                response = handler.handle(request);
            } catch (Exception e) {
                response = new Response(500, "text/plain", name + ": " + e);
            }
            if (response == null) {
                response = new Response(404, "text/plain", "not found: " + request.path);
            }
            write(connection, response);
        } catch (IOException e) {
            // the client went away or the server was closed
        } finally {
            openConnections.remove(connection);
            closeQuietly(connection);
        }
    }

    private static void skipBody(InputStream in, String contentLength) throws IOException {
        if (contentLength == null) {
            return;
        }
        long remaining;
        try {
            remaining = Long.parseLong(contentLength.trim());
        } catch (NumberFormatException e) {
            return;
        }
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    private static void write(Socket connection, Response response) throws IOException {
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n"
                + "Content-Type: " + response.contentType + "; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        OutputStream out = connection.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }

    /** One CRLF- or LF-terminated ISO-8859-1 line without its terminator; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                break;
            }
            if (line.size() >= MAX_LINE) {
                throw new IOException("line too long");
            }
            line.write(b);
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
