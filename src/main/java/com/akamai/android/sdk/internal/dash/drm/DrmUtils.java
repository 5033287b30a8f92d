package com.akamai.android.sdk.internal.dash.drm;

import android.content.Context;
import android.media.MediaDrm;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Widevine licence handling for downloaded DASH content.
 */
public class DrmUtils {

    /**
     * Fetches and persists a licence for the pssh box and returns its key set id, or null on
     * failure. The key request goes to the feed item's key server. An offline licence is stored
     * by MediaDrm under the returned key set id.
     */
    public static byte[] getKeySetID(Context context, AnaFeedItem feedItem, byte[] psshData, boolean offline) {
        // Both stay null until they are created, so the finally block releases only what exists.
        MediaDrm mediaDrm = null;
        byte[] sessionId = null;
        try {
            mediaDrm = new MediaDrm(AnaFeedItem.WIDEVINE_UUID);
            sessionId = mediaDrm.openSession();
            // Offline asks for a licence that MediaDrm can persist; streaming asks for one tied to
            // this session only.
            MediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, psshData, "video/mp4",
                    offline ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING, null);
            byte[] response = postKeyRequest(feedItem.getKeyServer(), request.getData());
            // A missing key server or a refused request returns null here, and the finally block
            // still closes the session.
            if (response == null) {
                return null;
            }
            return mediaDrm.provideKeyResponse(sessionId, response);
        } catch (Exception e) {
            Logger.e("DrmUtils: getKeySetID failed for " + feedItem.getId(), e);
            return null;
        } finally {
            // The session is closed before the MediaDrm is released. Errors are caught so they
            // cannot replace the method's return value.
            if (mediaDrm != null) {
                try {
                    if (sessionId != null) {
                        mediaDrm.closeSession(sessionId);
                    }
                    mediaDrm.release();
                } catch (Exception e) {
                    Logger.e("DrmUtils: release failed", e);
                }
            }
        }
    }

    /**
     * Posts the key request to the licence server and returns its answer, or null when the
     * server refuses.
     */
    private static byte[] postKeyRequest(String keyServerUrl, byte[] requestData) throws Exception {
        // Without a URL no connection is opened.
        if (TextUtils.isEmpty(keyServerUrl)) {
            Logger.e("DrmUtils: no key server");
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(keyServerUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Closing the output stream finishes the request body before the response code is
            // read.
            OutputStream out = connection.getOutputStream();
            out.write(requestData);
            out.close();
            int responseCode = connection.getResponseCode();
            // Any status other than 200 counts as a refusal, including other 2xx codes.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.e("DrmUtils: licence server answered " + responseCode);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                response.write(buffer, 0, read);
            }
            in.close();
            return response.toByteArray();
        } finally {
            // Runs on every path. Exceptions from writing or reading still propagate to
            // getKeySetID.
            connection.disconnect();
        }
    }
}
