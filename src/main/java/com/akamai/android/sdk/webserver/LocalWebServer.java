package com.akamai.android.sdk.webserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Local HTTP server that serves cached media files from the given root folders.
 */
class LocalWebServer extends NanoHTTPD {

    private final String hostname;
    private final int port;
    private final List<File> rootDirs;
    private final boolean verbose;

    LocalWebServer(String hostname, int port, List<File> rootDirs, boolean verbose) {
        super(hostname, port);
        this.hostname = hostname;
        this.port = port;
        this.rootDirs = rootDirs;
        this.verbose = verbose;
    }

    void startServer() throws IOException {
        throw new UnsupportedOperationException("[media-server]");
    }

    void stopServer() {
        throw new UnsupportedOperationException("[media-server]");
    }

    boolean isServerRunning() {
        throw new UnsupportedOperationException("[media-server]");
    }

    int getPort() {
        throw new UnsupportedOperationException("[media-server]");
    }
}
