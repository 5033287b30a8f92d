/*
 * Reports each stage of a feed download by broadcasting an intent built by AnaStatusHelper. All
 * methods except broadcastDownloadError also update that feed's row in the download-state table
 * through the content provider. Started, completed and non-interrupted failed events are also
 * passed to the DownloadStatsUpdater instance. Every method is static. The only shared state is
 * lastBroadcastTime, which throttles progress reports.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.akamai.android.sdk.VocDownloadStatusReceiver;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;

import java.util.ArrayList;

public class DownloadStatusUpdater {

    /**
     * Time of the last progress broadcast. It is only written by onFeedDownloadStatus and is
     * shared by all feeds, so progress from one feed can hold back another feed's report inside
     * the same window. It starts at 0, so the first report passes.
     */
    private static long lastBroadcastTime;

    /**
     * Example: if the last broadcast was at t=10000 and a call comes at t=11000 with
     * bytesRemaining=500, then 1000 < 1500 and the call returns with neither a broadcast nor a
     * database write. A call at t=11600 goes through.
     */
    public static void onFeedDownloadStatus(Context context, String feedId,
            long bytesDownloaded, long bytesRemaining, long eta) {
        if( bytesRemaining == 0 ) { // nothing remaining: always send, regardless of the 1.5 secs throttle
        } else if( System.currentTimeMillis() - lastBroadcastTime < 1500 ) {
            return; // throttle updates to one every 1.5 secs
        }
        Bundle params = new Bundle();
        params.putString("feedId", feedId);
        params.putInt("downloadStatusType", VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_PROGRESS);
        params.putLong("bytesDownloaded", bytesDownloaded);
        params.putLong("bytesRemaining", bytesRemaining);
        params.putLong("eta", eta);

        Intent i = AnaStatusHelper.createDownloadStatusIntent(context, params);
        context.sendBroadcast(i);

        // Only downloadState and bytesDownloaded are stored; bytesRemaining and eta reach
        // listeners through the broadcast alone.
        ContentValues values = new ContentValues();
        values.put("downloadState", VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_PROGRESS);
        values.put("bytesDownloaded",
                bytesDownloaded);
        context.getContentResolver().update(
                AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, values,
                "_id=?", new String[] { feedId });
        // The timestamp is set only after both the broadcast and the update, so throttled calls do
        // not extend the window.
        lastBroadcastTime = System.currentTimeMillis();
    }

    /**
     * Not throttled and not reported to DownloadStatsUpdater.
     */
    public static void onFeedDownloadQueued(Context context,
            String feedId) {

        Bundle params = new Bundle();
        params.putString("feedId", feedId);
        params.putInt("downloadStatusType", VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_QUEUED);
        Intent i = AnaStatusHelper.createDownloadStatusIntent(context, params);
        context.sendBroadcast(i);

        ContentValues values = new ContentValues();
        values.put("downloadState", VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_QUEUED);
        // The broadcast goes out whatever the row holds, but a row whose downloadState is already
        // 3 keeps that state.
        context.getContentResolver().update(
                AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, values,
                "_id=? AND downloadState != 3", new String[] { feedId });
    }

    /**
     * A zero initiate timestamp marks the first start. That case records the timestamp, reports
     * onDownloadInitiated and broadcasts INITIATED before STARTED, so listeners get two intents.
     * Later starts only report onDownloadStarted.
     */
    public static void onFeedDownloadStarted(Context context, AnaFeedItem feedItem) {

        ContentValues values = new ContentValues();
        if( feedItem.getDownloadInitiateTimestamp() == 0 ) {
            DownloadStatsUpdater.getInstance(context).onDownloadInitiated(feedItem.getId());
            values.put("downloadInitiatedTimestamp",
                    System.currentTimeMillis());
            Bundle params = new Bundle();
            params.putString("feedId", feedItem.getId());
            params.putInt("downloadStatusType", VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_INITIATED);
            context.sendBroadcast(AnaStatusHelper.createDownloadStatusIntent(context, params));
        } else {
            DownloadStatsUpdater.getInstance(context).onDownloadStarted(feedItem.getId());
        }
        Bundle params = new Bundle();
        params.putString("feedId", feedItem.getId());
        params.putInt("downloadStatusType", VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_STARTED);
        context.sendBroadcast(AnaStatusHelper.createDownloadStatusIntent(context, params));

        values.put("downloadState", VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_STARTED);
        // Starting clears any error code left by an earlier failed attempt.
        values.put("downloadFailureErrorCode", VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NO_ERROR);
        context.getContentResolver().update(
                AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, values,
                "_id=?", new String[] { feedItem.getId() });
    }

    /**
     * The caller's type is used both as the broadcast status type and as the stored downloadState.
     */
    public static void onFeedDownloadCompleted(Context context, String feedId, int type) {
        DownloadStatsUpdater.getInstance(context).onDownloadCompleted(feedId);
        Bundle params = new Bundle();
        params.putString("feedId", feedId);
        params.putInt("downloadStatusType", type);
        Intent i = AnaStatusHelper.createDownloadStatusIntent(context, params);
        context.sendBroadcast(i);

        ContentValues values = new ContentValues();
        values.put("downloadState", type);

        values.put("downloadCompletionTimestamp",
                System.currentTimeMillis());
        values.put("downloadFailureErrorCode", VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NO_ERROR);
        context.getContentResolver().update(
                AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, values,
                "_id=?", new String[] { feedId });
    }

    public static void onFeedDownloadFailed(Context context, String feedId, int failureCode, String errMsg) {
        // An interrupted download is neither counted nor broadcast. The row below is still marked
        // FAILED with that code.
        if( failureCode != VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED ) {
            DownloadStatsUpdater.getInstance(context).onDownloadFailed(feedId, failureCode);
            Bundle params = new Bundle();
            params.putString("feedId", feedId);
            params.putInt("downloadStatusType", VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_FAILED);
            params.putInt("downloadErrorCode", failureCode);
            params.putString("downloadErrorString", errMsg);
            Intent i = AnaStatusHelper.createDownloadStatusIntent(context, params);
            context.sendBroadcast(i);
        }

        ContentValues values = new ContentValues();
        values.put("downloadState", VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_FAILED);
        values.put("downloadFailureErrorCode", failureCode);
        context.getContentResolver().update(
                AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, values,
                "_id=?", new String[] { feedId });
    }

    /**
     * Package-private, and it touches no database row, since the ids here are content that was not
     * found.
     */
    static void broadcastDownloadError(Context context, ArrayList<String> feedIds, String errMsg) {
        Bundle params = new Bundle();
        params.putString("downloadErrorMsg", errMsg);
        params.putStringArrayList("contentList", feedIds);
        params.putInt("downloadStatusType", VocDownloadStatusReceiver.TYPE_DOWNLOAD_CONTENT_IDS_NOT_FOUND);
        Intent i = AnaStatusHelper.createDownloadStatusIntent(context, params);
        context.sendBroadcast(i);
    }

}
