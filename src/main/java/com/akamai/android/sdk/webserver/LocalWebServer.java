package com.akamai.android.sdk.webserver;

import com.akamai.android.sdk.Logger;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Local HTTP server that serves cached media files from the given root folders.
 */
class LocalWebServer extends NanoHTTPD {

    private final String hostname;
    private final int port;
    private final List<File> rootDirs;
    private final boolean verbose;
    /**
     * Asked in this order for each root; the first provider that accepts the URI answers.
     */
    private final List<ResponseProvider> providers =
            Collections.<ResponseProvider>singletonList(new FileResponseProvider());

    /**
     * Port 0 lets the system pick a free port, which getPort reports once startServer has
     * returned.
     */
    LocalWebServer(String hostname, int port, List<File> rootDirs, boolean verbose) {
        super(hostname, port);
        this.hostname = hostname;
        this.port = port;
        this.rootDirs = rootDirs;
        this.verbose = verbose;
    }

    void startServer() throws IOException {
        // Returns once the socket is bound; requests are handled on daemon threads.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    void stopServer() {
        stop();
    }

    boolean isServerRunning() {
        return isAlive();
    }

    int getPort() {
        return getListeningPort();
    }

    /**
     * The URI comes percent-decoded from NanoHTTPD. The roots come from a set, so no root is
     * preferred: the first root holding the file serves it, and anything else is 404.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (verbose) {
            Logger.d("LocalWebServer: " + session.getMethod() + " " + uri);
        }
        // Roots are tried in list order, so when two roots hold the same path the earlier root
        // wins.
        for (File rootDir : rootDirs) {
            for (ResponseProvider provider : providers) {
                if (provider.canServe(uri, rootDir)) {
                    // The MIME type is chosen from the file extension in the URI.
                    return provider.serve(uri, session.getHeaders(), session, rootDir, getMimeTypeForFile(uri));
                }
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}
