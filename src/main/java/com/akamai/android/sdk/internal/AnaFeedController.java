/*
 * Keeps feed rows behind the app's content provider in step with the media files on disk that
 * belong to them. It inserts feeds, both migrated and ordinary, and updates single columns such as
 * preference, view count, saved, hidden and subscription state. It can also switch a feed to its
 * next-priority stream and delete a feed together with its files, tags and rating stats. Every
 * method is static and goes through context.getContentResolver(), so the only state callers share
 * is the provider's tables and the file system. Deletion runs in layers: deleteFeed marks the row
 * and calls deleteFeedInFileSystem, which uses deleteFeedFiles, isMigratedContent,
 * getRelativeSourcePath and deleteDirectory. deleteFeed then deletes the row, records it in the
 * deleted-feeds table and prunes tags. Lookups build detached AnaFeedItem copies from the first
 * cursor row.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Declares no fields, so nothing is cached between calls; each method reads or writes the provider
 * directly and callers must pass a Context.
 */
public class AnaFeedController {
    /**
     * set the preference and update the rating stats of the feed
     */
    public static int setPreference(Context context, String feedId, int preference) {
        // The feed row is addressed by appending feedId to the feeds URI, so an unknown id updates
        // 0 rows.
        ContentValues vals = new ContentValues();
        vals.put("preference", preference);

        int rowsUpdated = context.getContentResolver().update(
                Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS + "/"
                        + feedId), vals, null, null);

        // Rating stats are written with eviction info 0 whether or not a feed row matched, and the
        // returned count reflects only the feed update.
        updateRatingStats(context, feedId, 0, preference);

