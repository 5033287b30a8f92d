package com.akamai.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * <code>VocDownloadStatusReceiver</code> broadcast receiver allows application developer to 
 * review and act upon the status information for individual feeds as they are downloaded.
 * This receiver can be customized to show progress, animate it etc.
 */
public class VocDownloadStatusReceiver extends BroadcastReceiver {

    /** Error codes */
    public static final int DOWNLOAD_ERROR_CODE_NO_ERROR = -1;
    /**
     * Error codes are sent in the "downloadErrorCode" extra of a failed status. A missing extra is
     * read as DOWNLOAD_ERROR_CODE_UNKNOWN.
     */
    public static final int DOWNLOAD_ERROR_CODE_INTERRUPTED = 1;
    public static final int DOWNLOAD_ERROR_CODE_NOT_DOWNLOADABLE = 2;
    public static final int DOWNLOAD_ERROR_CODE_NETWORK_UNAVAILABLE = 3;
    public static final int DOWNLOAD_ERROR_CODE_UNKNOWN = 4;
    public static final int DOWNLOAD_ERROR_OUT_OF_POLICY = 5;
    public static final int DOWNLOAD_ERROR_CACHE_FULL = 6;
    public static final int DOWNLOAD_ERROR_HTTP_ERROR = 7;
    public static final int DOWNLOAD_ERROR_DISK_SPACE_NA = 8;
    public static final int DOWNLOAD_ERROR_NOT_AVAILABLE = 9;

    /*
     * Download status event initiation, progress and completion events
     */
    public static final int TYPE_DOWNLOAD_STATE_PROGRESS = 0;

    /**
     * The numbers do not follow the order of the lifecycle. INITIATED is 6, and COMPLETED and
     * FAILED are 3 and 4. Compare by constant, never by order.
     */
    public static final int TYPE_DOWNLOAD_STATE_INITIATED = 6; // download initiated

    public static final int TYPE_DOWNLOAD_STATE_QUEUED = 1; // download queued
    public static final int TYPE_DOWNLOAD_STATE_STARTED = 2; // download started
    public static final int TYPE_DOWNLOAD_STATE_COMPLETED = 3; // download completed
    public static final int TYPE_DOWNLOAD_STATE_PARTIAL = 5; // partial success
    public static final int TYPE_DOWNLOAD_STATE_FAILED = 4; // download failed


    /**
     * DEFAULT is not handled by any case in onReceive, so it falls into the progress branch.
     */
    public static final int TYPE_DOWNLOAD_STATE_DEFAULT = -1;
    /**
     * This type carries "contentList" and "downloadErrorMsg" instead of a feed id.
     */
    public static final int TYPE_DOWNLOAD_CONTENT_IDS_NOT_FOUND = 100;

    public static final String ERROR_CONTENT_UNAVAILABLE = "not available";

    /** Download intent action */
    public static final String ACTION_DOWNLOAD_STATUS = "com.akamai.android.sdk.ACTION_VOC_DOWNLOAD_STATUS";

    /**
     * This is assigned but never read.
     */
    private final String tag;

    public VocDownloadStatusReceiver() {
        super();
        tag = "VocDownloadStatusReceiver";
    }

