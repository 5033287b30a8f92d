/*
 * Gives an HttpsURLConnection face to an AkaURLConnection. Nearly every request and response
 * method forwards to the delegate, so settings made here live in the delegate, not in the
 * inherited HttpsURLConnection state. TLS details come from the delegate's inner connection and
 * are available only after it connects. The hostname verifier and socket factory are set on both
 * objects. connect copies the delegate's connected flag into the inherited field.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS counterpart of AkaURLConnection. It wraps an AkaURLConnection built from the same URL and
 * forwards to it; the TLS getters read the session of the underlying connection.
 */
public class AkaSURLConnection extends HttpsURLConnection {

    /**
     * Holds every request setting and the actual response.
     */
    private final AkaURLConnection delegate;

    /**
     * The delegate is built from the same URL before any setting arrives, because every setter
     * forwards to it.
     */
    protected AkaSURLConnection(URL url) throws IOException {
        super(url);
        delegate = new AkaURLConnection(url);
    }

    /**
     * Must be set before connect().
     */
    protected void setProxy(Proxy proxy) {
        delegate.setProxy(proxy);
    }

    /**
     * The network connection that carries the TLS session; a response served from the cache has
     * none.
     */
    private HttpsURLConnection secureConnection() {
        URLConnection connection = delegate.getConnection();
        // Rejected when the delegate is not connected, when getType() is 0, or when the inner
        // connection is not HTTPS. getCipherSuite and getLocalCertificates pass the
        // IllegalStateException on to their callers.
        if (!delegate.isConnected() || delegate.getType() == 0 || !(connection instanceof HttpsURLConnection)) {
            throw new IllegalStateException("No TLS session");
        }
        return (HttpsURLConnection) connection;
    }

    @Override
    public String getCipherSuite() {
        return secureConnection().getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return secureConnection().getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        // A missing session surfaces as the checked SSLPeerUnverifiedException this method
        // declares, with the same message, instead of as IllegalStateException.
        try {
            return secureConnection().getServerCertificates();
        } catch (IllegalStateException e) {
            throw new SSLPeerUnverifiedException(e.getMessage());
        }
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
        // Also set on the superclass because getHostnameVerifier is not overridden and reads the
        // superclass field.
        super.setHostnameVerifier(v);
        delegate.setHostnameVerifier(v);
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        // Kept on both objects for the same reason: getSSLSocketFactory is inherited and reads the
        // superclass field.
        super.setSSLSocketFactory(sf);
        delegate.setSSLSocketFactory(sf);
    }

    @Override
    public void connect() throws IOException {
        delegate.connect();
        // Copies the delegate's state into the inherited connected field, which this class sets
        // nowhere else.
        connected = delegate.isConnected();
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return delegate.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return delegate.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return delegate.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        return delegate.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return delegate.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return delegate.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return delegate.getHeaderFields();
    }

    /**
     * Request properties are stored only in the delegate, since every property method is
     * overridden, so the inherited request map stays empty.
     */
    @Override
    public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    /**
     * The method is kept only by the delegate, so the inherited method field keeps its default of
     * GET.
     */
    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public void setDoInput(boolean doinput) {
        delegate.setDoInput(doinput);
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        delegate.setDoOutput(dooutput);
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunklen) {
        delegate.setChunkedStreamingMode(chunklen);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    /**
     * These extras go beyond HttpsURLConnection and can be reached only through this type.
     * keepCookies is passed through unchanged.
     */
    public Map<String, String> getResponseHeaders(boolean keepCookies) {
        return delegate.getResponseHeaders(keepCookies);
    }

    public boolean isResponseFromCache() {
        return delegate.isResponseFromCache();
    }

    public boolean isUsingMultiPath() {
        return delegate.isUsingMultiPath();
    }
}
