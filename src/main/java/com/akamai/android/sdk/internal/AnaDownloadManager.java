package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocDownloadStatusReceiver;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Manages downloading of feed items, via sync as well as on demand.
 */
public class AnaDownloadManager {

    private Map<String, AnaContentSource> contentSources = new HashMap<String, AnaContentSource>();

    private ExecutorService syncExecutor;

    private AnaDownloadPolicyManager policyManager;

    private ResourceDownloadRunnable currentTask;

    private Thread downloadThread;

    private static AnaDownloadManager instance;

    private HashSet<String> feedIds = new HashSet<String>();

    private Map<String, ResourceDownloadRunnable> runnables = new HashMap<String, ResourceDownloadRunnable>();

    private Context context;

    private ExecutorService foregroundCacheExecutor = Executors.newSingleThreadExecutor();

    private final long minRefreshIntervalMillis = TimeUnit.MINUTES.toMillis(15);

    /**
     * Flag set while stopping ongoing downloads; while set, queued feeds are
     * not submitted for download.
     */
    private boolean signedOut = false;

    private AnaDownloadManager(Context context) {
        this.context = context;
        policyManager = new AnaDownloadPolicyManager(this.context);
        // The sync pool size is read once here, but getFreeThreadCount and downloadGenericFeeds
        // read the preference again each time, so they can disagree after it changes.
        final int maxSyncThreads = AnaUtils.getSDKSharedPreferences(context).getInt("max_threads_sync", 2);
        syncExecutor = Executors.newFixedThreadPool(maxSyncThreads);

        loadContentSources();
    }

    /**
     * Get the singleton of the {@link AnaDownloadManager} object.
     * 
     * @param context
     * @return AnaDownloadManager
     */
    public static synchronized AnaDownloadManager getInstance(Context context) {

        if (instance == null) {
            instance = new AnaDownloadManager(context);
        }

        return instance;
    }

    /**
     * Method used by the cache service to download a feed item.
     * 
     * @param feed
     * @param maxCacheDuration
     */
    public void downloadSingleFeed(AnaFeedItem feed, final int maxCacheDuration) {

        // The sources are reloaded when the map is empty or this provider is unknown, so a newly
        // added source is found before the lookup below.
        if (contentSources.isEmpty() || !contentSources.containsKey(feed.getProvider())) {
            loadContentSources();
        }

        AnaContentSource contentSource = contentSources.get(feed.getProvider());

        // A missing content source means no URL token is added.
        boolean urlTokenEnabled = contentSource != null ? contentSource.isUrlAuthRequired() : false;

        // Pause any older download request
        if (downloadThread != null) {
            currentTask.pause();
        }

        // Clear the paused flag for this feed
        ContentValues values = new ContentValues();
        // The paused flag is cleared in the database before the runnable starts, so a feed that
        // was paused earlier can run again.
        values.put("paused", false);
        context.getContentResolver().update(
                Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feed.getId()), values, null, null);

        currentTask = new ResourceDownloadRunnable(feed, policyManager, context, urlTokenEnabled,
                maxCacheDuration, false);

