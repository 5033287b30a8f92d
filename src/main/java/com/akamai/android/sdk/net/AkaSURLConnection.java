package com.akamai.android.sdk.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * HTTPS counterpart of AkaURLConnection. It wraps an AkaURLConnection built from the same URL and
 * forwards to it; the TLS getters read the session of the underlying connection.
 */
public class AkaSURLConnection extends HttpsURLConnection {

    protected AkaSURLConnection(URL url) throws IOException {
        super(url);
        throw new UnsupportedOperationException("[net]");
    }

    /**
     * Must be set before connect().
     */
    protected void setProxy(Proxy proxy) {
        throw new UnsupportedOperationException("[net]");
    }

    @Override
    public String getCipherSuite() {
        throw new UnsupportedOperationException("[net]");
    }

    @Override
    public Certificate[] getLocalCertificates() {
        throw new UnsupportedOperationException("[net]");
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        throw new UnsupportedOperationException("[net]");
    }

    @Override
    public void connect() throws IOException {
        throw new UnsupportedOperationException("[net]");
    }

    @Override
    public void disconnect() {
        throw new UnsupportedOperationException("[net]");
    }

    @Override
    public boolean usingProxy() {
        throw new UnsupportedOperationException("[net]");
    }
}
