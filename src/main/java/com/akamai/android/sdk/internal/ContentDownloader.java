/*
 * Decides whether segment manifests, config and policy files need refreshing and then prefetches
 * feed content within the limits of the download policy, working as a subclass of
 * AbstractContentDownloader. createState gets an update code from computeUpdateState, loads the
 * subscribed segments and passes them to updateSegments. updateSegments compares the timestamps in
 * the notification with the ones stored in SDK shared preferences and in the segment subscription
 * table. prepare reads top-level feeds from the provider, filters them by subscription, priority
 * and size policy, adds their children breadth-first, unhides the accepted feeds and blocks until
 * AnaDownloadManager has finished them. onFileSkipped refreshes only the config, either from a
 * notification timestamp or on a 24-hour timer.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Content downloader implementation
 */
class ContentDownloader extends AbstractContentDownloader {

    /**
     * When true, prepare selects top-level WEBCONTENT-scope feeds whatever their syncPending
     * value, sorts them by the configured download order, skips feeds whose content source is
     * unsubscribed, and fetches thumbnails for the feeds it accepts.
     */
    boolean webContentMode = false;

    ContentDownloader(Context context, boolean webContentMode) {
        // The superclass flag is always false here; this class keeps its own mode in
        // webContentMode.
        super(context, false);
        this.webContentMode = webContentMode;
    }

    @Override
    DownloadState createState(boolean force, String notificationData) {

        // A code of 1 means nothing to refresh and 0 means force the manifest downloads. Any other
        // code, such as 2 when the app is neither registered nor changed locally, downloads a
        // manifest only when its notified timestamp is newer than the stored one.
        int manifestUpdateState = computeUpdateState();
        DownloadState downloadState = new DownloadState();
        // state 1: mark the download state as completed, no segment list is needed
        Logger.d("AnaWebContentDownloader: regUpdate: " + describeResult(manifestUpdateState));

        // This stays null when the code is 1. updateSegments then skips the manifest loop but
        // still refreshes the config and policy files.
        List<Segment> manifestSegments = null;
        boolean manifestForce = force;
        if (manifestUpdateState == 1) {
            downloadState.setCompleted(true);
        } else {
            manifestSegments = querySubscribedSegments();
            // state 0: force the manifest file download
            if (manifestUpdateState == 0) {
                manifestForce = true;
            }
        }

        // The boolean result is ignored; the outcome reaches the caller through the downloadState
        // flags.
        updateSegments(manifestSegments, manifestForce, notificationData, force, downloadState);

        // notify the client when a segment manifest was updated
        if (downloadState.isManifestDownloaded()) {
            // updateSegments sets the flag when at least one manifest was downloaded, so
            // the broadcast is sent only after a manifest update.
            context.sendBroadcast(AnaStatusHelper.createManifestDownloadedIntent(context));
        }

        return downloadState;
    }

    @Override
    protected void prepare() {
        if (AnaUtils.isPrefetchAllowed(context)) {
            downloadPolicyManager.verifyDayUsageTimestamp();
            downloadPolicyManager.dailyUsagePrefs();
            // fetching stored values for feeds
            Cursor cursor = null;
            // Default filter: top-level feeds (empty parentid) that are not waiting for sync. A
            // null sortOrder leaves the order to the provider.
            String selection = "parentid='' and syncPending=0";
            String sortOrder = null;
            if (webContentMode) {
                sortOrder = AnaUtils.getDownloadOrderClause(context);
                loadContentSources();
                // Web mode replaces the whole filter, so feeds that are pending sync are selected
                // too.
                selection = "scope='" + VocScope.WEBCONTENT.name() + "' and parentid=''";
            }
            cursor = context.getContentResolver().query(
                    Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null, selection, null, sortOrder);

            // Used as a work list. Children are appended behind the top-level feeds, so all
            // parents are checked in query order before any child.
            Queue<AnaFeedItem> feeds = new LinkedList<AnaFeedItem>();
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        AnaFeedItem feed = new AnaFeedItem(cursor);
                        feeds.add(feed);
                        cursor.moveToNext();

                    }
                }

