/*
 * Holds a map of named values for one request. The map is seeded with the URL under "s_url", and
 * toString prints selected keys in a fixed order.
 */
package com.akamai.android.sdk.net;

import java.util.HashMap;
import java.util.Map;

/**
 *  RequestStats holds the named parameters of one request.
 */

class RequestStats {
    private Map<String, Object> params;

    public RequestStats(String url) {
        params = new HashMap<>();
        putParam("s_url", url);
    }

    public void putParam(String key, Object value) {
        // A null key or value is dropped silently, so any earlier value for that key is kept.
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public Map<String, Object> getParams() {
        // Returns the live map, so callers' changes show up here.
        return params;
    }

    @Override
    public String toString() {
        // A key that was never put prints as "null".
        return "URL: " + params.get("s_url") +
                ", Type: " + params.get("s_type") +
                ", Connection: " + params.get("s_connectionType") +
                ", RespCode: " + params.get("i_responseCode") +
                ", ContentLength: " + params.get("l_contentLength") +
                ", StartTime: " + params.get("l_timeStamp") +
                ", Duration: " + params.get("l_duration") +
                ", Ttfb: " + params.get("l_ttfb");
    }
}
