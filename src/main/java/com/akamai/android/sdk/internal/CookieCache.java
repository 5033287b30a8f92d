package com.akamai.android.sdk.internal;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Process-wide in-memory cookie store for content downloads. get() returns an empty map when no
 * cookie applies, so callers add no empty Cookie header.
 */
class CookieCache extends CookieManager {

    private static CookieCache instance;

    private CookieCache() {
    }

    /**
     * Synchronized so two threads calling this at the same time cannot each create their own
     * instance.
     */
    static synchronized CookieCache getInstance() {
        if (instance == null) {
            instance = new CookieCache();
        }
        return instance;
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> cookies = super.get(uri, requestHeaders);
        List<String> cookieList = cookies.get("Cookie");
        // CookieManager returns a "Cookie" entry with an empty list when no cookie applies, and
        // that entry would otherwise turn into an empty header.
        if (cookieList == null || cookieList.isEmpty()) {
            return Collections.emptyMap();
        }
        return cookies;
    }
}
