/*
 * Installs, once per process, a URL stream handler factory that sends http and https URLs through
 * AkaURLStreamHandler. Before that it loads the platform's own HTTP and HTTPS handlers by class
 * name into static fields. If either handler cannot be loaded, or the JVM rejects the factory,
 * initialized stays false and a later call tries again.
 */
package com.akamai.android.sdk.net;

import android.os.Build;

import com.akamai.android.sdk.Logger;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * ProtocolInitializer helper class.
 *
 */
class ProtocolInitializer {

    /**
     * True only after the factory has been accepted.
     */
    static boolean initialized;

    static URLStreamHandler httpHandler;
    static URLStreamHandler httpsHandler;

    /**
     * install method.
     */
    static synchronized void install() {
        Logger.dd("AkaDefProtocolInit: def protocol init");
        if (initialized) {
            return;
        }

        // Load the platform's default HTTP and HTTPS stream handlers.
        httpHandler = createHandler(false);
        httpsHandler = createHandler(true);

        if (httpsHandler == null || httpHandler == null) {
            return;
        }
        try {
            // URL accepts a factory only once per JVM, and a second attempt throws an Error; the
            // catch on Throwable covers that case.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (protocol.equals("http") || protocol.equals("https")) {
                        final boolean isHttps = protocol.equals("https");
                        return new AkaURLStreamHandler(isHttps);
                    }
                    // Returning null for other protocols lets URL fall back to its built-in
                    // handler.
                    return null;
                }
            });
            initialized = true;
        } catch (Throwable t) {
            initialized = false;
            Logger.dd("AkaDefProtocolInit: TP monitoring will not work");
        }
    }

    private static URLStreamHandler createHandler(boolean https) {
        int version = Build.VERSION.SDK_INT;
        // KitKat and later use okhttp-based handler classes, and older releases use libcore ones.
        // A failure to load or instantiate either gives null.
        String c = version >= Build.VERSION_CODES.KITKAT
                   ? (https ? "com.android.okhttp.HttpsHandler" : "com.android.okhttp.HttpHandler")
                   : (https ? "libcore.net.http.HttpsHandler" : "libcore.net.http.HttpHandler");
        try {
            Class<?> cls = Class.forName(c);
            return (URLStreamHandler) cls.newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
