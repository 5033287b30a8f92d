package com.akamai.android.sdk.internal.dash;

import android.content.Context;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.dash.util.UrlTemplate;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Node;

class MediaSegmentTask {

    String mediaTemplate;
    String baseUrl;
    Node node;
    RepresentationElement representation;
    SegmentTimelineElement timeline;
    boolean singleSegment = false;

    private String videoFileName;
    private DashManifestTransformer transformer;
    private Context context;
    long segmentDuration;
    int segmentCount;
    int startNumber;

    private class SegmentRequest {
        String url;
        String fileName;
    }

    MediaSegmentTask(Context context, DashManifestTransformer transformer, String videoFileName) {
        this.videoFileName = videoFileName;
        this.transformer = transformer;
        this.context = context;
        if (singleSegment) {
            segmentDuration = 0;
            segmentCount = 1;
            startNumber = 1;
        }
    }

    public final boolean run() {
        if (!transformer.isRunning()) {
            return false;
        }
        ArrayList<SegmentRequest> segmentsFromGivenRepresentation = buildSegmentList(representation);

        if (null == segmentsFromGivenRepresentation) {
            transformer.recordFailure("segmentsFromGivenRepresentation == null");
            return false;
        }

        boolean allSegmentsDownloadedOk = downloadSegments(segmentsFromGivenRepresentation);

        if (allSegmentsDownloadedOk) {
            // The node gets a template in which $RepresentationID$, $Bandwidth$ and $Number$
            // remain, matching the names buildSegmentName gave the files.
            node.setTextContent("file://" + buildMediaPath());
            Logger.d("DashManifestTransformer: Node named " + node.getNodeName()
                    + " settextcontent to " + node.getTextContent());
        } else {
            transformer.recordFailure("All segments couldn't be downloaded");
        }
        return allSegmentsDownloadedOk;
    }

    private boolean downloadSegments(ArrayList<SegmentRequest> segmentRequestList) {
        String path = VocUtils.getMediaPath(this.context, this.transformer.feedItem);
        boolean segmentDownloadedOk = true;
        // Counts milliseconds downloaded so far, compared against maxDurationMs.
        int durationDownloaded = 0;
        for (int i = 0; i < segmentRequestList.size(); i++) {
            if (!this.transformer.isRunning()) {
                return false;
            }
            long startTime = System.currentTimeMillis();
            segmentDownloadedOk = this.transformer.downloadFile(context,
                    segmentRequestList.get(i).url,
                    path + segmentRequestList.get(i).fileName,
                    0, -1, true, false, false, transformer.headers, transformer.extraHeaders);
            // Progress is reported only for multi-segment tasks. The feed item is reloaded,
            // replacing the transformer's copy, and each segment is credited an equal share of the
            // item's size over all segments in the manifest. For example, a size of 10000000 with
            // 40 counted segments adds 250000 to the stored downloaded bytes.
            if (!this.singleSegment && this.transformer.isRunning()) {
                // update download data
                this.transformer.feedItem = VocUtils.getFeedItemById(context,
                        this.transformer.feedItem.getId());
                final long totalSegs = DashUtil.countSegments(this.transformer.mpd);
                final long bytesDownloaded = this.transformer.feedItem.getBytesDownloaded()
                        + (this.transformer.feedItem.getSize() / totalSegs);
                long endTime = System.currentTimeMillis();
                AnaUtils.sendDownloadData(context, this.transformer.feedItem.getId(), bytesDownloaded, endTime - startTime);
            }
            // A failed segment's progress is still reported before the loop stops.
            if (!segmentDownloadedOk) {
                break;
            }

            if (timeline != null && timeline.getEntries().size() > 0) {
                SegmentTemplate template = (SegmentTemplate) timeline.getParent();
                // Timeline entries are converted from timescale units; for example, a duration of
                // 96000 at timescale 48000 adds 2000 ms. Without a timeline, segmentDuration is
                // added as given.
                durationDownloaded += timeline.getEntries().get(i).getDuration() * 1000L / template.getTimescale();
            } else {
                durationDownloaded += segmentDuration;
            }

            // Reaching maxDurationMs counts as success even though later segments were never
            // fetched.
            if (durationDownloaded >= this.transformer.maxDurationMs) {
                Logger.d("DashManifestTransformer: durationDownloaded = " + durationDownloaded);
                return true;
            }
        }
        return segmentDownloadedOk;
    }

