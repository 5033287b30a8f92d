package com.akamai.android.sdk.quicinterface;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * QUIC transport backed by Cronet. The implementation, com.akamai.android.sdk.quic.AkaCronetEngineImpl
 * with a public (Context) constructor, is loaded by name and may be absent.
 */
public interface IAkaCronetEngine {

    /**
     * (Re)builds the engine with QUIC enabled; each host in quicHintHosts gets a QUIC hint.
     * @param quicHintHosts hosts known to speak QUIC, or null for none
     */
    void buildEngine(List<String> quicHintHosts);

    /**
     * Opens a connection for url through the engine; the result is an HttpURLConnection.
     */
    URLConnection getUrlConnection(Context context, URL url) throws IOException;
}
