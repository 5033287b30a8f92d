package com.akamai.android.sdk.internal.dash;

import android.content.Context;

import com.akamai.android.sdk.internal.dash.drm.VocFragmentedMp4Parser;
import com.akamai.android.sdk.model.AnaFeedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a DASH presentation for offline use: it fetches the MPD, downloads the init files and
 * segments, rewrites the manifest to the local files and collects PSSH data.
 */
public class DashManifestTransformer {

    /**
     * Billing headers.
     */
    HashMap<String, String> headers;
    /**
     * Request headers.
     */
    HashMap<String, String> extraHeaders;
    AnaFeedItem feedItem;
    Mpd mpd;
    /**
     * Long.MAX_VALUE when there is no duration cap.
     */
    long maxDurationMs;

    public DashManifestTransformer(Context context, int maxDurationSec) {
        throw new UnsupportedOperationException("[dash]");
    }

    /**
     * Blocks until the download has finished, failed or been stopped.
     */
    public void transformManifestFile(AnaFeedItem feedItem, String url, HashMap<String, String> billingHeaders,
                                      HashMap<String, String> requestHeaders, boolean keepFile) {
        throw new UnsupportedOperationException("[dash]");
    }

    public long getTTFB() {
        throw new UnsupportedOperationException("[dash]");
    }

    public boolean isDownloadFailed() {
        throw new UnsupportedOperationException("[dash]");
    }

    public String getDownloadFailureCause() {
        throw new UnsupportedOperationException("[dash]");
    }

    /**
     * Greater than 0 only after an HTTP error.
     */
    public int getHttpErrorCode() {
        throw new UnsupportedOperationException("[dash]");
    }

    public void stopDownload() {
        throw new UnsupportedOperationException("[dash]");
    }

    boolean isRunning() {
        throw new UnsupportedOperationException("[dash]");
    }

    void recordFailure(String cause) {
        throw new UnsupportedOperationException("[dash]");
    }

    void addPsshData(ArrayList<VocFragmentedMp4Parser.UUIDPSSHDataPair> pairs) {
        throw new UnsupportedOperationException("[dash]");
    }

    /**
     * A rangeStart of 0 with a rangeEnd of -1 fetches the whole file. The two flags after the
     * range are always passed as true and false.
     */
    boolean downloadFile(Context context, String url, String destPath, long rangeStart, long rangeEnd,
                         boolean flag1, boolean flag2, boolean failOnMissing,
                         Map<String, String> headers, Map<String, String> extraHeaders) {
        throw new UnsupportedOperationException("[dash]");
    }
}
