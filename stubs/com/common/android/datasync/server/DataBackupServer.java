/*
 * Replacement backup server for DataBackupURLHelper: a stand-in written for this project, not a
 * real service. A JDK HttpServer that keeps JSON documents in memory by path for as long as it
 * runs: PUT /User/<userID> stores a user's {"profile","timestamp"} (and likewise
 * /ManualResotreInfo/<userID> the manual restore record), GET returns the stored body or 404.
 *
 * Start:  java -cp target/classes com.common.android.datasync.server.DataBackupServer [port] [host]
 * (defaults 8080 and 127.0.0.1), then point the app at it with the system property or manifest
 * meta-data "DataBackupURL" = http://<host>:<port>.
 */
package com.common.android.datasync.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataBackupServer {
    private final HttpServer server;
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();

    /**
     * Port 0 picks a free port.
     */
    public DataBackupServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getRawPath();
                String method = exchange.getRequestMethod();
                byte[] reply = new byte[0];
                int code;
                if ("PUT".equals(method)) {
                    documents.put(path, readAll(exchange.getRequestBody()));
                    code = 200;
                } else if ("GET".equals(method)) {
                    byte[] stored = documents.get(path);
                    code = stored == null ? 404 : 200;
                    if (stored != null) {
                        reply = stored;
                        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    }
                } else {
                    code = 405;
                }
                exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
                if (reply.length > 0) {
                    exchange.getResponseBody().write(reply);
                }
                exchange.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The base URL to set as "DataBackupURL".
     */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        DataBackupServer server = new DataBackupServer(host, port);
        server.start();
        System.out.println("Data backup server listening on " + server.getUrl());
    }
}
