// Stand-in for the amplite player library's com.akamai.android.amplite.hls.HlsClient (not served
// by any registry here): fetches HLS playlists, keys and segments and feeds them to a
// MemoryBufferProcessor.
package com.akamai.android.amplite.hls;

import java.util.Map;

public class HlsClient {

    private final MemoryBufferProcessor processor;
    private MemoryBufferProcessor altRenditionDownloader;

    public HlsClient(MemoryBufferProcessor processor) {
        this.processor = processor;
    }

    public void setAltRenditionDownloader(MemoryBufferProcessor altRenditionDownloader) {
        this.altRenditionDownloader = altRenditionDownloader;
    }

    /**
     * Returns the variants of the playlist, or null or empty on error.
     */
    public VariantItem[] loadMainPlaylist(String url) {
        throw new UnsupportedOperationException("[hls]");
    }

    /**
     * Downloads the variant with the given bandwidth from startPosition seconds (-1 on a fresh
     * start). The only caller passes -1, -1 and true for the other arguments.
     */
    public void start(int bitrate, int arg1, int arg2, int startPosition, boolean flag) {
        throw new UnsupportedOperationException("[hls]");
    }

    public void stop(boolean flag) {
        throw new UnsupportedOperationException("[hls]");
    }

    public String getAbsoluteUrlPath(String url) {
        throw new UnsupportedOperationException("[hls]");
    }

    /**
     * Parses the attributes of a "#TAG:K=V,K=\"V\"" line into lower-case keys with unquoted
     * String values.
     */
    public void parseLineAttributes(String line, Map<String, Object> attributes) {
        throw new UnsupportedOperationException("[hls]");
    }
}
