package com.akamai.android.sdk.internal;

import android.content.Context;

import com.akamai.android.sdk.util.AnaUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Apache HTTP clients for the SDK's server requests. Request parameters such as
 * ClientPNames.HANDLE_REDIRECTS set on a request override the client defaults.
 */
class HttpClientFactory {

    /**
     * The socket timeout is per read: a server that sends nothing for 60 s fails the request,
     * while a slow but steady body does not.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 60000;

    private HttpClientFactory() {
    }

    /**
     * Each call gets its own client, so a response whose body is never read holds no pooled
     * connection that another request would wait for.
     */
    static HttpClient getHttpClient(Context context) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MS);
        // Every request carries the SDK's user agent string.
        HttpProtocolParams.setUserAgent(params, AnaUtils.getUserAgentString(context));
        return new DefaultHttpClient(params);
    }
}
