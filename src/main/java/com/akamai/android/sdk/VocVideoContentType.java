package com.akamai.android.sdk;

/**
 * Video container type: MP4 file, HLS (m3u8) or DASH (mpd).
 */
public enum VocVideoContentType {
    /**
     * HLS and DASH are manifest formats, while MP4 is one file.
     */
    MP4,
    HLS,
    DASH
}
