package com.akamai.android.sdk.webserver;

import fi.iki.elonen.NanoHTTPD;
import java.util.Map;

class HeaderedResponse extends NanoHTTPD.Response {
    private Map<String, String> headers;

    private String text;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getText() {
        return text;
    }

    /**
     * All base response fields are passed as null or zero; the given headers and text are read
     * through the getters.
     */
    protected HeaderedResponse(Map<String, String> headers, String text) {
        super(null, null, null, 0);
        this.headers = headers;
        this.text = text;
    }
}