    /**
     * Intent received by Download Status receiver. Contains progress and download status information
     * as a bundle
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // This throws NullPointerException if the intent has no action, since the null is
        // dereferenced before the comparison.
        if (intent.getAction().equals(ACTION_DOWNLOAD_STATUS)) {
            // This throws NullPointerException if the broadcast has no "downloadStatus" bundle.
            Bundle status = intent.getBundleExtra("downloadStatus");
            // A missing type is read as PROGRESS, so a bundle without a type is reported as a
            // progress event.
            int downloadStatusType = status.getInt("downloadStatusType", TYPE_DOWNLOAD_STATE_PROGRESS);
            // feedId
            String downloadedFeedId = status.getString("feedId");

            // The default branch comes first, but a switch still tries every case label before it.
            // Order does not change dispatch.
            switch (downloadStatusType) {
                default: {
                    // PROGRESS and any other unlisted type
                    long bytesDownloaded = status.getLong("bytesDownloaded", 0);
                    // Missing byte counts and eta default to 0, so a progress event without
                    // figures is reported as zero rather than as unknown.
                    long bytesRemaining = status.getLong("bytesRemaining", 0);
                    long eta = status.getLong("eta", 0);
                    onFeedDownloadStatus(context, downloadedFeedId, bytesDownloaded, bytesRemaining, eta);
                }
                    break;

                case TYPE_DOWNLOAD_STATE_INITIATED:
                    onFeedDownloadInitiated(context, downloadedFeedId);
                    break;

                case TYPE_DOWNLOAD_STATE_QUEUED:
                    onFeedDownloadQueued(context, downloadedFeedId);
                    break;

                case TYPE_DOWNLOAD_STATE_STARTED:
                    onFeedDownloadStarted(context, downloadedFeedId);
                    break;

                case TYPE_DOWNLOAD_STATE_COMPLETED:
                // A partial success is reported through the same callback as a full completion.
                // Subclasses cannot tell them apart from the arguments.
                case TYPE_DOWNLOAD_STATE_PARTIAL:
                    onFeedDownloadCompleted(context, downloadedFeedId);
                    break;

                case TYPE_DOWNLOAD_STATE_FAILED:
                    int errorCode = status.getInt("downloadErrorCode", DOWNLOAD_ERROR_CODE_UNKNOWN);
                    // This sets a static field, so the last failure message is shared by every
                    // receiver instance and is overwritten by each later failure. It is only set
                    // for FAILED events.
                    errorString = status.getString("downloadErrorString", "");
                    onFeedDownloadFailed(context, downloadedFeedId, errorCode);
                    break;

                case TYPE_DOWNLOAD_CONTENT_IDS_NOT_FOUND:
                    // The list is null if the extra is absent. The handler must accept null.
                    ArrayList<String> contentsMissing =
                            status.getStringArrayList("contentList");
                    String contentsMissingMsg =
                            status.getString("downloadErrorMsg");
                    onContentNotFound(context, contentsMissing, contentsMissingMsg);
                    break;
            }
        }
    }

    /**
     * Callback on feed download queued event.
     * 
     * @param context <code>Context</code> information passed through current activity context
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    protected void onFeedDownloadQueued(Context context, String feedId) {
        Logger.d("VocDownloadStatusReceiver: On Feed Download Queued Feed id: " + feedId);
    }

    /**
     * Callback on feed download initiated event
     * 
     * @param context <code>Context</code> information passed through current activity context
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    protected void onFeedDownloadInitiated(Context context, String feedId) {
        Logger.d("VocDownloadStatusReceiver: On Feed Download Initiated Feed id: " + feedId);
    }

    /**
     * Callback on feed download started event
     * 
     * @param context <code>Context</code> information passed through current activity context
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    protected void onFeedDownloadStarted(Context context, String feedId) {
        Logger.d("VocDownloadStatusReceiver: On Feed Download Started Feed id: " + feedId);
    }

    /**
     * Callback on feed download status event
     * 
     * @param context <code>Context</code> information passed through current activity context
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    protected void onFeedDownloadStatus(Context context, String feedId, long bytesDownloaded,
            long bytesRemaining, long eta) {

    }

    /**
     * Callback on feed download completed event
     * 
     * @param context <code>Context</code> information passed through current activity context
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    protected void onFeedDownloadCompleted(Context context, String feedId) {
        Logger.d("VocDownloadStatusReceiver: On Feed Download Completed Feed id: " + feedId);
    }

    /**
     * Callback on feed download failed event
     * 
     * @param context <code>Context</code> information passed through current activity context
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    protected void onFeedDownloadFailed(Context context, String feedId, int errorCode) {
        Logger.d("VocDownloadStatusReceiver: On Feed Download Failed Feed id: " + feedId + " with errorCode = "
                + errorCode);
    }

    /**
     * Callback on content not found.
     * 
     * @param context <code>Context</code> information passed through current activity context
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    protected void onContentNotFound(Context context, ArrayList<String> contentList,
            String currErrorString) {
        Logger.d("VocDownloadStatusReceiver: On Content Not Found. Error msg: " + currErrorString);
    }

    /**
     * This is static and mutable. getErrorString returns the message of the most recent FAILED
     * event seen by any instance, or "" before the first failure.
     */
    private static String errorString = "";

    /**
     * Return Error status information
     * @return Error string 
     */
    protected String getErrorString() {
        return errorString;
    }
}
