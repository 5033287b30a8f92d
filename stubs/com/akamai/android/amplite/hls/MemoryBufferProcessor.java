// Stand-in for the amplite player library's com.akamai.android.amplite.hls.MemoryBufferProcessor
// (not served by any registry here): the callbacks HlsClient makes into a download processor.
package com.akamai.android.amplite.hls;

import com.akamai.android.amplite.media.AnaMediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface MemoryBufferProcessor {

    /**
     * Hands over one downloaded segment. startTime is the segment start in seconds, segmentIndex
     * its 0-based index, keyUrl is non-empty for an AES-128 segment and keyIndex is the index of
     * its key in onKeyDownload order. Returns false to stop the download.
     */
    boolean processBuffer(String url, byte[] data, int crc, boolean isTextTrack, boolean endOfMedia,
                          int startTime, int mediaType, int segmentIndex, boolean discontinuity,
                          int duration, String keyUrl, int keyIndex);

    boolean forceBufferProcessing();

    int getBandwidth();

    void setTTFB(long ttfb);

    int getBuffersInQueue();

    int getType();

    int getNetsessionMode();

    boolean storeDrmData(byte[] data, AnaMediaPlayer.DRM_TYPE type);

    void setDrmKeyStatus(boolean success, AnaMediaPlayer.DRM_TYPE type);

    /**
     * Ends the download; code 7 means an HTTP error with the given status.
     */
    void setLastErrorCode(int code, int httpStatus);

    void processSegmentPlaylist(String baseUrl, String playlist);

    void onMainPlaylistDownloaded(String url, byte[] data);

    /**
     * Called before each segment fetch; false stops the download.
     */
    boolean downloadNextSegment(int segmentDuration);

    void onKeyDownload(String keyUrl, byte[] key, String iv);

    AnaMediaPlayer.DRM_TYPE getDrmType();

    HashMap<String, String> getBillingHeaders();

    HashMap<String, String> getRequestHeaders(String url);

    void updateCookies(String url, Map<String, List<String>> headerFields);
}
