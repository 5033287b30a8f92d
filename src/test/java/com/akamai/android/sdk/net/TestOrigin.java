/*
 * Runs a loopback HTTP or HTTPS server on the JDK's com.sun.net.httpserver so tests can see
 * exactly what their clients sent. put registers a body and header lines per path. A single "/"
 * context sends every request to handle, which records it, reads its body, waits delayMs, and then
 * chooses 404, 304, 201, 301 or 200. The recording lists and the file map are concurrent
 * collections because the server's threads write them while test threads read them. read and open
 * are helpers for tests that go through the SDK's URL stream handler. tls builds one self-signed
 * SSLContext that is shared by every HTTPS origin.
 */
package com.akamai.android.sdk.net;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An origin for the tests on a loopback address: it serves the files it is given with their
 * headers (a file with a Location header is a 301), answers conditional GETs from the ETag or
 * Last-Modified, echoes POST and PUT bodies with 201 and records every request. HTTPS uses a certificate for 127.0.0.1 made with keytool at first use.
 */
final class TestOrigin {
    /**
     * Built at most once and shared by every HTTPS origin. It is only touched inside the
     * synchronized tls().
     */
    private static SSLContext tls;

    /**
     * Request paths in arrival order, filled in step with requests, so index i of both lists
     * describes the same request.
     */
    final List<String> paths = new CopyOnWriteArrayList<>();
    final List<Headers> requests = new CopyOnWriteArrayList<>();
    /**
     * Maps a path to an array. Index 0 is the body, and each later entry is one "Name: value"
     * header line.
     */
    private final Map<String, String[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    /**
     * Milliseconds each request waits before it is answered. The default is 0.
     */
    volatile int delayMs;

    /**
     * With port 0 the system picks a free port, and port() reports it. A backlog of 0 lets
     * HttpServer use the system default.
     */
    TestOrigin(String address, int port, boolean https) throws Exception {
        InetSocketAddress socket = new InetSocketAddress(address, port);
        if (https) {
            HttpsServer s = HttpsServer.create(socket, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server = s;
        } else {
            server = HttpServer.create(socket, 0);
        }
        // The one context at "/" matches every path, so unregistered paths also reach handle and
        // are answered 404.
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves body at path with the given "Name: value" headers. */
    TestOrigin put(String path, String body, String... headers) {
        // For example, put("/a", "x", "A: 1") stores {"x", "A: 1"}.
        String[] file = new String[headers.length + 1];
        file[0] = body;
        System.arraycopy(headers, 0, file, 1, headers.length);
        // A second put for the same path replaces the first. Returning this allows chaining, as in
        // new TestOrigin(...).put(...).
        files.put(path, file);
        return this;
    }

    int port() {
        // The port actually bound, which is needed when the constructor was given port 0.
        return server.getAddress().getPort();
    }

    String url(String path) {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://" + server.getAddress().getHostString() + ":" + port() + path;
    }

    void stop() {
        // A delay of 0 closes the server without waiting for exchanges in progress.
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Recording happens before the path lookup, so requests for unknown paths are counted too.
        // The 404 tests rely on that count.
        paths.add(path);
        requests.add(ex.getRequestHeaders());
        // The body is read in full before any response, so POST and PUT can echo it.
        byte[] in = ex.getRequestBody().readAllBytes();
        try {
            // A zero delay returns at once. An interrupt only cuts the wait short.
            Thread.sleep(delayMs);
        } catch (InterruptedException ignored) {
        }
        String[] file = files.get(path);
        if (file == null) {
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        Headers out = ex.getResponseHeaders();
        for (int i = 1; i < file.length; i++) {
            // The split happens only at the first ": ", so a header value may itself contain ": ".
            String[] kv = file[i].split(": ", 2);
            out.add(kv[0], kv[1]);
        }
        String etag = out.getFirst("ETag");
        String lastModified = out.getFirst("Last-Modified");
        String inm = ex.getRequestHeaders().getFirst("If-None-Match");
        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        // If-None-Match wins whenever it is present, and then only an exact ETag match gives 304.
        // Otherwise If-Modified-Since must equal Last-Modified as a string. For example, a file
        // with ETag "v1" answers If-None-Match "v1" with 304. A file without an ETag never
        // matches, because etag is null.
        if (inm != null ? inm.equals(etag) : ims != null && ims.equals(lastModified)) {
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        // PUT is handled exactly like POST.
        boolean post = "POST".equals(ex.getRequestMethod()) || "PUT".equals(ex.getRequestMethod());
        byte[] body = post ? in : file[0].getBytes(StandardCharsets.UTF_8);
        // POST and PUT get 201 with their own body even when the file has a Location header. Other
        // methods get 301 when Location is set and 200 otherwise.
        ex.sendResponseHeaders(post ? 201 : out.containsKey("Location") ? 301 : 200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * Reads the whole body as UTF-8. HttpURLConnection throws from getInputStream for error
     * statuses, so this is meant for successful responses.
     */
    static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        // The connection is opened by the SDK's stream handler instead of the JDK's. The flag
        // tells it whether the URL is HTTPS.
        return (HttpURLConnection) new URL(null, url, new AkaURLStreamHandler(url.startsWith("https"))).openConnection();
    }

    /** A TLS context whose key and only trusted certificate are a fresh self-signed one for 127.0.0.1. */
    static synchronized SSLContext tls() throws Exception {
        // Created on first use. Later calls, from any origin, return the same context.
        if (tls == null) {
            File dir = Files.createTempDirectory("tls").toFile();
            File store = new File(dir, "origin.p12");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "origin", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "changeit").inheritIO().start();
            // A non-zero exit stops here, before an empty or partial keystore can be loaded.
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust store is the same keystore, so the context trusts exactly the certificate
            // it serves. Clients built from tls() accept the origin.
            tmf.init(ks);
            SSLContext context = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the provider use its default source.
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            tls = context;
        }
        return tls;
    }
}
