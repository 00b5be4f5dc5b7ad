package com.common.android.system;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Plays the store's app page, which checkAppVersion reads from its fixed https address: the JVM's
 * ProxySelector sends https to a proxy on 127.0.0.1 that ends the tunnel with a test certificate
 * for play.google.com (store-tls.p12) and answers with {@link #page}. Each request line lands in
 * {@link #lastRequest}.
 */
class StorePageServer implements AutoCloseable {
    volatile String page = "";
    volatile String lastRequest;
    private final ServerSocket server;
    private final ProxySelector previousProxy = ProxySelector.getDefault();
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    StorePageServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = StorePageServer.class.getResourceAsStream("/store-tls.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    readHead(socket.getInputStream());
                    socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
                    tls.setUseClientMode(false);
                    lastRequest = readHead(tls.getInputStream()).split("\r\n")[0];
                    byte[] body = page.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = tls.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                    tls.close();
                } catch (IOException e) {
                    // the next connection is served
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getInetAddress(), server.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("https".equals(uri.getScheme()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** Reads a request head up to its empty line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("closed");
            }
            head.append((char) c);
        }
        return head.toString();
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(previousProxy);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        server.close();
    }
}
