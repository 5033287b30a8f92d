package com.soltefen.urbancrawlapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.UrbanCrawlBackend;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.function.BooleanSupplier;

/**
 * The backend stand-in on one local port per JVM, set as urbancrawl.base_url before Constants reads
 * it, and waiting for background work.
 */
final class TestSupport {

    /**
     * Computed once when the class loads, so every test in the JVM shares one port and one base
     * URL.
     */
    static final int PORT = port();

    private static int port() {
        String url = System.getProperty("urbancrawl.base_url");
        // A base URL that is already set wins. A URL without an explicit port gives -1.
        if (url != null) return URI.create(url).getPort();
        // Port 0 lets the OS pick a free port. The socket is closed again before the backend binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("urbancrawl.base_url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static UrbanCrawlBackend start() throws IOException {
        return new UrbanCrawlBackend(PORT, "stubs/backend/data.json");
    }

    /** Runs the main looper until done holds (background work finishes on real threads). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s. It returns without failing, so callers assert
        // afterwards.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
