package com.akamai.android.sdk.internal.dash.util;

/**
 * A DASH URL template with $RepresentationID$, $Number$, $Bandwidth$ and $Time$ identifiers.
 */
public final class UrlTemplate {

    public static UrlTemplate compile(String template) {
        throw new UnsupportedOperationException("[dash]");
    }

    public String buildUri(String representationId, int segmentNumber, int bandwidth, long time) {
        throw new UnsupportedOperationException("[dash]");
    }
}