        // If the feed is already registered, no thread is started, but currentTask still points to
        // the new, unstarted runnable.
        if (addRunnable(feed.getId(), currentTask)) {
            downloadThread = new Thread(currentTask);
            downloadThread.start();
        }
    }

    /**
     * Method used by the cache service to download a list of feed items
     * simultaneously. This is used for both synchronous downloads as well as
     * for downloading queued items marked for pending download.
     * 
     * @param feeds
     * @param pendingDownload
     * @return the executor service used for download
     */
    public ExecutorService downloadFeeds(List<AnaFeedItem> feeds, boolean pendingDownload) {

        ExecutorService executor = null;

        // Free threads are the configured sync maximum (default 2) minus all registered runnables,
        // including foreground placeholders. The result can be zero or negative.
        int freeThreads = getFreeThreadCount();

        if (pendingDownload) {
            executor = syncExecutor;
        }

        // Create a pool of threads based on number of free threads
        else {
            // On-demand batches get a new pool sized to the free threads. The caller owns that
            // pool and must shut it down. Pending downloads share syncExecutor instead.
            if (freeThreads > 0) {
                executor = Executors.newFixedThreadPool(freeThreads);
            } else {
                return null;
            }
        }

        loadContentSources();

        for (AnaFeedItem feed : feeds) {
            final int maxCacheDuration = AnaUtils.getMaxDurationToCache(context, feed.getId());
            // Clear the paused flag for this feed
            ContentValues values = new ContentValues();
            values.put("paused", false);
            context.getContentResolver().update(
                    Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feed.getId()), values, null, null);

            AnaContentSource contentSource = contentSources.get(feed.getProvider());
            boolean urlTokenEnabled = contentSource != null ? contentSource.isUrlAuthRequired() : false;
            ResourceDownloadRunnable runnable = new ResourceDownloadRunnable(feed, policyManager, context,
                    urlTokenEnabled, maxCacheDuration, pendingDownload);

            // Feeds that are already registered are skipped. While signed out, the runnable is
            // still registered but never submitted, so it keeps its slot until removeFeed or
            // clearFeeds runs.
            if (addRunnable(feed.getId(), runnable) && !signedOut) {
                DownloadStatusUpdater.onFeedDownloadQueued(context, feed.getId());
                executor.submit(runnable);
            }
        }

        return executor;
    }

    public ExecutorService downloadGenericFeeds(LinkedHashMap<String, AnaFeedItem> feeds,
                                                final boolean sync) {
        ExecutorService executor;
        if (sync) {
            final int maxSyncThreads = AnaUtils.getSDKSharedPreferences(context).getInt("max_threads_sync", 2);
            executor = Executors.newFixedThreadPool(maxSyncThreads);
        } else {
            executor = Executors.newSingleThreadExecutor();
        }
        // Every item uses the global maximum content duration, not the per-feed value used in
        // downloadFeeds.
        for (AnaFeedItem feed : feeds.values()) {
            final int maxCacheDuration = AnaUtils.getMaxContentDuration(context);
            ResourceDownloadRunnable runnable = new ResourceDownloadRunnable(feed, policyManager, context,
                    false, maxCacheDuration, false);

            if (addRunnable(feed.getId(), runnable)) {
                executor.submit(runnable);
            }
        }
        // The pool is shut down after everything is submitted, so queued tasks still run but
        // nothing new is accepted. The caller can wait with awaitTermination.
        executor.shutdown();
        return executor;
    }

    /**
     * Method to pause the specified file download.
     * 
     * @param feed
     */
    public void pauseDownload(AnaFeedItem feed) {
        // Pause only if this feed is not already paused
        if (feed != null && !feed.isDownloadPaused()) {
            int status = feed.getDownloadState();
            // Feeds in state 3 or 5 are left unchanged.
            if (status == VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_COMPLETED
                    || status == VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_PARTIAL) {
                return;
            }
            // Set the paused flag for this feed
            ContentValues values = new ContentValues();
            values.put("paused", true);
            values.put("status", AnaFeedItem.STATUS_DEFAULT);
            context.getContentResolver().update(
                    Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feed.getId()), values, null, null);

            // Pause the download
            ResourceDownloadRunnable runnable = getRunnable(feed.getId());
            if (runnable != null) {
                runnable.pauseMatching(feed);
                // removeFeed ends the sync in-progress state only when the runnable keeps its file
                // and no other runnables remain.
                removeFeed(feed.getId(), runnable.getKeepFile());
            }
        }
    }

    public void downloadFromInputStream(String webUrl, InputStream is, String itemId, AkaResponseHeaderParser headerParser,
            long size) throws IOException {
        boolean spaceRequestIsForInternalStore = true;
        boolean byProductFlow = false;
        // Any SDK context other than 2 takes the byproduct path. That path needs an existing id
        // and stores files under the media path.
        if (AnaUtils.getSDKContext(context) != AnaConstants.SDK_CTX_WEBEX_SDK) {
            byProductFlow = true;
        }
        // check if download policies apply to foreground caching
        if (AnaUtils.getSDKSharedPreferences(context).getBoolean("enablePolicyForegroundCaching", false)){
            int status = policyManager.isDownloadPermitted();
            if (status != AnaDownloadPolicyManager.POLICY_OK) {
                Logger.dd("DwnldMgr: Foreground caching: policy failure, skip reason: " + AnaDownloadPolicyManager.getPolicyDescription(status));
                return;
            }
        }

        long downloadStartTime = System.currentTimeMillis();

        // If id is not provided then we always download, even if it was
        // previously downloaded for the url in our db.
        // In this case we simply create a feed item that has not been registered in our db.
        boolean hasItemId = !TextUtils.isEmpty(itemId);
        AnaFeedItem originalFeedRequest = (hasItemId ? AnaFeedController.getAnaFeedItem(context, itemId)
                : null);
        // Without an id, a new web item is created with the current time in milliseconds as its
        // id. Two such calls in the same millisecond would get the same id. When the byproduct
        // flow is active or an id was given, an unknown id is skipped instead.
        if (originalFeedRequest == null) {
            if (byProductFlow || hasItemId) {
                Logger.dd(
                        "DwnldMgr: Foreground caching: ID not found, skip, id: " + itemId);
                return;
            }
            // we don't have the webUrl <-> id mapping in the
            // db yet, create an id
            final String generatedId = String.valueOf(System.currentTimeMillis());
            originalFeedRequest = AnaFeedController.createWebFeedItem(context, webUrl, generatedId, size);
        }
        BufferedOutputStream out = null;
        boolean registered = false;
        try {
            if (originalFeedRequest != null) {
                final boolean isWebContentRequest = originalFeedRequest.getScope() == VocScope.WEBCONTENT;
                if (originalFeedRequest.isResourceReady() &&  !isWebContentRequest) {
                    Logger.dd("DwnldMgr: Foreground caching: NON web content: already downloaded, skip "
                                     + "id: " + originalFeedRequest.getId());
                    return;
                }
                else if (originalFeedRequest.isResourceReady() && isWebContentRequest &&
                        (downloadStartTime - originalFeedRequest.getRefreshTimeStamp() < minRefreshIntervalMillis) &&
                        (downloadStartTime < originalFeedRequest.getRefreshTimeStamp()
                        + TimeUnit.SECONDS.toMillis(AkaHttpUtils.getMaxAge(originalFeedRequest, AnaUtils.getSDKSharedPreferences(context))))) {
                    Logger.dd("DwnldMgr: Foreground caching: skip web content download within min refresh interval for id: " + originalFeedRequest.getId());
                    return;
                }
                String destinationFolder;
                if (byProductFlow) {
                    destinationFolder = VocUtils.getMediaPath(context, originalFeedRequest);
                    // The result is passed on as the "internal store" flag for the space check.
                    spaceRequestIsForInternalStore = destinationFolder
                            .equalsIgnoreCase(AnaDiskUtils.getInternalStoragePath(context));
                } else {
                    destinationFolder = AnaDiskUtils.getInternalStoragePath(context);
                }

                if (!AnaDiskUtils.isCacheStorageAvailable(size, destinationFolder, context,
                        spaceRequestIsForInternalStore)) {
                    if (byProductFlow) {
                        Logger.dd("DwnldMgr: Foreground caching (PCD): No space, skip");
                        return;
                    }
                    // otherwise make room by evicting cached items
                    else if (!makeRoomForSpace(size)) {
                        Logger.dd("DwnldMgr: Foreground caching (MAP): No space, skip");
                        return;
                    }
                }
                // The null placeholder marks this id as busy, so a second foreground request or a
                // sync for the same id is refused while this one runs. The finally block removes
                // it on every exit.
                registered = addRunnable(originalFeedRequest.getId(), null);
                if (registered) {
                    // Only sizes from 0 to Integer.MAX_VALUE are accepted. Returning here still
                    // runs the finally block, which drops the placeholder registered just above.
                    if (size < 0 || size > Integer.MAX_VALUE) {
                        Logger.dd("DwnldMgr: Foreground caching: unsupported size: " + size + ", skip id: "
                                + originalFeedRequest.getId());
                        return;
                    }
                    File file = new File(destinationFolder + originalFeedRequest.getVideoFileName());
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    out = new BufferedOutputStream(new FileOutputStream(file));
                    // The whole body is buffered in memory before writing, because the encryption
                    // step below works on the complete byte array.
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // a single read may return fewer bytes than requested
                    long remaining = size;
                    // Reads at most size bytes; the cast is safe because the chunk is capped at
                    // 8192. A stream that ends early is not stored: its file is removed and the row is
                    // left as it was.
                    while (remaining > 0) {
                        int read = is.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (read < 0) {
                            break;
                        }
                        received.write(buffer, 0, read);
                        remaining -= read;
                    }
                    if (remaining > 0) {
                        file.delete();
                        return;
                    }
                    byte[] bytes = received.toByteArray();

                    // Web content fetched over https is stored encrypted. Other content is written
                    // as received.
                    if (isWebContentRequest && webUrl.startsWith("https")) {
                        // need to encrypt the bytes
                        CipherHelper cipherHelper = new CipherHelper(context);
                        byte[] eBytes = cipherHelper.encryptBytes(bytes);
                        out.write(eBytes);
                    } else {
                        out.write(bytes);
                    }
                    out.flush();

                    long downloadEndTime = System.currentTimeMillis();
                    // now update feeditem as downloaded
                    long downloadDuration = downloadEndTime - downloadStartTime;
                    ContentValues values = new ContentValues();
                    values.put("resourceready", true);
                    long len = file.length();
                    // The size is only overwritten when the file is not empty and differs from the
                    // stored size, so an empty write never sets the size to 0.
                    if (originalFeedRequest.getSize() != len && len > 0) {
                        values.put("size", len);
                    }


                    if (isWebContentRequest) {
                        String newContentType = headerParser.getContentType();
                        if (!TextUtils.isEmpty(newContentType) && !newContentType.equals(originalFeedRequest.getType())) {
                            values.put("feedtype", newContentType);
                        }
                        values.put("responseheaders",
                                AkaHttpUtils.convertToStringHeaders(headerParser.getBareHeaders()));
                        // The header parser returns milliseconds, but the maxage column holds
                        // seconds. For example, 60000 is stored as 60.
                        values.put("maxage",
                                headerParser.getExpiry() / 1000); // expects secs
                        values.put("refreshtimestamp", System.currentTimeMillis());
                    }

                    context.getContentResolver()
                            .update(
                                    Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()
                                            + "/" + originalFeedRequest.getId()), values, null, null);
                    VocAccelerator.getInstance().onInsert(originalFeedRequest.getId(), webUrl);
                    VocAccelerator.getInstance().onUpdate(originalFeedRequest.getId(), true);

                    if (byProductFlow) {
                        // record download statistics
                        values.clear();
                        values.put("_id", originalFeedRequest.getId());
                        values.put("downloadsize", len);
                        values.put("downloadtime",
                                System.currentTimeMillis());
                        // The elapsed time is stored in seconds. For example, 2500 ms is stored as
                        // 2.5.
                        values.put("downloadduration", downloadDuration / 1000.0f);
                        values.put("downloadtype",
                                AnaUtils.getCurrentNetworkType(context));
                        values.put("downloadquality",
                                AnaUtils.getPreferredQuality(context, originalFeedRequest));
                        context.getContentResolver().insert(AnaProviderContract.DOWNLOAD_STATS_URI, values);
                    }
                } else {
                    Logger.dd("DwnldMgr: Foreground caching: already in queue skip id: " + originalFeedRequest.getId());
                }
            } else {
                Logger.dd("DwnldMgr: Foreground caching: feeditem null!, id: " + itemId + ", url: " + webUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the placeholder this call registered is removed, under the lock addRunnable
            // and removeFeed take, so a runnable another caller registered for the id stays.
            if (registered) {
                synchronized (this) {
                    runnables.remove(originalFeedRequest.getId());
                }
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Retrieve the number of free threads that can be allocated for
     * asynchronous downloads.
     * 
     * @return the count
     */
    public int getFreeThreadCount() {
        final int maxSyncThreads = AnaUtils.getSDKSharedPreferences(context).getInt("max_threads_sync", 2);
        return (maxSyncThreads - runnables.size());
    }

    /**
     * attempts to make room for <code>spaceNeed</code>
     * 
     * @param spaceNeed
     * @return if successful or not
     */
    private boolean makeRoomForSpace(long spaceNeed) {
        final String sortOrder = AnaUtils.getEvictionStrategy(context).getSortOrder();
        Cursor cursor = null;
        try {
            cursor = context.getApplicationContext().getContentResolver().query(
                    AnaProviderContract.CONTENT_URI_FEEDS, null,
                    "syncPending=? and resourceready=?",
                    new String[] {String.valueOf(1), "1"}, sortOrder);
            // Evicts candidates one at a time in the eviction strategy's sort order, and rechecks
            // for space after each deletion, so no more items are removed than needed. Any
            // exception counts as failure to make room.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    AnaFeedItem item = new AnaFeedItem(cursor);
                    Logger.dd("DwnldMgr: Foreground cache: deleting id: " + item.getId() + ", url: " + item.getUrl());
                    AnaFeedController.deleteFeed(context, item.getId(), 1, true, false);
                    String folderName = VocUtils.getMediaPath(context, item);
                    boolean internalStore = folderName.equalsIgnoreCase(AnaDiskUtils.getInternalStoragePath(context));
                    if (AnaDiskUtils.isCacheStorageAvailable(spaceNeed, folderName, context, internalStore)) {
                        return true;
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // ignored, no room could be made
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * @return the handle to the on-demand threads executor
     */
    public ExecutorService getForegroundCacheHandler() {
        return foregroundCacheExecutor;
    }

    /**
     * Add the {@link ResourceDownloadRunnable} object to the list and return a
     * boolean indicating if an older runnable for this item was present or not.
     * Return true for success. Returning false indicates that an old runnable
     * was present.
     * 
     * @param feedId
     * @param runnable
     * @return true if this runnable was added successfully
     */
    public synchronized boolean addRunnable(String feedId, ResourceDownloadRunnable runnable) {
        // Putting a new entry only when the key is absent guarantees at most one active download
        // per feed id. Callers use false to mean the download is already running.
        if (!runnables.containsKey(feedId)) {
            runnables.put(feedId, runnable);
            return true;
        }
        return false;
    }

    /**
     * Retrieve the {@link ResourceDownloadRunnable} object for the specified
     * feedId.
     * 
     * @param feedId
     * @return the download runnable object
     */
    public synchronized ResourceDownloadRunnable getRunnable(String feedId) {
        return runnables.get(feedId);
    }

    /**
     * Add a feedId to the list.
     * 
     * @param feedId
     * @return true if the feedId was added successfully.
     */
    public synchronized boolean addFeed(String feedId) {
        return feedIds.add(feedId);
    }

    /**
     * Check if the download list contains a particular feedId.
     * 
     * @param feedId
     * @return true if the collection contains feedId
     */
    public synchronized boolean containsFeed(String feedId) {
        return feedIds.contains(feedId);
    }

    /**
     * Remove a given feedId from the list. Also reset the flag indicating
     * whether or not sync operation is in progress if necessary. This will only
     * be true if the given feedId is the last item in the list.
     * 
     * @param feedId
     * @param syncDone - indicates if the sync operation is complete
     * @return true if feedId was successfully removed
     */
    public synchronized boolean removeFeed(String feedId, boolean syncDone) {
        runnables.remove(feedId);

        // The sync in-progress flag is cleared only when the caller reports completion and this
        // was the last registered runnable.
        if (syncDone && runnables.isEmpty()) {
            AnaCacheService.setSyncInProgress(false);
        }

        return feedIds.remove(feedId);
    }

    /**
     * Clear all items in the download list and the registered runnables.
     */
    public synchronized void clearFeeds() {
        // Clear the runnables and download list without waiting for the
        // feeds to complete their present state.
        feedIds.clear();
        runnables.clear();
    }

    /**
     * Return the list of feedIds that are paused.
     * 
     * @return list of feedIds
     */
    public HashSet<String> getPausedDownloads() {
        // Get all downloads which has paused status set to 1
        HashSet<String> downloads = new HashSet<String>();
        String[] resIds = new String[1];
        resIds[0] = "1";
        Cursor cursor = context.getContentResolver().query(
                Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null,
                "paused=?", resIds, null);
        // Column 0 is taken as the feed id. moveToFirst on an empty cursor leaves it after the
        // last row, so the loop does not run.
        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                downloads.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return downloads;
    }

    /**
     * Populate the list of {@link AnaContentSource} objects available.
     */
    private void loadContentSources() {
        // The map is cleared first, so a failed query leaves no sources and every lookup falls
        // back to adding no URL token.
        contentSources.clear();
        Cursor cursor = context.getContentResolver().query(
                Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()), null, null,
                null, null);
        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                AnaContentSource source = new AnaContentSource(cursor);
                contentSources.put(source.getId(), source);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * set the flag to enable or disable signout activité
     */
    public void setSignOut(boolean signedOut) {
        this.signedOut = signedOut;
    }

    public boolean isSignOut() {
        return this.signedOut;
    }

    /**
     * called during signout to pause any ongoing downloads
     */
    public synchronized void stopOngoingDownloads() {
        // The flag is set before pausing, so downloadFeeds stops submitting new work. It stays set
        // until setSignOut(false) is called. Null entries are foreground placeholders and have
        // nothing to pause.
        this.signedOut = true;
        for (ResourceDownloadRunnable task : runnables.values()) {
            if (task != null) {
                task.pause();
            }
        }
    }

}
