package com.akamai.android.sdk.internal.dash.util;

import java.net.URI;

/**
 * URI reference resolution (RFC 3986 section 5.2).
 */
public final class UriUtil {

    private UriUtil() {
    }

    /**
     * An absolute reference is returned unchanged; a relative one is resolved against the base.
     */
    public static String resolve(String baseUri, String referenceUri) {
        // URI.create and resolve throw IllegalArgumentException on a malformed base or reference.
        return URI.create(baseUri).resolve(referenceUri).toString();
    }
}
