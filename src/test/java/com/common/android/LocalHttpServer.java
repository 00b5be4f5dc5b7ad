/*
 * In-process HTTP server for tests, built on the JDK's com.sun.net.httpserver. The constructor
 * registers one handler for every path and starts listening. Tests then fill files or others at
 * any time, point the code under test at url(path), and read hits afterwards. The maps are
 * concurrent and others is volatile because the handler runs on server threads while the test
 * thread writes and reads them.
 */
package com.common.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 (a free port) that answers with the bytes put in {@link #files} under
 * the request's path, else with {@link #others}, else 404, and counts the requests by path.
 */
public class LocalHttpServer implements AutoCloseable {
    /** A 1x1 PNG image. */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Keys are exact paths without the query string, as getPath returns them, for example
     * "/p.png".
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public volatile byte[] others;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Port 0 lets the OS pick a free port, and backlog 0 asks for the system default.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public LocalHttpServer() throws IOException {
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the body is looked up, so requests answered with 404 count too. Tests
            // use this to check how often a missing asset was fetched.
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            byte[] body = files.getOrDefault(path, others);
            // A length of -1 tells HttpServer there is no body, as for the 404. A 200 announces
            // exactly body.length bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            // Ends the exchange in both cases, including the 404 that never opened the response
            // stream.
            exchange.close();
        });
        server.start();
    }

    /** The address of path ("/name") on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Requests for path so far. */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    /** Requests for any path so far. */
    public int hits() {
        return hits.values().stream().mapToInt(AtomicInteger::get).sum();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
