package com.akamai.android.sdk.internal.dash.util;

/**
 * URI reference resolution (RFC 3986 section 5.2).
 */
public final class UriUtil {

    public static String resolve(String baseUri, String referenceUri) {
        throw new UnsupportedOperationException("[dash]");
    }
}
