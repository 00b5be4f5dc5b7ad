/*
 * Sends HttpsURLConnection traffic to a local socket. The constructor installs a TLS socket
 * factory that trusts the test key store, and a ProxySelector that routes every https URI to a
 * proxy thread serving one connection at a time. That thread reads the CONNECT head, reports the
 * tunnel established, turns the same socket into a server-side TLS socket, then records the inner
 * request and answers it. close restores the previous JVM-wide selector and factory and ends the
 * accept loop, so every test must close it.
 */
package com.common.android;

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
 * Plays the https pages the app reads from addresses it names (the network check URL, the store
 * page): the JVM's ProxySelector sends https to a proxy on 127.0.0.1 that ends the tunnel itself
 * with a test certificate for those hosts (test-tls.p12), keeps the request line and answers 200
 * with {@link #page}.
 */
public class LocalHttpsPeer implements AutoCloseable {
    /**
     * Read by the serving thread for each answer, so a test may change it between requests.
     */
    public volatile String page = "ok";
    /**
     * Only the first line of the latest inner request head, for example method, path and version.
     * It is null until one has been served.
     */
    public volatile String lastRequest;
    /**
     * Bound to loopback on a free port with a backlog of 50. The proxy below uses this socket's
     * own address and port.
     */
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * Captured at construction, before the constructor replaces the defaults, so close can put
     * them back.
     */
    private final ProxySelector previousProxy = ProxySelector.getDefault();
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    public LocalHttpsPeer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LocalHttpsPeer.class.getResourceAsStream("/test-tls.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store serves as trust store, so clients accept the certificate this peer
        // presents.
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Replaces the JVM-wide default for every HttpsURLConnection created afterwards in this
        // process, until close.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        Thread thread = new Thread(() -> {
            // close() makes accept throw. The exception is caught below, and the loop then sees
            // the closed socket and stops.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    readHead(socket.getInputStream());
                    // The CONNECT head is read and discarded. The client starts TLS only after
                    // this status line.
                    socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Wraps the connected socket with autoClose false, so closing the TLS socket
                    // leaves the plain one to the try-with-resources.
                    SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
                    // Server mode makes this side answer the client's handshake. The handshake
                    // happens on the first read below.
                    tls.setUseClientMode(false);
                    // Only the head is read, so any request body is ignored.
                    lastRequest = readHead(tls.getInputStream()).split("\r\n")[0];
                    byte[] body = page.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = tls.getOutputStream();
                    // Content-Length lets the client read the page without waiting for the
                    // connection to close.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    tls.close();
                } catch (IOException e) {
                    // the next connection is served
                }
            }
        });
        // Daemon, so this thread never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getInetAddress(), server.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Plain http, including LocalHttpServer traffic, goes direct.
                return Collections.singletonList("https".equals(uri.getScheme()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /**
     * Reads byte by byte up to and including the blank line that ends a head, so none of the
     * following TLS handshake bytes are consumed. Each byte becomes a char, which suits ASCII
     * heads. If the stream ends first, it throws and that connection is dropped.
     */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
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
        // The JVM defaults are restored first, then the socket is closed, which also ends the
        // serving loop.
        ProxySelector.setDefault(previousProxy);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        server.close();
    }
}
