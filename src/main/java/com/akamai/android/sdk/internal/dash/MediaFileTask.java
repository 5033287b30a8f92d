/*
 * Downloads one media file of a DASH item, or a byte range of it, into the item's media folder and
 * points the manifest node at the local copy. The caller fills the package-visible fields (url,
 * node, representation, range and flags) before calling run. run stops if the transformer is no
 * longer running. For files that are not numbered, it first fetches the URL and parses the content
 * as fragmented MP4 to pass PSSH data to the transformer. It then downloads through the
 * transformer.
 */
package com.akamai.android.sdk.internal.dash;

import android.content.Context;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.dash.drm.DefaultExtractorInput;
import com.akamai.android.sdk.internal.dash.drm.VocFragmentedMp4Parser;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.Node;

class MediaFileTask {

    String url;
    Node node;
    RepresentationElement representation;
    int segmentIndex;
    boolean failOnMissing;
    long rangeStart = 0;
    long rangeEnd = -1;
    boolean numbered = false;

    private String videoFileName;

    private Context context;
    private DashManifestTransformer transformer;
    private AnaFeedItem feedItem;

    MediaFileTask(Context context, DashManifestTransformer transformer,
                  AnaFeedItem feedItem) {
        this.videoFileName = feedItem.getVideoFileName();
        this.context = context;
        this.transformer = transformer;
        this.feedItem = feedItem;
    }

    public boolean run() {
        if (!transformer.isRunning()) {
            return false;
        }
        // This is a separate fetch of the same URL, so the PSSH data reaches the transformer
        // before the download below.
        if (!numbered) {
            downloadInitSegment();
        }

        final String fileName = buildFileName();
        // The name is appended to the media path, so a name that contains a separator fails the
        // task instead of being written.
        if (!isPlainFileName(fileName)) {
            Logger.e("DashManifestTransformer: Invalid media file name: " + fileName);
            return false;
        }
        final String path = VocUtils.getMediaPath(this.context, this.feedItem);
        boolean mediaFileDownloadedOk = transformer.downloadFile(context, url,
                path + fileName,
                rangeStart, rangeEnd, true, false, failOnMissing, transformer.headers, transformer.extraHeaders);

        if (mediaFileDownloadedOk) {
            node.setTextContent("file://" + path + fileName);
            Logger.d("DashManifestTransformer: Node named " + node.getNodeName() + " settextcontent to " + node.getTextContent());
        }

        return mediaFileDownloadedOk;
    }

    /**
     * Any network or parse failure is printed and ignored, so run goes on to the download without
     * PSSH data.
     */
    private void downloadInitSegment() {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            final BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
            try {
                VocFragmentedMp4Parser parser = new VocFragmentedMp4Parser();
                parser.parse(new DefaultExtractorInput(in, 0 /* position */,
                        Long.MAX_VALUE /* length */));
                transformer.addPsshData(parser.getUUIDPSSHDataPairs());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                bufferedInputStream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isPlainFileName(final String name) {
        return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * For example, with video file name v, representation id 1 and bandwidth 500000 the name is
     * v_1_500000, or v_1_500000_7 for segment index 7 when numbered. Without a representation the
     * name ends in the current time, so each call gives a new name.
     */
    private String buildFileName() {
        if (representation == null) {
            return videoFileName + "_misc_file_"
                    + System.currentTimeMillis();
        } else {
            if (!numbered) {
                return videoFileName + "_"
                        + representation.getId() + "_"
                        + representation.getBandwidth();
            } else {
                return videoFileName + "_"
                        + representation.getId() + "_"
                        + representation.getBandwidth() + "_"
                        + segmentIndex;
            }
        }
    }

}
