package com.akamai.android.sdk.webserver;

import fi.iki.elonen.NanoHTTPD;
import java.io.File;
import java.util.Map;

/**
 * Interface to be implemented by response providers
 */
interface ResponseProvider {

    /**
     * Determine if this provider handle the request
     * @return boolean
     */
    boolean canServe(String uri, File rootDir);

    /**
     * Handles the request and returns an appropriate response
     * @return Response
     */
    NanoHTTPD.Response serve(String uri, Map<String, String> header, NanoHTTPD.IHTTPSession session, File rootDir, String mimeType);

}
