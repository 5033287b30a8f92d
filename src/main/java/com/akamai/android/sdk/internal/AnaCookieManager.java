/*
 * Lazily creates one shared instance on first getInstance; put hands a URI's response headers to
 * the CookieCache singleton, which also serves cookies for requests.
 */
package com.akamai.android.sdk.internal;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Stores response cookies in the same store CookieCache reads request cookies from.
 */
class AnaCookieManager {

    private static AnaCookieManager instance;

    private AnaCookieManager() {
    }

    static synchronized AnaCookieManager getInstance() {
        if (instance == null) {
            instance = new AnaCookieManager();
        }
        return instance;
    }

    /**
     * Whatever IOException CookieCache.put throws reaches the caller unchanged.
     */
    void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        CookieCache.getInstance().put(uri, responseHeaders);
    }
}