        return rowsUpdated;
    }


    /**
     * Validates a migrated feed item and inserts it into the feed table.
     * Errors are reported through the passed result.
     */
    public static void insertMigratedFeedToDB(Context context, AnaFeedItem feedItem,
            VocServiceResult vocServiceResult) {
        // Checks run in a fixed order and stop at the first failure, which sets success to false
        // with error code 3. Missing content paths give code 4 and a failed insert gives code 1.
        // On success the result object is never touched, so it keeps whatever the caller set up.
        ContentValues vals = new ContentValues();
        if (feedItem == null) {
            vocServiceResult.setSuccess(false);
            vocServiceResult.setErrorCode(3);
            vocServiceResult.setErrorMessage("Invalid feedItem, feedItem == null");
            return;
        }

        boolean completed = false;
        boolean queued = false;

        // State 1 sets queued and state 3 sets completed. The check below also admits 4, and every
        // other value, such as 0 or -1, is rejected.
        int downloadState = feedItem.getDownloadState();
        if (downloadState == 1) {
            queued = true;
        } else if (downloadState == 3) {
            completed = true;
        }

        // only paused (4), completed (3) or queued (1) states are accepted
        if (downloadState != 4 && !completed && !queued) {
            vocServiceResult.setSuccess(false);
            vocServiceResult.setErrorCode(3);
            vocServiceResult.setErrorMessage("Invalid download state, must set either in "
                    + "completed or paused or queued state.");
            return;
        }

        vals.put("downloadState", downloadState);
        // Only state 4 reaches this branch, so such rows are stored paused with download failure
        // error code 1.
        if (!completed && !queued) {
            vals.put("paused", 1);
            vals.put("downloadFailureErrorCode", 1);
        }

        if (TextUtils.isEmpty(feedItem.getContentId())) {
            vocServiceResult.setSuccess(false);
            vocServiceResult.setErrorCode(3);
            vocServiceResult.setErrorMessage("Invalid contentId, cannot be null or empty");
            return;
        } else {
            vals.put("contentId", feedItem.getContentId());
        }
        if (TextUtils.isEmpty(feedItem.getProvider())) {
            vocServiceResult.setSuccess(false);
            vocServiceResult.setErrorCode(3);
            vocServiceResult.setErrorMessage("Invalid provider, cannot be null or empty");
            return;
        } else {
            vals.put("provider", feedItem.getProvider());
            // The row key is provider, underscore, contentId; for example provider "p" and
            // contentId "c42" give "p_c42". insertFeedItem builds the same key, so both insert
            // paths address the same row for the same pair.
            vals.put("_id", feedItem.getProvider() + "_" + feedItem.getContentId());

        }
        // With no URL, the contentId alone is stored as the url column.
        if (TextUtils.isEmpty(feedItem.getUrl())) {
            vals.put("url", feedItem.getContentId());
        } else {
            vals.put("url", feedItem.getUrl());
        }
        // The type must equal m3u8, mp4 or mpd exactly, case included. Later steps call
        // getType().equals without a null check, which is only reached once this test has passed.
        if (TextUtils.isEmpty(feedItem.getType())
                || ((!feedItem.getType().equals("m3u8"))
                && ((!feedItem.getType().equals("mp4")))
                && (!feedItem.getType().equals("mpd")))) {
            vocServiceResult.setSuccess(false);
            vocServiceResult.setErrorCode(3);
            vocServiceResult.setErrorMessage("Invalid type, feed type can only be mp4, mpd or m3u8");
            return;
        } else {
            vals.put("feedtype", feedItem.getType());
        }
        // Size and duration must both be strictly positive; zero or a negative value ends the
        // insert with code 3.
        if (feedItem.getSize() <= 0) {
            vocServiceResult.setSuccess(false);
            vocServiceResult.setErrorCode(3);
            vocServiceResult.setErrorMessage("Invalid contentId, cannot be null or empty");
            return;
        } else {
            vals.put("size", feedItem.getSize());
        }
        if (feedItem.getDuration() <= 0) {
            vocServiceResult.setSuccess(false);
            vocServiceResult.setErrorCode(3);
            vocServiceResult.setErrorMessage("Invalid duration, cannot be less than or equal "
                    + "to zero");
            return;
        } else {
            vals.put("duration", feedItem.getDuration());
        }
        // A completed item needs at least one configured content root, because its sourcePath is
        // checked against those roots next.
        if (completed && AnaUtils.getAllContentPaths(context).isEmpty()) {
            vocServiceResult.setSuccess(false);
            vocServiceResult.setErrorCode(4);
            vocServiceResult.setErrorMessage("Content paths not set, use VocConfigBuilder"
                    + ".addContentPaths() to set content paths");
            return;
        }

        // For completed items, sourcePath must be an existing directory strictly below a content
        // root. getRelativeSourcePath returns empty both for a path equal to a root and for a path
        // under no root, and both cases are rejected with their own message.
        if (completed) {
            boolean valid = false;
            String message = "";
            if (!TextUtils.isEmpty(feedItem.getSourcePath())) {
                File tempFile = new File(feedItem.getSourcePath());
                if (tempFile.exists() && tempFile.isDirectory()) {
                    String relativeSourcePath = AnaFeedController.getRelativeSourcePath(
                            feedItem.getSourcePath(), context);
                    if (!relativeSourcePath.isEmpty()) {
                        vals.put("sourcePath", feedItem.getSourcePath());
                        valid = true;
                    } else {
                        message = "Invalid sourcePath, source path is same as a root path or " +
                                "is not a child directory of any root path";
                    }
                } else {
                    message = "Invalid sourcePath, not a valid directory";
                }
            } else {
                message = "Invalid sourcePath, cannot be null or empty";
            }
            if (!valid) {
                vocServiceResult.setSuccess(false);
                vocServiceResult.setErrorCode(3);
                vocServiceResult.setErrorMessage(message);
                return;
            }
        }
        if (TextUtils.isEmpty(feedItem.getVideoFileName())) {
            vocServiceResult.setSuccess(false);
            vocServiceResult.setErrorCode(3);
            vocServiceResult.setErrorMessage("Invalid videoFileName, cannot be null or empty");
            return;
        } else {
            if (completed) {
                // The path is plain string concatenation, so the file is found only when
                // sourcePath ends with a separator; for example "/sd/c/feed1/" plus "index" gives
                // "/sd/c/feed1/index".
                File manifestVideoFile = new File(feedItem.getSourcePath() + feedItem.getVideoFileName());
                if (!manifestVideoFile.exists()) {
                    vocServiceResult.setSuccess(false);
                    vocServiceResult.setErrorCode(3);
                    vocServiceResult.setErrorMessage("Invalid videoFileName, file does not exist");
                    return;
                } else {
                    String videoFileName = feedItem.getVideoFileName();
                    boolean renameFile = false;

                    // HLS and DASH manifests get their extension appended when it is missing, and
                    // the file on disk is renamed to match. For example "index" with type m3u8
                    // becomes "index.m3u8". mp4 names are kept as given.
                    if (feedItem.getType().equals("m3u8")) {
                        if (!videoFileName.endsWith(".m3u8")) {
                            videoFileName = videoFileName + ".m3u8";
                            renameFile = true;
                        }
                    } else if (feedItem.getType().equals("mpd")) {
                        if (!videoFileName.endsWith(".mpd")) {
                            videoFileName = videoFileName + ".mpd";
                            renameFile = true;
                        }
                    }
                    feedItem.setVideoFileName(videoFileName);
                    if (renameFile) {
                        manifestVideoFile.renameTo(new File(feedItem.getSourcePath() +
                                feedItem.getVideoFileName()));
                    }
                    vals.put("videofile", feedItem.getVideoFileName());
                }
            } else {
                vals.put("videofile", feedItem.getVideoFileName());
            }
        }
        // Timestamps are taken as a pair. If either is missing, timestamp becomes the current UTC
        // time and expirydate becomes now plus 172800000 ms, which is 48 hours.
        if (feedItem.getTimeStamp() <= 0 || feedItem.getExpiryDate() <= 0) {
            vals.put("timestamp", Calendar.getInstance(
                    TimeZone.getTimeZone("utc"))
                    .getTimeInMillis());
            vals.put("expirydate", (AnaUtils.getCurrentUTCTimeInMillis()
                    + 172800000L));
        } else {
            vals.put("timestamp", feedItem.getTimeStamp());
            vals.put("expirydate", feedItem.getExpiryDate());
        }
        if (TextUtils.isEmpty(feedItem.getTitle())) {
            vals.put("title", "");
        } else {
            vals.put("title", feedItem.getTitle());
        }
        if (TextUtils.isEmpty(feedItem.getSummary())) {
            vals.put("summary", "");
        } else {
            vals.put("summary", feedItem.getSummary());
        }
        if (TextUtils.isEmpty(feedItem.getThumbFile())) {
            vals.put("thumbfile", "");
        } else {
            vals.put("thumbfile", feedItem.getThumbFile());
        }
        // The share URL falls back to feedItem.getUrl() as given, not to the contentId that
        // replaced an empty url in vals above.
        if (TextUtils.isEmpty(feedItem.getShareUrl())) {
            vals.put("shareurl", feedItem.getUrl());
        } else {
            vals.put("shareurl", feedItem.getShareUrl());
        }
        if (!TextUtils.isEmpty(feedItem.getMetaData())) {
            vals.put("metadata", feedItem.getMetaData());
        }
        if (!TextUtils.isEmpty(feedItem.getCategory())) {
            vals.put("categories", feedItem.getCategory());
        }

        if (feedItem.getMarkForDownloadTimestamp() > 0) {
            vals.put("markForDownloadTimestamp",
                    feedItem.getMarkForDownloadTimestamp());
        }
        // The completion timestamp is kept only for completed items, even if a paused or queued
        // item carries one.
        if (completed && feedItem.getDownloadCompletionTimestamp() > 0) {
            vals.put("downloadCompletionTimestamp",
                    feedItem.getDownloadCompletionTimestamp());
        }

        // Migrated rows always get syncPending 1, and completed ones are also stored with
        // resourceready 1.
        vals.put("syncPending", 1);
        if (completed) {
            vals.put("resourceready", 1);
        }
        // A positive preferred bitrate is required only for paused (state 4) items; queued and
        // completed items may leave it out.
        if (feedItem.getPreferredBitrate() > 0) {
            vals.put("preferredstream", feedItem.getPreferredBitrate());
        } else {
            if (!(completed || queued)) {
                vocServiceResult.setSuccess(false);
                vocServiceResult.setErrorCode(3);
                vocServiceResult.setErrorMessage("Invalid preferredBitrate, should be greater " +
                        "than 0");
                return;
            }
        }
        vals.put("scope", VocScope.VIDEO.name());

        // A null URI from insert counts as failure with code 1. A non-null URI leaves the result
        // as the caller set it.
        if (null == context.getContentResolver().insert(Uri.parse(AnaProviderContract
                .CONTENT_URI_FEEDS.toString()), vals)) {
            vocServiceResult.setSuccess(false);
            vocServiceResult.setErrorCode(1);
            vocServiceResult.setErrorMessage("Unable to add the migrated content to the db");
        }

    }

    /**
     * insert an ANAFeedItem to the FeedItem table db
     */
    static boolean insertFeedItem(Context context, AnaFeedItem feedItem, boolean updateServer) {
        // Unlike the migrated path, this insert rejects nothing beyond a null item, contentId or
        // provider; every other missing field gets a default or is left out.
        if (null == feedItem || feedItem.getContentId() == null
                || feedItem.getProvider() == null) {
            return false;
        }

        ContentValues vals = new ContentValues();
        vals.put("contentId", feedItem.getContentId());
        vals.put("provider", feedItem.getProvider());
        vals.put("_id", feedItem.getProvider() + "_" + feedItem.getContentId());
        // Without a URL, the url column is provider_contentId, the same string as _id.
        if (TextUtils.isEmpty(feedItem.getUrl())) {
            vals.put("url", feedItem.getProvider()
                    + "_" + feedItem.getContentId());
        } else {
            vals.put("url", feedItem.getUrl());
        }

        // Any type other than m3u8, mp4 or mpd, including empty, is stored as m3u8.
        if (TextUtils.isEmpty(feedItem.getType())
                || ((!feedItem.getType().equals("m3u8"))
                && ((!feedItem.getType().equals("mp4")))
                && (!feedItem.getType().equals("mpd")))) {
            vals.put("feedtype", "m3u8");

        } else {
            vals.put("feedtype", feedItem.getType());
        }
        if (feedItem.getSize() > 0) {
            vals.put("size", feedItem.getSize());
        }
        if (feedItem.getDuration() > 0) {
            vals.put("duration", feedItem.getDuration());
        }
        // An empty video file name falls back to the contentId.
        if (TextUtils.isEmpty(feedItem.getVideoFileName())) {
            vals.put("videofile", feedItem.getContentId());
        } else {
            vals.put("videofile", feedItem.getVideoFileName());
        }

        // Timestamp and expiry are stored only when both are positive; otherwise both columns are
        // left out of the insert.
        if (feedItem.getTimeStamp() > 0 && feedItem.getExpiryDate() > 0) {
            vals.put("timestamp", feedItem.getTimeStamp());
            vals.put("expirydate", feedItem.getExpiryDate());
        }
        // A missing creation time defaults to System.currentTimeMillis(), the device clock in
        // epoch milliseconds.
        if (feedItem.getCreationTimestamp() > 0) {
            vals.put("creationtimestamp", feedItem.getCreationTimestamp());
        }
        else {
            vals.put("creationtimestamp", System.currentTimeMillis());
        }
        if (TextUtils.isEmpty(feedItem.getTitle())) {
            vals.put("title", "");
        } else {
            vals.put("title", feedItem.getTitle());
        }
        if (TextUtils.isEmpty(feedItem.getSummary())) {
            vals.put("summary", "");
        } else {
            vals.put("summary", feedItem.getSummary());
        }
        if (TextUtils.isEmpty(feedItem.getThumbFile())) {
            vals.put("thumbfile", "");
        } else {
            vals.put("thumbfile", feedItem.getThumbFile());
        }
        if (TextUtils.isEmpty(feedItem.getShareUrl())) {
            vals.put("shareurl", feedItem.getUrl());
        } else {
            vals.put("shareurl", feedItem.getShareUrl());
        }
        if (!TextUtils.isEmpty(feedItem.getMetaData())) {
            vals.put("metadata", feedItem.getMetaData());
        }
        if (!TextUtils.isEmpty(feedItem.getCategory())) {
            vals.put("categories", feedItem.getCategory());
        }
        // syncPending is 2 when the server is to be updated and 1 otherwise.
        if (updateServer)
            vals.put("syncPending", 2);
        else
            vals.put("syncPending", 1);

        if (feedItem.getPreferredBitrate() > 0) {
            vals.put("preferredstream", feedItem.getPreferredBitrate());
        }

        if (feedItem.getPreferredQuality() > 0) {
            vals.put("preferredquality", feedItem.getPreferredQuality());
        }

        if (feedItem.getMaxDurationToCache() > 0) {
            vals.put("maxdurationtocache", feedItem.getMaxDurationToCache());
        }

        // The storage preference is stored by enum name, and only when it is set and differs from
        // PCD_DEFAULT; a default item leaves the column out.
        StoragePreference storagePreference = feedItem.getStoragePreference();
        if (storagePreference != null && storagePreference != StoragePreference.PCD_DEFAULT) {
            vals.put("storagePreference", storagePreference.name());
        }

        long timeStamp = feedItem.getAvailabilityTS();
        if (timeStamp > 0) {
            vals.put("availability_ts", timeStamp);
        }

        // keyserver is put unconditionally, so a null key server is written as null.
        vals.put("keyserver", feedItem.getKeyServer());

        vals.put("scope", VocScope.VIDEO.name());

        // The result is true exactly when the provider returns a non-null URI for the new row.
        if (null == context.getContentResolver().insert(Uri.parse(AnaProviderContract
                .CONTENT_URI_FEEDS.toString()), vals)) {
            return false;
        }
        return true;
    }

    /**
     * Increments the view count of the feed with the passed id
     */
    public static int markAsRead(Context context, String id) {
        // The row is loaded first; an unknown or empty id yields a null item, and the overload
        // then returns 0.
        AnaFeedItem feedItem = getAnaFeedItem(context, id);
        return markAsRead(context, feedItem);
    }

    /**
     * Increments the view count of the passed feed
     */
    public static int markAsRead(Context context, AnaFeedItem feedItem) {
        int rowsUpdated = 0;
        if (feedItem != null) {
            ContentValues vals = new ContentValues();
            // The passed item is incremented in place and its new count is written, so the stored
            // value comes from the item rather than the row; for example an item holding 4 writes
            // 5.
            feedItem.setViewCount(feedItem.getViewCount() + 1);
            vals.put("viewcount", feedItem.getViewCount());
            rowsUpdated = context.getContentResolver().update(Uri.parse(AnaProviderContract
                            .CONTENT_URI_FEEDS.toString()
                            + "/" + feedItem.getId()),
                    vals, null, null);
        }

        return rowsUpdated;
    }

    /**
     * Switches the feed to the stream with the next priority.
     * Returns 0 on success, 1 if the feed is unknown, 2 if no next stream exists.
     */
    public static int switchFeedSource(Context context, String id) {
        int result = 0;
        AnaFeedItem feedItem = getAnaFeedItem(context, id);
        if (feedItem != null) {
            // The next stream is the one whose priority equals the current source plus one; for
            // example source 1 looks for priority 2. A gap in priorities ends the switch with
            // result 2.
            AnaFeedStream feedStream = getSpecifiedFeedStream(id,
                    (feedItem.getSource() + 1), context);
            if (feedStream != null) {
                Logger.d("AnaFeedController: switchFeedSource: "
                        + "Changing feed stream to: " + feedStream);
                // The row is hidden and marked not ready, and every stream-specific column,
                // including the low-cost map fields, is replaced from the new stream.
                ContentValues vals = new ContentValues();
                feedItem.setSource(feedStream.getPriority());
                vals.put("resourceready", false);
                vals.put("hidden", 1);
                vals.put("feedtype", feedStream.getType());
                vals.put("url", feedStream.getUrl());
                vals.put("size", feedStream.getSize());
                vals.put("preferredstream", feedStream.getPreferredBitrate());
                vals.put("source", feedStream.getPriority());
                vals.put("lowcost_map_use", feedStream.isUseLowcostMap());
                vals.put("lowcost_map_url", feedStream.getLowcostMapUrl());
                vals.put("lowcost_map_host", feedStream.getLowcostMapHost());
                context.getContentResolver().update(
                        Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/"
                                + feedItem.getId()), vals, null, null);
                // Only source was changed on the in-memory item, so it still holds the old type,
                // sourcePath and video file name. The files removed here are therefore those of
                // the previous stream. Passing resetState true also clears download state and
                // sourcePath in the row, while the thumbnail is kept.
                deleteFeedInFileSystem(context, feedItem, false, true);
            } else {
                result = 2;
                Logger.d("AnaFeedController: switchFeedSource: "
                        + "Next Feed stream not available...");
            }
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Removes the cached files of all https web content and resets its state
     */
    public static void clearHttpsWebContent(Context context) {
        Cursor cursor = null;
        try {
            // Selects web-content rows whose url starts with "https"; the scope name is
            // concatenated into the selection string.
            String selection = "scope='" + VocScope.WEBCONTENT.name() + "'"
                    + " and url like 'https%'";
            cursor = context.getContentResolver().query(Uri.parse(AnaProviderContract
                    .CONTENT_URI_FEEDS.toString()), null, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // One ContentValues is reused for every row. Each matching feed has its thumbnail
                // and video file deleted, then is set to not ready with empty response headers.
                ContentValues vals = new ContentValues();
                vals.put("resourceready", false);
                vals.put("responseheaders", "");
                AnaFeedItem feedItem;
                File videoFile, thumbnailFile;
                while (!cursor.isAfterLast()) {
                    feedItem = new AnaFeedItem(cursor);
                    // The media path is resolved per row with no feed item passed.
                    String mediaPath = VocUtils.getMediaPath(context, null);
                    thumbnailFile = new File(mediaPath + feedItem.getThumbFileName());
                    videoFile = new File(mediaPath + feedItem.getVideoFileName());
                    if (thumbnailFile.exists()) {
                        thumbnailFile.delete();
                    }
                    if (videoFile.exists()) {
                        videoFile.delete();
                    }
                    context.getContentResolver().update(Uri.parse(AnaProviderContract
                            .CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), vals,
                            null, null);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop and is only logged. Rows already processed stay reset
            // and later rows are left untouched.
            Logger.e("AnaFeedController: clearHttpsContent: ", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns the stream of the feed with the given priority, or null
     */
    public static AnaFeedStream getSpecifiedFeedStream(String itemId,
            int priority, Context context) {
        Cursor cursor = null;
        AnaFeedStream feedStream = null;
        Uri.Builder uriBuilder = AnaProviderContract.FEED_STREAM_URI.buildUpon();

        try {
            // Matches on feed id and priority together. If several rows match only the first is
            // used, and a query error is logged and yields null.
            cursor = context.getContentResolver().query(uriBuilder.build(),
                    null, "feedid=? and priority=?", new String[]{itemId, Integer.toString(priority)}, null);

            if (null != cursor && cursor.moveToFirst()) {
                feedStream = new AnaFeedStream(cursor);
            }

        } catch (Exception ex) {
            Logger.e("AnaFeedController: getSpecifiedFeedStream: " + ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return feedStream;
    }

    /**
     * Marks the feeditem as hidden=true.
     */
    public static int hideFeed(Context context, String id) {

        // Only the hidden flag changes. The row and its files stay, and an unknown id returns 0.
        ContentValues vals = new ContentValues();
        vals.put("hidden", 1);

        int rowsUpdated = context.getContentResolver().update(Uri.parse(
                AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/"
                        + id), vals,
                null, null);
        return rowsUpdated;
    }

    /**
     * Deletes the feed, its files and unused tags, and records it as deleted.
     */
    public static int deleteFeed(Context context, String id, int evictionInfo,
            boolean resetState, boolean isEvicted) {
        int rowsDeleted = 0;
        AnaFeedItem feedItem;

        // Nothing happens and 0 is returned when the id has no row.
        feedItem = getAnaFeedItem(context, id);
        if (feedItem != null) {

            // The accelerator is told about the deletion before any database or file change is
            // made.
            Set<String> assetSet = new HashSet<>();
            assetSet.add(feedItem.getId());
            VocAccelerator.getInstance().onDelete(assetSet);

            // The row is set to status 2, unpaused and not ready before its files go. If work
            // stops before the delete below, the row keeps status 2, which is what
            // deleteFeedItemsMarkedAsDeleted selects.
            ContentValues vals = new ContentValues();
            vals.put("status", 2);
            vals.put("paused", 0);
            vals.put("resourceready", 0);
            context.getContentResolver().update(Uri.parse(
                    AnaProviderContract.CONTENT_URI_FEEDS.toString()
                            + "/" + feedItem.getId()), vals, null, null);

            // The thumbnail is always removed here, and resetState decides whether the row's
            // download columns are reset just before the row itself is deleted.
            deleteFeedInFileSystem(context, feedItem, true, resetState);

            rowsDeleted = context.getContentResolver().delete(Uri.parse(
                    AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()),
                    null, null);

            vals.clear();
            // The deleted-feeds record stores the id passed in and the current device time.
            vals.put("_id", id);
            vals.put("timestamp", System.currentTimeMillis());
            context.getContentResolver()
                    .insert(Uri.parse(AnaProviderContract.DELETED_FEEDS_URI.toString()), vals);

            // Rating stats are written only for evictions and carry over the deleted item's
            // preference as the user rating.
            if (isEvicted) {
                updateRatingStats(context, feedItem.getId(), evictionInfo, feedItem.getPreference());
            }

            // Tags are checked after the row is gone, so a tag used only by this feed no longer
            // matches any feeditem and is removed.
            removeUnusedTags(context, feedItem.getTag());
        }

        return rowsDeleted;
    }

    /**
     * Deletes the files of the feed; with resetState the download state is reset too.
     */
    public static int deleteFeedInFileSystem(Context context, AnaFeedItem feedItem,
            boolean deleteThumbnail, boolean resetState) {
        if (feedItem == null) {
            return 0;
        }

        int rowsUpdated = 0;
        // An unfinished download is reported as canceled, but only when the state is being reset.
        if (!feedItem.isResourceReady() && resetState) {
            DownloadStatsUpdater.getInstance(context).onDownloadCanceled(feedItem.getId());
        }

        // sourcePath is taken from the item copy, so later path work uses the value the item held
        // when it was loaded.
        String sourcePath = feedItem.getSourcePath();
        if (resetState) {
            //deleting files associated with an asset, before deleting an asset
            deleteFeedFiles(context, feedItem);
        }
        boolean isMigratedContent = isMigratedContent(context, sourcePath);

        // For HLS or DASH, migrated content is removed as whole directories. Other content has
        // every file in sourcePath removed whose name contains the video file name.
        if (AnaUtils.isFeedTypeHLSOrDASH(feedItem.getType())) {
            //delete the video files of the feed
            if (isMigratedContent) {
                deleteMigratedFeedDirectories(sourcePath, context);
            } else {
                File videoFolder = new File(sourcePath);
                if (videoFolder.exists()) {
                    File[] fileArr = videoFolder.listFiles();
                    if(fileArr != null) {
                        for (File file : fileArr) {
                            String fileName = file.getName();
                            if (fileName.contains(feedItem.getVideoFileName())) {
                                // Matching is by substring, so "index" also matches "index_1.ts".
                                // Each match is renamed to its path with the current milliseconds
                                // appended, and then the renamed path is deleted.
                                String renameFileName = file.getAbsolutePath()
                                        + System.currentTimeMillis();
                                File renameFile = new File(renameFileName);
                                file.renameTo(renameFile);
                                renameFile.delete();
                            }
                        }
                    }
                }
            }


            //delete the key files
            String dataPath = VocUtils.getDataPath(context) + "app_downloads/";

            // Key files live under the data path's app_downloads folder. For migrated content, the
            // directory at the same relative path there is deleted whole. Otherwise every file
            // whose name contains both "_key" and the video file name is deleted.
            if (isMigratedContent) {
                String relativeSourcePath = AnaFeedController.getRelativeSourcePath(
                        sourcePath, context);
                if (!TextUtils.isEmpty(relativeSourcePath)) {
                    File secureMediaFile = new File(dataPath + relativeSourcePath);
                    if (secureMediaFile.exists() && secureMediaFile.isDirectory()) {
                        AnaFeedController.deleteDirectory(secureMediaFile);
                    }
                }
            } else {
                File dataDir = new File(dataPath);
                if (dataDir.exists()) {
                    File[] fileArr = dataDir.listFiles();
                    if(fileArr != null) {
                        for (File file : fileArr) {
                            String fileName = file.getName();
                            if (fileName.contains("_key") && fileName.contains(feedItem.getVideoFileName())) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        }

        // The thumbnail and main video file directly under sourcePath are removed for every feed
        // type, after the HLS or DASH cleanup above.
        File resourceThumbnailFile = new File(sourcePath + feedItem.getThumbFileName());
        File resourceVideoFile = new File(sourcePath + feedItem.getVideoFileName());

        if (deleteThumbnail) {
            if (resourceThumbnailFile.exists()) {
                resourceThumbnailFile.delete();
            }
        }
        if (resourceVideoFile.exists()) {
            resourceVideoFile.delete();
        }
        ContentValues updateValues = new ContentValues();
        // Only with resetState is the row returned to its never-downloaded values and its
        // sourcePath cleared. Without it the method returns 0 even though files were removed.
        if (resetState) {
            updateValues.put("paused", Boolean.FALSE);
            updateValues.put("resourceready", Boolean.FALSE);
            updateValues.put("status", 0);
            updateValues.put("downloadState", -1);
            updateValues.put("bytesDownloaded", 0);
            updateValues.put("downloadFailureErrorCode", -1);
            updateValues.put("markForDownloadTimestamp", 0);
            updateValues.put("downloadCompletionTimestamp", 0);
            updateValues.put("sourcePath","");
            rowsUpdated = context.getContentResolver().update(Uri.parse(
                    AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/"
                            + feedItem.getId()), updateValues, null, null);
        }

        return rowsUpdated;
    }

    public static boolean isMigratedContent(Context context, String sourcePath) {
        // Content counts as migrated when sourcePath is non-empty and differs from the internal
        // storage path and from a non-empty removable storage path. The comparison is exact string
        // equality, so a trailing separator changes the result.
        if(TextUtils.isEmpty(sourcePath))
            return false;
        String internalPath = AnaDiskUtils.getInternalStoragePath(context);
        String externalPath = AnaDiskUtils.getRemovableStoragePath(context, true);

        return !sourcePath.equals(internalPath) && !(!TextUtils.isEmpty(externalPath) && externalPath.equals(
                sourcePath));
    }

    private static void deleteFeedFiles(Context context, AnaFeedItem feedItem) {
        // Deletes each file listed for the feed in the file-group table, resolved against the
        // media path. It then removes those listing rows, but only when at least one row existed.
        String mediaPath = VocUtils.getMediaPath(context, feedItem);

        String feedId = feedItem.getId();
        if (TextUtils.isEmpty(feedId)) {
            return;
        }
        String[] projection = {"filename"};
        String where = "feedid=?";
        String args[] = {feedId};
        Cursor fileCursor = context.getContentResolver().query(AnaProviderContract.FILEGROUP_URI,
                projection, where, args, null);
        if (null != fileCursor) {
            if (fileCursor.moveToFirst()) {
                while (!fileCursor.isAfterLast()) {
                    String fileName = fileCursor.getString(0);
                    File hlsFile = new File(mediaPath + fileName);
                    if (hlsFile.exists()) {
                        hlsFile.delete();
                    }
                    fileCursor.moveToNext();
                }

                context.getContentResolver().delete(
                        AnaProviderContract.FILEGROUP_URI,
                        "feedid=?", args);
            }
            fileCursor.close();
        }
    }

    private static void deleteMigratedFeedDirectories(String sourcePath, Context context) {
        // The source directory is removed first, then the same relative path under every
        // configured content root, so copies of the feed under other roots are removed too.
        String relativeSourcePath = AnaFeedController.getRelativeSourcePath(
                sourcePath, context);
        File videoFolder = new File(sourcePath);
        if (videoFolder.exists() && !relativeSourcePath.isEmpty()) {
            AnaFeedController.deleteDirectory(videoFolder);
        }

        // An empty relative path means the source is a root itself, or lies under no root.
        // Nothing is deleted then, which keeps deleteDirectory away from a whole content root or
        // a folder that other feeds share.
        if (!relativeSourcePath.isEmpty()) {
            for (String activeContentPath : AnaUtils.getAllContentPaths(context)) {
                File video = new File(activeContentPath + relativeSourcePath);
                if (video.exists()) {
                    AnaFeedController.deleteDirectory(video);
                }
            }
        } else {
            Logger.e("AnaFeedController Cannot delete migrated feed as source path is " +
                    "same as a root path");
        }
    }

    public static void deleteDirectory(File file) {
        Logger.d("AnaFeedControllerdeleteDirectory: file = "
                + file.getAbsolutePath());
        // Works depth-first: children are deleted before their directory, since File.delete
        // removes only empty directories. A plain file is deleted directly, and failed deletes are
        // not reported.
        if (file.isDirectory()) {
            File[] arr = file.listFiles();
            if (arr != null) {
                for (File subFile : arr) {
                    deleteDirectory(subFile);
                }
            }
        }
        file.delete();
    }

    /**
     * Returns the part of the path below the first matching content root path, or empty
     */
    public static String getRelativeSourcePath(String path, Context context) {
        // Roots are tried in the order getAllContentPaths returns them, and the first
        // string-prefix match wins. For example root "/sd/c/" and path "/sd/c/feed1/" give
        // "feed1/", while a path equal to a root gives "", the same as no match.
        if (!TextUtils.isEmpty(path)) {
            for (String activeRootPath : AnaUtils.getAllContentPaths(context)) {
                if (path.length() >= activeRootPath.length()
                        && path.startsWith(activeRootPath)) {
                    return path.substring(activeRootPath.length());
                }
            }
        }
        return "";
    }


    private static void removeUnusedTags(Context context, String feedTag) {
        if (feedTag == null || feedTag.isEmpty()) {
            return;
        }
        long start = System.currentTimeMillis();
        // feedTag is a comma-separated list. Each entry is tried on its own, and an exception on
        // one is logged without stopping the rest.
        String[] tags = feedTag.split(",");
        String tagToSearch;
        // The same two-slot argument array is reused for every tag: the exact id first, then the
        // LIKE pattern.
        String[] selectionArguments = new String[2];
        int removedCount = 0;
        for (String oneTag : tags) {
            try {
                tagToSearch = oneTag;
                selectionArguments[0] = tagToSearch;
                tagToSearch = "%" + tagToSearch + "%";
                selectionArguments[1] = tagToSearch;
                // A tag row is deleted only if it has that _id, type 4, and no feeditem's tags
                // column contains the tag as a substring. For example, tag "news" survives while
                // any feed's tags hold "news" or "breaking_news".
                String selection = "feedtag._id=? AND "
                        + "feedtag.type=4"
                        + " AND  ((select count(*) from feeditem where "
                        + "feeditem.tags like ? ) < 1)";

                int rowsDeleted = context.getContentResolver().delete(
                        AnaProviderContract.FEED_TAGS_URI, selection,
                        selectionArguments);
                if (rowsDeleted > 0) {
                    removedCount++;
                }
            } catch (Exception ex) {
                Logger.d("AnaFeedController: Exception deleting tag " + oneTag);
            }
        }
        // Logs how many tags were removed and the elapsed milliseconds of the whole pass.
        Logger.d("AnaFeedController: Unused Tags removed " + removedCount + " ts "
                + (System.currentTimeMillis() - start));
    }

    /**
     * Stores the eviction info and user rating of the item, keeping its other stats
     */
    public static boolean updateRatingStats(Context context, String itemId, int evictionInfo,
            int userRating) {
        boolean status = false;

        // Any existing stats row is copied into vals so its other columns carry over. The merged
        // row is then inserted again under the same _id with the new eviction info and rating.
        Cursor cursor = context.getContentResolver().query(
                Uri.parse(AnaProviderContract.RATING_STATS_URI
                        .toString() + "/" + itemId), null,
                "_id = ?", new String[]{itemId}, null);

        ContentValues vals = new ContentValues();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, vals);
        }

        vals.put("_id", itemId);
        // Both branches store evictionInfo as passed. Because setPreference passes 0, changing a
        // preference clears any earlier eviction info.
        if (evictionInfo != 0) {
            vals.put("evictioninfo", evictionInfo);
        } else {
            vals.put("evictioninfo", 0);
        }
        vals.put("userrating", userRating);
        // Success means the insert returned a non-null URI; a missing prior row is not an error.
        if (context.getContentResolver().insert(AnaProviderContract.RATING_STATS_URI, vals) != null) {
            status = true;
        }

        if(cursor != null)
            cursor.close();

        return status;
    }

    /**
     * Sets the saved column of one feed and returns the number of rows updated.
     */
    public static int updateFeedSaveStatus(Context context, String id, int save) {

        ContentValues vals = new ContentValues();
        vals.put("saved", save);

        int rowsUpdated = context.getContentResolver().update(Uri.parse(
                AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/"
                        + id), vals,
                null, null);

        return rowsUpdated;
    }

    /**
     * NOTE: this feeditem cannot be updated! it is only a copy
     */
    public static AnaFeedItem getAnaFeedItem(Context context, String id) {

        // Returns null for a null context, an empty id, or no match; otherwise it returns the
        // first row from the id selection built for a one-element list.
        if (null == context || TextUtils.isEmpty(id)) {
            return null;
        }
        AnaFeedItem feedItem = null;
        ArrayList<String> idList = new ArrayList<>();
        idList.add(id);
        Cursor cursor = context.getContentResolver().query(AnaProviderContract
                .CONTENT_URI_FEEDS, null, AnaProviderContract.getIdSelectionClause(idList),
                null, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                feedItem = new AnaFeedItem(cursor);
            }
            cursor.close();
        }
        return feedItem;
    }

    public static AnaFeedItem getAnaFeedItemByUrl(Context context, String url) {

        AnaFeedItem feedItem = null;

        // Matches url exactly with no scope filter, so video and web-content rows can both be
        // returned.
        Cursor cursor = context.getContentResolver().query(AnaProviderContract
                .CONTENT_URI_FEEDS, null, "url=?",
                new String[]{url}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                feedItem = new AnaFeedItem(cursor);
            }
            cursor.close();
        }

        return feedItem;
    }

    /**
     * Returns the ready web feed item with the given url, or null
     */
    public static AnaFeedItem getWebFeedItemByUrl(Context context, String url) {
        AnaFeedItem webFeedItem = null;
        Cursor cursor = null;

        try {
            // Only rows with resourceready 1 match, and the projection WEBFEEDITEM_COLUMNS fixes
            // the column order that createFeedItemFromCursor reads by position.
            cursor = context.getContentResolver().query(AnaProviderContract
                            .CONTENT_URI_FEEDS, AnaProviderContract.WEBFEEDITEM_COLUMNS,
                    "url=?" + " and " + "resourceready=?",
                    new String[]{url, "1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                webFeedItem = createFeedItemFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return webFeedItem;
    }

    /**
     * Builds a feed item from a cursor over the web feed item columns
     */
    private static AnaFeedItem createFeedItemFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        AnaFeedItem feedItem = new AnaFeedItem();
        // Columns are read by index 0 to 14, so WEBFEEDITEM_COLUMNS must list them in this order.
        // VocScope.valueOf throws if the scope column holds an unknown name.
        feedItem.setId(cursor.getString(0));
        feedItem.setUrl(cursor.getString(1));
        feedItem.setResourceReady(cursor.getInt(2) == 1);
        feedItem.setRefreshTimeStamp(cursor.getLong(3));
        feedItem.setMaxAge(cursor.getInt(4));
        feedItem.setParentId(cursor.getString(5));
        feedItem.setChildId(cursor.getString(6));
        feedItem.setRespHeaders(cursor.getString(7));
        feedItem.setPolicyId(cursor.getString(8));
        feedItem.setVideoFileName(cursor.getString(9));
        feedItem.setType(cursor.getString(10));
        feedItem.setScope(VocScope.valueOf(cursor.getString(11)));
        feedItem.setViewCount(cursor.getInt(12));
        feedItem.setAccessTs(cursor.getLong(13));
        feedItem.setSyncPending(cursor.getInt(14) == 1);

        return feedItem;
    }

    /**
     * Inserts a hidden web content feed item and returns it as stored
     */
    static AnaFeedItem createWebFeedItem(Context context, String url, String feedId, long size) {

        // The row starts hidden and not ready, expires 2592000000 ms (30 days) after now, and uses
        // provider "sdk", type "sdk/fg" and file name "file_" plus the id; for example id "42"
        // gives "file_42".
        ContentValues vals = new ContentValues();
        vals.put("_id", feedId);
        vals.put("url", url);
        vals.put("size", size);
        vals.put("provider", "sdk");
        vals.put("title", "");
        vals.put("summary", "");
        vals.put("thumbfile", "");
        vals.put("duration", "0");
        vals.put("feedtype", "sdk/fg");
        vals.put("scope", VocScope.WEBCONTENT.name());
        vals.put("timestamp",
                AnaUtils.getCurrentUTCTimeInMillis());
        vals.put("videofile", "file_" + feedId);
        vals.put("expirydate", (AnaUtils.getCurrentUTCTimeInMillis()
                + 2592000000L));
        vals.put("viewbookmark", 0);
        vals.put("viewcount", 0);
        vals.put("resourceready", 0);
        vals.put("hidden", 1);
        vals.put("shareurl", "");
        vals.put("categories", "");
        vals.put("tags", "");
        vals.put("priority", "10");
        vals.put("creationtimestamp", AnaUtils.getCurrentUTCTimeInMillis());
        vals.put("syncPending", 1);
        try {
            context.getApplicationContext().getContentResolver()
                    .insert(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), vals);
        } catch (Exception ex) {
            // Insert errors are only logged. The return value comes from a fresh lookup, so it is
            // null if no row with that id exists afterwards, or the existing row if one was
            // already there.
            Logger.dd("AnaFeedController: createWebFeedItem, ex: " + ex);
        }

        return getAnaFeedItem(context, feedId);
    }

    public static int updateSourceSubscribeStatus(Context context, String id, boolean subscribed) {
        // Updates only the source row; unlike the category variant, no feeds are hidden or shown.
        ContentValues vals = new ContentValues();
        vals.put("subscribed", subscribed);

        int rowsUpdated = context.getContentResolver().update(
                Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString() + "/"
                        + id), vals, null, null);

        return rowsUpdated;
    }

    /**
     * Updates the subscription of a category and hides or shows its feeds
     */
    public static int updateCategorySubscribeStatus(Context context, String id, boolean subscribed) {
        StringBuilder feedWhereClause;

        ContentValues vals = new ContentValues();
        vals.put("subscribed", subscribed);

        int rowsUpdated = context.getContentResolver().update(
                Uri.parse(AnaProviderContract
                        .CONTENT_URI_FEEDCATEGORY.toString() + "/" + id), vals, null,
                null);

        vals.clear();

        //make the feeds as hidden\display depending upon subscribed variable
        feedWhereClause = new StringBuilder();
        // Wrapping the column in commas lets an id match at the start, middle or end of the list.
        // For example "a,b,c" becomes ",a,b,c,", which matches "%,b,%" and "%,c,%" but not
        // "%,cc,%".
        feedWhereClause.append("','||categories||',' LIKE ? ");

        ArrayList<String> feedWhereArg = new ArrayList<>();
        // The categories column is a comma-joined list, so the id is matched as a whole entry.
        feedWhereArg.add("%," + id + ",%");
        // Unsubscribing hides every feed in the category. Subscribing shows only feeds whose
        // resource is ready, so unfinished ones stay hidden.
        if (!subscribed) {
            vals.put("hidden", 1);
        } else {
            vals.put("hidden", 0);
            feedWhereClause.append(" AND resourceready=1");
        }

        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), vals,
                feedWhereClause.toString(), feedWhereArg.toArray(new String[0]));

        // The count returned covers the category row only, not the feeds updated.
        return rowsUpdated;
    }

    /**
     * Marks the feeds for download and reports them as queued unless running in service context
     */
    public static void markForDownload(Context context, String[] feedItemsArr) {
        for(String feedId : feedItemsArr) {
            AnaFeedItem feedItem = getAnaFeedItem(context, feedId);
            // Only existing feeds that are not in download state 3 and have status 0 move to
            // status 1 and are unpaused; the rest are skipped silently.
            if(feedItem != null && feedItem.getDownloadState() != 3
                    && feedItem.getStatus() == 0) {
                ContentValues vals = new ContentValues();
                vals.put("status", 1);
                vals.put("paused", 0);
                // An earlier mark timestamp is kept, so the first mark time survives being marked
                // again.
                if(feedItem.getMarkForDownloadTimestamp() <= 0) {
                    vals.put("markForDownloadTimestamp", System.currentTimeMillis());
                }
                context.getContentResolver()
                        .update(Uri.parse(AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE.toString()), vals,
                        "_id=?",
                        new String[]{feedId});
            }
        }
        // When getSDKContext reports 2, no queued notifications are sent. Otherwise each id in the
        // array without a runnable in the download manager is reported queued, including ids
        // skipped above.
        boolean sendBroadcastForUI = true;
        if(AnaUtils.getSDKContext(context.getApplicationContext()) == 2) {
            sendBroadcastForUI = false;
        }
        AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(context);
        if(sendBroadcastForUI) {
            for(String feedId : feedItemsArr) {
                if(downloadManager.getRunnable(feedId) == null) {
                    DownloadStatusUpdater.onFeedDownloadQueued(context, feedId);
                }
            }
        }
    }

    /**
     * updates the consumed duration in db
     *
     * @param context
     * @param feedItem
     * @param whenWatched - epoch time stamp in milliseconds when the item was watched
     * @param duration    - duration in milliseconds item was watched
     */
    public static void updateFeedConsumptionStats(Context context,
                                                  AnaFeedItem feedItem, long whenWatched, long duration,
                                                  int status) {

        if (feedItem != null) {
            ContentValues vals = new ContentValues();

            // The bookmark is written only when the SDK context is not 2. The consumption stats
            // row below is inserted in every case.
            if (AnaUtils.getSDKContext(context) != 2) {
                vals.put("viewbookmark", duration);
                context.getContentResolver().update(
                        Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()
                                + "/" + feedItem.getId()), vals, null, null);
                vals.clear();
            }

            vals.put("itemid",
                    feedItem.getId());
            vals.put("durationstart", 0);
            // Times are turned from milliseconds into seconds by integer division; for example a
            // duration of 90500 ms gives durationend 90.
            vals.put("durationend",
                    (duration / 1000));
            vals.put("whenwatched",
                    (whenWatched / 1000));
            // firsttime is 1 only when the passed item's view count is exactly 1, so the count on
            // the item at call time decides it.
            if (feedItem.getViewCount() == 1) {
                vals.put("firsttime", 1);
            } else {
                vals.put("firsttime", 0);
            }
            vals.put("status",
                    1);
            // The network type recorded with the stats comes from the current connectivity state
            // via AkaHttpUtils.
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            String network = AkaHttpUtils.getConnectionType(conMan);

            vals.put("network", network);
            context.getContentResolver().insert(AnaProviderContract
                    .CONSUMPTION_STATS_URI, vals);
        }
    }

    public static AnaFeedItem getAnaFeedItemFromContentId(Context context, String contentId) {
        AnaFeedItem feedItem = null;

        // Matches on contentId alone, so when several providers share a contentId the first row
        // returned wins.
        Cursor cursor = context.getContentResolver().query(AnaProviderContract
                .CONTENT_URI_FEEDS, null, "contentId=?",
                new String[]{contentId}, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                feedItem = new AnaFeedItem(cursor);
            }
            cursor.close();
        }

        return feedItem;
    }

    /**
     * returns anafeeditem from contentid & provider
     *
     * @param contentId
     * @param provider
     * @return
     */
    public static AnaFeedItem getAnaFeedItemFromContentIdAndProvider(Context context,
            String contentId, String provider) {
        if (null == contentId) {
            return null;
        }

        // A null provider is searched as the empty string, so only rows stored with an empty
        // provider match.
        if (null == provider) {
            provider = "";
        }

        AnaFeedItem feedItem = null;
        Cursor cursor;

        cursor = context.getContentResolver().query(AnaProviderContract
                .CONTENT_URI_FEEDS, null, "contentId=?" + " AND "
                + "provider=?", new String[]{contentId, provider}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                feedItem = new AnaFeedItem(cursor);
            }
            cursor.close();
        }
        return feedItem;
    }

    /**
     * returns feed id from contentid or empty
     *
     * @param contentId
     * @return
     */
    public static String getFeedIdFromContentId(Context context, String contentId) {
        String feedId = "";

        // An empty contentId skips the query, and no match also leaves the result as "".
        if (!TextUtils.isEmpty(contentId)) {
            Cursor cursor = null;

            String[] projection = {"_id"};
            String selection = "contentId=?";
            cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, projection,
                    selection, new String[]{contentId}, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    feedId = cursor.getString(0);
                }
                cursor.close();

            }
        }
        return feedId;
    }

    /**
     * returns feed id from contentid and provider or empty
     *
     * @param contentId
     * @return
     */
    public static String getFeedIdFromContentIdProviderPair(Context context, String contentId, String provider) {
        String feedId = "";

        // Both contentId and provider must be non-empty; otherwise "" is returned without a query.
        if (!TextUtils.isEmpty(contentId) && (!TextUtils.isEmpty(provider))) {
            Cursor cursor = null;

            String[] projection = {"_id"};
            String selection =
                    "contentId =? AND provider =?";
            cursor = context.getContentResolver()
                    .query(AnaProviderContract.CONTENT_URI_FEEDS, projection,
                            selection, new String[]{contentId, provider}, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    feedId = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return feedId;
    }

    /**
     * returns contentid from feed id.
     * returns empty if not found
     * @param context
     * @param feedId
     * @return
     */
    public static String getContentIdFromFeedId(Context context, String feedId) {
        String contentId = "";

        String[] projection = {"contentId"};
        String selection = "_id=?";
        // The feedId goes into the selection arguments unchecked, and "" is returned when no row
        // has that _id.
        Cursor  cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, projection,
                selection, new String[]{feedId}, null);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                contentId = cursor.getString(0);
            }
            cursor.close();
        }
        return contentId;
    }

    /**
     * Deletes, on a background thread, all feeds whose status marks them for deletion
     */
    public static void deleteFeedItemsMarkedAsDeleted(final Context context) {

        // Each call starts its own thread and returns at once, so the sweep finishes after the
        // caller has moved on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String feedId;

                Cursor cursor = context.getContentResolver().query(AnaProviderContract
                                .CONTENT_URI_FEEDS, new String[]{"_id"},
                        "status=?", new String[]{String.valueOf
                                (2)}, null);

                if (cursor != null) {
                    // The result of moveToFirst is not needed: on an empty cursor isAfterLast is
                    // already true, so the loop body never runs.
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        feedId = cursor.getString(cursor.getColumnIndex("_id"));
                        // Each row is deleted with eviction info 2, a state reset and an eviction
                        // rating update; deleteFeed reloads the row by id before acting.
                        deleteFeed(context, feedId, 2, true, true);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
        }).start();
    }
}