    private ArrayList<SegmentRequest> buildSegmentList(RepresentationElement representation) {
        // Without a media template no list can be built, and run records this as a failure.
        if (mediaTemplate == null || mediaTemplate.isEmpty()) {
            return null;
        }

        // Names differ only in the trailing number, so checking one name catches a separator in
        // the video file name or representation id.
        if (!isPlainFileName(buildSegmentName(0, 0, representation))) {
            Logger.e("DashManifestTransformer: Invalid segment file name for representation " + representation.getId());
            return null;
        }

        ArrayList<SegmentRequest> segmentRequestList = new ArrayList<SegmentRequest>();
        final UrlTemplate segmentUrlTemplate = UrlTemplate.compile(this.mediaTemplate);

        if (singleSegment) {
            SegmentRequest segmentRequest = new SegmentRequest();
            // A single segment uses number 0 and time 0 in its URL.
            final String uri = segmentUrlTemplate.buildUri(representation.getId(),
                    0, representation.getBandwidth(), 0);
            segmentRequest.url = DashUtil.resolveUrl(uri, baseUrl);
            segmentRequest.fileName = buildSegmentName(0, 0, representation);
            segmentRequestList.add(segmentRequest);
        } else {
            if (timeline != null && timeline.getEntries().size() > 0) {
                // Numbers start at startNumber and rise by one per timeline entry, while each time
                // comes from the entry's own start.
                int number = startNumber;
                for (int i = 0; i < timeline.getEntries().size(); i++) {
                    SegmentRequest segmentRequest = new SegmentRequest();
                    long time = timeline.getEntries().get(i).getTime();
                    final String uri = segmentUrlTemplate.buildUri(representation.getId(),
                            number, representation.getBandwidth(), time);
                    segmentRequest.url = DashUtil.resolveUrl(uri, baseUrl);
                    segmentRequest.fileName = buildSegmentName(number, time, representation);
                    segmentRequestList.add(segmentRequest);
                    number++;
                }
            } else {
                int number = startNumber;
                // Without a timeline, times are multiples of segmentDuration; for example,
                // startNumber 1, duration 4000 and count 3 give (1, 0), (2, 4000) and (3, 8000).
                long time = 0;
                for (int i = 0; i < segmentCount; i++) {
                    SegmentRequest segmentRequest = new SegmentRequest();
                    final String uri = segmentUrlTemplate.buildUri(representation.getId(),
                            number, representation.getBandwidth(), time);
                    segmentRequest.url = DashUtil.resolveUrl(uri, baseUrl);
                    segmentRequest.fileName = buildSegmentName(number, time, representation);
                    segmentRequestList.add(segmentRequest);
                    time += segmentDuration;
                    number++;
                }
            }
        }

        return segmentRequestList;
    }

    private static boolean isPlainFileName(final String name) {
        return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * File names ignore time and carry only the number; for example, v_audio_128000_5.
     */
    private String buildSegmentName(int number, long time, RepresentationElement representation) {
        if (singleSegment) {
            return videoFileName + "_"
                    + representation.getId() + "_"
                    + representation.getBandwidth();
        }
        return videoFileName + "_"
                + representation.getId() + "_"
                + representation.getBandwidth() + "_" + number;
    }

    private String buildMediaPath() {
        String fileNameTemplate;
        if (singleSegment) {
            fileNameTemplate = videoFileName + "_$RepresentationID$_$Bandwidth$";
        } else {
            fileNameTemplate = videoFileName + "_$RepresentationID$_$Bandwidth$_$Number$";
        }
        final String path = VocUtils.getMediaPath(this.context, this.transformer.feedItem);
        return path + fileNameTemplate;
    }
}