                cursor.close();
            }

            List<String> idsToUnhide = new ArrayList<String>();
            // Keyed by feed id and kept in insertion order. A child reached from two parents is
            // therefore queued once, and the download manager receives feeds in acceptance order.
            LinkedHashMap<String, AnaFeedItem> queuedFeeds = new LinkedHashMap<String, AnaFeedItem>();
            long totalSize = 0;
            // The first check uses no size. If it fails, nothing is queued and one broadcast
            // reports the result.
            int policyResult = downloadPolicyManager.isDownloadPermitted();
            // Limits the loop below to at most one policy broadcast per pass.
            boolean policyNotificationDone = false;
            List<AnaFeedItem> webFiles = new ArrayList<AnaFeedItem>();
            if (policyResult == AnaDownloadPolicyManager.POLICY_OK) {
                // add only those which can be downloaded
                while (!feeds.isEmpty()) {
                    AnaFeedItem feed = feeds.remove();
                    if (queuedFeeds.containsKey(feed.getId())) {
                        continue;
                    }

                    if (webContentMode) {
                        // A feed whose provider has no entry in contentSources is kept; only a
                        // source that exists and is unsubscribed causes a skip.
                        AnaContentSource cs = contentSources.get(feed.getProvider());
                        if (cs != null && !cs.isSubscriptionStatus()) {
                            continue;
                        }
                    }

                    int priority = feed.getPriority();
                    if (downloadPolicyManager.isAcceptedPriority(priority) == false) {
                        continue;
                    }

                    long size = feed.getSize();
                    String mediaPath = VocUtils.getMediaPath(context, null);
                    // the total only grows when the feed is accepted
                    long newTotalSize = totalSize + size;
                    // Worked example: after feeds of 40 and 70 are accepted, totalSize is 110. A
                    // third feed of 30 is checked against 140. If it is refused and the loop
                    // continues, totalSize stays 110, so the next feed is checked against 110 plus
                    // its own size.
                    policyResult = downloadPolicyManager.isDownloadPermittedForSize(newTotalSize,
                            feed, mediaPath);
                    if (policyResult == AnaDownloadPolicyManager.POLICY_OK) {
                        queuedFeeds.put(feed.getId(), feed);
                        if (webContentMode) {
                            webFiles.add(feed);
                        }
                        // queue the children as well
                        String childIds = feed.getChildId();
                        if (!TextUtils.isEmpty(childIds)) {
                            // childId holds comma-separated ids. Each id is looked up, and ids
                            // with no matching item or with a pending sync are dropped.
                            String[] ids = childIds.split(",");
                            for (String id : ids) {
                                AnaFeedItem child = AnaFeedController.getAnaFeedItem(context, id);
                                if (child != null && !child.isSyncPending()) {
                                    // A child that was already queued is thrown away later by the
                                    // containsKey check at the top of the loop.
                                    feeds.add(child);
                                }
                            }

                        }
                        totalSize = newTotalSize;

                    } else {
                        if (policyNotificationDone == false) {
                            context.sendBroadcast(AnaStatusHelper.createPolicyResultIntent(context,
                                    policyResult));
                            policyNotificationDone = true;
                        }
                        // result 9 skips only this feed, anything else stops queueing
                        if (policyResult != AnaDownloadPolicyManager.POLICY_INVALID_PRIORITY_FOR_CELL) {
                            Logger.d("AnaWebContentDownloader: WebContent: Done queueing for download "
                                    + policyResult + " size " + queuedFeeds.size());
                            break;
                        }
                    }
                }
                if (webContentMode) {
                    // Thumbnails are fetched only for accepted web feeds, after queueing ends and
                    // before the main downloads start.
                    downloadThumbnails(webFiles);
                }
            } else {
                context.sendBroadcast(AnaStatusHelper.createPolicyResultIntent(context,
                        policyResult));
            }
            Logger.d("AnaWebContentDownloader: WebContent: Queued for download " + " "
                    + queuedFeeds.size() + ", policy " + " " + policyResult);
            if (!queuedFeeds.isEmpty()) {
                // policyResult holds the last check made, usually the refusal that ended the loop.
                // A cache-full result triggers pruning before the queued feeds are downloaded.
                if (policyResult == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
                    collectIds();
                }
                idsToUnhide.addAll(queuedFeeds.keySet());
                ContentValues contentValuesUpdate = new ContentValues();
                contentValuesUpdate.put("hidden", AnaFeedItem.FEED_NOT_HIDDEN);
                // Queued feeds are unhidden in one update before their downloads start.
                context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, contentValuesUpdate,
                        AnaProviderContract.getIdSelectionClause(idsToUnhide), null);
                AnaDownloadManager manager = AnaDownloadManager.getInstance(context);
                ExecutorService svc = manager.downloadGenericFeeds(queuedFeeds, webContentMode);
                try {
                    // Blocks this thread until every download task ends; an interrupt ends the
                    // wait and is kept on the thread for the caller to see.
                    svc.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Runs whether the wait ended normally or was interrupted.
                manager.clearFeeds();
            }
            Logger.d("AnaWebContentDownloader: WebContent: Done");
        } else {
            Logger.d("AnaWebContentDownloader: WebContent: prefetch not allowed");
        }
    }

    /**
     * Passes an empty set to pruneCache; prepare ignores the returned set.
     */
    protected Set<String> collectIds() {
        return pruneCache(new HashSet<String>());
    }

    /**
     * Returns true only when a manifest base path exists and a segment list was given, and sets
     * manifestDownloaded to whether any manifest was downloaded.
     */
    private boolean updateSegments(List<Segment> segmentList, boolean remoteForce,
            String notificationData, boolean initialForce, DownloadState downloadState) {
        String configFile, policyFile;
        boolean manifestDownloaded = false;
        // The notification payload is parsed once. Its config, policy and per-segment timestamps
        // drive all three refreshes below.
        AnaNotificationData notificationTS = new AnaNotificationData(notificationData);
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        policyFile = preferences.getString("policy_path", "");
        configFile = preferences.getString("config_path", "");
        // One editor collects both timestamp writes. The single apply further down commits them
        // before any manifest is downloaded.
        SharedPreferences.Editor prefEditor = preferences.edit();
        // try copy config file

        long tempConfigTS = notificationTS.getConfigTimeStamp();
        if (tempConfigTS > 0) {
            // Worked example: stored config_ts 100 and notified 120 triggers a copy, and 120 is
            // stored only if updateConfig succeeds. A failed copy is retried on the next
            // notification, and a repeated notification of 120 is ignored.
            if (tempConfigTS != preferences.getLong("config_ts", 0)) {
                if (!TextUtils.isEmpty(configFile)) {
                    if (ConfigFiles.updateConfig(configFile)) {
                        prefEditor.putLong("config_ts", tempConfigTS);
                    }
                }
            }
        }

        long tempPolicyTS = notificationTS.getPolicyTimeStamp();
        // A forced call refetches policies whatever the timestamp but does not store one. A later
        // notification whose timestamp differs from the stored policy_ts will still refetch.
        if (initialForce
                || (tempPolicyTS > 0 && (tempPolicyTS != preferences.getLong(
                        "policy_ts", 0)))) {
            // try copy policy file
            if (!TextUtils.isEmpty(policyFile)) {
                JSONArray policies = ConfigFiles.fetchPolicies(policyFile);
                if (policies != null) {
                    // storePolicies replaces the whole policy table, but only when the array is
                    // non-empty.
                    storePolicies(policies);
                    if (!initialForce) {
                        prefEditor.putLong("policy_ts", tempPolicyTS);
                    }

                }
            }
        }
        prefEditor.apply();

        String manifestPath = preferences.getString("manifest_path", "");
        if (!TextUtils.isEmpty(manifestPath)) {
            if (segmentList != null) {
                Logger.d("AnaWebContentDownloader: segmentList: " + segmentList);
                for (Segment segment : segmentList) {
                    long ts = notificationTS.getSegmentTimeStamp(segment.name);
                    // Unless forced, a segment is skipped when its notified timestamp is not newer
                    // than the stored one, and a segment absent from the notification is compared
                    // using the value getSegmentTimeStamp returns.
                    if (!remoteForce && ts <= segment.timestamp) {
                        continue;
                    }
                    // A failed download leaves the stored timestamp unchanged, so the segment is
                    // tried again next time.
                    if (ConfigFiles.downloadManifest(manifestPath, segment.name, segment.httpTs)) {
                        // Forced downloads do not record the notified timestamp, which may be
                        // absent for a forced segment.
                        if (!remoteForce) {
                            ContentValues values = new ContentValues();
                            values.put("timestamp", ts);
                            context.getContentResolver().update(
                                    AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values,
                                    "sgmntsname=?", new String[] {
                                        segment.name
                                    });

                        }
                        manifestDownloaded = true;

                    }

                }
                // The flag is set only on this path. With a manifest path but no segment list,
                // downloadState keeps whatever value it already had.
                downloadState.setManifestDownloaded(manifestDownloaded);
                return true;
            }

        } else {
            Logger.e("AnaWebContentDownloader: manifest base path missing...");
            downloadState.setManifestDownloaded(false);
        }
        return false;
    }

    /**
     * One row of the segment subscription table. The short name is the key used for notification
     * timestamps and updates, and longName is what the log line in updateSegments prints through
     * toString.
     */
    static class Segment {
        String name;

        String longName;

        long timestamp;

        boolean subscribed;

        String httpTs;

        Segment(Cursor cursor) {
            name = cursor.getString(cursor.getColumnIndex("sgmntsname"));
            longName = cursor.getString(cursor.getColumnIndex("sgmntlname"));
            httpTs = cursor.getString(cursor.getColumnIndex("httpts"));
            timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            // Only the integer 1 counts as subscribed.
            subscribed = 1 == cursor.getInt(cursor.getColumnIndex("subscribed"));

        }

        @Override
        public String toString() {
            return longName;
        }
    }

    /**
     * Returns an empty list, never null, when the cursor is null or there are no subscribed rows.
     */
    private List<Segment> querySubscribedSegments() {
        List<Segment> manifestSegments = new ArrayList<Segment>();
        Cursor cursor = context.getApplicationContext().getContentResolver().query(
                Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), null,
                "subscribed=?", new String[] {
                    "1"
                }, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    manifestSegments.add(new Segment(cursor));
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
        return manifestSegments;
    }

    private int computeUpdateState() {
        int regUpdateState;
        // Reading the registration state and the local-change marker under this shared lock keeps
        // them consistent with other code that holds the same lock.
        synchronized (AnaCacheService.REGISTER_UPDATE_LOCK) {
            SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
            boolean regUpdateNow = isRegistered();
            boolean subsciptionsChangedLocally = preferences
                    .contains("segments_not_send");
            if (subsciptionsChangedLocally || regUpdateNow) {
                // Keyed by longName, so a later row with the same longName replaces an earlier
                // one. When only registration applies, an empty map is passed.
                Map<String, Segment> localSubs = new HashMap<String, Segment>();
                if (subsciptionsChangedLocally) {
                    Logger.d("Change in segment subscription detected.");
                    // collect subscription change in the local sub set
                    Cursor cursor = context.getApplicationContext()
                            .getContentResolver()
                            .query(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), null,
                                    null, null, null);

                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            while (cursor.isAfterLast() == false) {
                                Segment item = new Segment(cursor);
                                localSubs.put(item.longName, item);
                                cursor.moveToNext();
                            }
                        }

                        cursor.close();
                    }

                }

                regUpdateState = ConfigFiles
                        .computeRegUpdateState(true, localSubs,
                                regUpdateNow,
                                subsciptionsChangedLocally, false);

            } else {
                // no local subscription changes and not registered
                regUpdateState = 2;
            }

        }
        return regUpdateState;
    }

    private void storePolicies(JSONArray policies) {
        // A null or empty array leaves the stored policies untouched rather than clearing the
        // table.
        if (policies == null || policies.length() <= 0) {
            return;
        }
        // Deleting every row before storing makes this a full replacement, not a merge.
        context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEED_POLICY, null, null);
        new VocPolicyController().storePolicy(context, policies);

    }

    @Override
    protected void onFileSkipped(String notificationData) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        boolean updateConfig = false;
        long tempConfigTS = 0;
        if (!TextUtils.isEmpty(notificationData)) {
            AnaNotificationData notificationTS = new AnaNotificationData(notificationData);

            tempConfigTS = notificationTS.getConfigTimeStamp();
            if (tempConfigTS > 0) {
                if (tempConfigTS != preferences.getLong("config_ts", 0)) {
                    updateConfig = true;
                }

            }
        }

        else { // config push timer
            long lastPushTs = preferences.getLong("lastconfigupdate_ts", 0);
            // 86400000 ms is 24 hours. This method reads lastconfigupdate_ts but never writes it.
            if (System.currentTimeMillis() - lastPushTs > 86400000L) {

                updateConfig = true;

            }
        }
        if (updateConfig) {
            String configFile = preferences.getString("config_path", "");
            if (!TextUtils.isEmpty(configFile)) {
                if (ConfigFiles.updateConfig(configFile)) {
                    // On the timer path tempConfigTS stays 0, so config_ts keeps its stored value.
                    if (tempConfigTS != 0) {
                        SharedPreferences.Editor prefEditor = preferences.edit();
                        prefEditor.putLong("config_ts", tempConfigTS);
                        prefEditor.apply();
                    }
                }
            }
        }

    }

}
