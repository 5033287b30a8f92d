package com.akamai.android.sdk.internal.dash.drm;

import java.io.InputStream;

/**
 * Input for VocFragmentedMp4Parser over a stream. A length of Long.MAX_VALUE means unknown.
 */
public class DefaultExtractorInput {

    private final InputStream in;
    private final long position;
    private final long length;

    public DefaultExtractorInput(InputStream in, long position, long length) {
        this.in = in;
        this.position = position;
        this.length = length;
    }
}
