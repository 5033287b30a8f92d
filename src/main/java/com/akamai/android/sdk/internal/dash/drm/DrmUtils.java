package com.akamai.android.sdk.internal.dash.drm;

import android.content.Context;

import com.akamai.android.sdk.model.AnaFeedItem;

/**
 * Widevine licence handling for downloaded DASH content.
 */
public class DrmUtils {

    /**
     * Fetches and persists a licence for the pssh box and returns its key set id, or null on
     * failure.
     */
    public static byte[] getKeySetID(Context context, AnaFeedItem feedItem, byte[] psshData, boolean offline) {
        throw new UnsupportedOperationException("[dash]");
    }
}
