package com.akamai.android.sdk.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for content downloaders: content sources, cache pruning, registration check and thumbnail
 * downloads.
 */
abstract class AbstractContentDownloader {

    protected Context context;


    protected AnaCacheManager cacheManager;
    protected Map<String, AnaContentSource> contentSources;
    protected AnaDownloadPolicyManager downloadPolicyManager;
    protected boolean enabled;


    /**
     * The sources map starts empty until loadContentSources is called.
     */
    AbstractContentDownloader(Context context, boolean enabled) {
        this.context = context;
        downloadPolicyManager = new AnaDownloadPolicyManager(context);
        cacheManager = AnaCacheManager.createAnaCacheManager(context);
        contentSources = new HashMap<>();
        this.enabled = enabled;
    }

    /**
     * Load list of content sources from DB
     */
    protected void loadContentSources() {
        // Cleared first so that sources deleted from the DB do not stay in the map.
        contentSources.clear();
        Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()),
                null, null, null, null);

        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                AnaContentSource src = new AnaContentSource(c);
                contentSources.put(src.getId(), src);
                c.moveToNext();
            }
            c.close();
        }
    }


    /**
     * Prunes the cache: removes the given ids and, when the cache is at its threshold,
     * also the expired and evictable contents.
     *
     * @return set of ids which were removed with this pruning.
     */
    protected Set<String> pruneCache(Set<String> toRemove) {
        // The caller's set is changed in place and returned. A null set is replaced by a new one.
        if (toRemove == null) {
            toRemove = new HashSet<>();
        }

        // Expired and evictable ids are added only while the cache is at its threshold. Ids passed
        // in are always removed.
        if (downloadPolicyManager.isCacheAtThreshold()) {
            toRemove.addAll(collectExpiredIds());
            toRemove.addAll(collectEvictableIds());
        }

        if (toRemove.size() > 0) {
            // Cleanup for evicted/expired content
            VocAccelerator.getInstance().onDelete(toRemove);

            Logger.d("AbstractContentDownloader: Prune cache size " + toRemove.size());

            context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS,
                    AnaProviderContract.getIdSelectionClause(toRemove), null);
        }
        return toRemove;
    }

    /**
     * Collect the feeds which are expired and not saved, and delete them from the cache DB.
     *
     * @return set of expired ids
     */
    protected Set<String> collectExpiredIds() {

        Set<String> expiredRemove = new HashSet<>();
        Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
                null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                AnaFeedItem item = new AnaFeedItem(c);
                if (AnaUtils.getCurrentUTCTimeInMillis() > item.getExpiryDate()) {
                    // remove only if the content is not saved for offline listening
                    if (item.getSavedStatus() != 1) {
                        // Related ids are removed together with the item, so connected entries go
                        // out as a group.
                        for (String id : AnaServiceUtil.getRelatedIds(item, context)) {
                            expiredRemove.add(id);
                        }
                    }
                }
                c.moveToNext();
            }
            c.close();

            // Expired rows are already deleted here. pruneCache then deletes these ids again,
            // which matches no rows.
            if (expiredRemove.size() > 0) {
                context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS,
                        AnaProviderContract.getIdSelectionClause(expiredRemove), null);
            }
        }
        return expiredRemove;
    }

    /**
     * Walks feeds that are not persisted to expiration, in the order of the eviction strategy. It
     * collects ids while isCacheAtThreshold stays true, deleting the files of each collected item
     * so that the check sees the space freed; pruneCache then deletes their rows. Saved items are
     * passed over but still advance the cursor.
     */
    protected Set<String> collectEvictableIds() {

        Set<String> evictableRemove = new HashSet<>();

        String order = AnaUtils.getEvictionStrategy(context).getSortOrder();

        Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
                                                      null, "persisttoexpiration=0", null, order);
        if (c != null) {

            if (c.moveToFirst())
            {
                do
                {
                    // Stops at the end of the cursor even if the cache is still at the threshold.
                    if (c.isAfterLast()) {
                        break;
                    }
                    AnaFeedItem item = new AnaFeedItem(c);
                    // skip items that are saved for listening
                    if (item.getSavedStatus() != AnaFeedItem.FEED_SAVED) {
                        for (String id : AnaServiceUtil.getRelatedIds(item, context)) {
                            evictableRemove.add(id);
                        }
                        AnaFeedController.deleteFeedInFileSystem(context, item, true, false);
                    }
                    c.moveToNext();
                }
                while (downloadPolicyManager.isCacheAtThreshold());
            }
            c.close();

        }
        return evictableRemove;
    }

    /**
     * Registered only when the voc id and the Play registration id are both non-empty and equal.
     */
    protected boolean isRegistered() {
        String regId = AnaUtils.getVocId(context);
        String regId2 = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context);

        boolean registered = !TextUtils.isEmpty(regId) && !TextUtils.isEmpty(regId2);
        registered = registered && regId2.equals(regId);

        return registered;
    }

    /**
     * Download the thumbnails: synchronously in watch-now mode, otherwise on a background thread.
     *
     * @param feeds items to query both the thumbnail url and internal ones.
     */
    protected void downloadThumbnails(final List<AnaFeedItem> feeds) {
        Logger.d("AbstractContentDownloader: downloading thumbnails: " + feeds.size());
        // In watch-now mode thumbnails download on the calling thread. Otherwise a new unjoined
        // thread runs them and the method returns at once.
        boolean syncRun = AnaUtils.isWatchNow(context);
        if (syncRun) {
            downloadThumbnailList(feeds);

        } else {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadThumbnailList(feeds);
                }
            });
            t.start();
        }
    }

    /**
     * Download the thumbs of the given items into the media cache. A thumb is downloaded only if
     * the item has a thumbnail url, the thumb file does not exist yet and the thumbnail url differs
     * from the item's url.
     *
     * @param feeds items to query both the thumbnail url and internal ones.
     */
    protected void downloadThumbnailList(List<AnaFeedItem> feeds) {
        long tStart = System.currentTimeMillis();
        for (AnaFeedItem item : feeds) {
            if (!TextUtils.isEmpty(item.getThumbFile())) {
                String rootpath = VocUtils.getMediaPath(context, item);
                File thumbFullFileName = new File(rootpath + item.getThumbFileName());
                final String tThumbUrl = item.getThumbFile();

                // Skipped when the thumb already exists, and when its url equals the item url, so
                // the main content is not fetched a second time as a thumb.
                if (!thumbFullFileName.exists() && !item.getUrl().equals(tThumbUrl)) {
                    downloadFile(tThumbUrl, thumbFullFileName, item);
                }
            }
        }
        Logger.d("AbstractContentDownloader: download thumbnails took " + (System.currentTimeMillis() - tStart));
    }

    /**
     * Download a file from an URL into a temporary file, which is moved to the target file on success
     *
     * @param urlToDownload    url of the file
     * @param realFullFileName target file
     * @return whether the download succeeded
     */
    protected boolean downloadFile(String urlToDownload, File realFullFileName, AnaFeedItem source) {

        // Use buffer and temporary files instead of directly writing to target location
        String rootpath = VocUtils.getMediaPath(context, source);
        // The temp name is based on the current millisecond and the thread, so two downloads into
        // the same media path in the same ms do not share one file.
        File tempFileName = new File(rootpath + "temp_" + System.currentTimeMillis() + "_"
                + Thread.currentThread().getId());
        byte[] dwBuffer = null;
        BufferedOutputStream out = null;
        InputStream in = null;
        AkaURLConnection connection = null;
        boolean success = false;

        try {
            dwBuffer = new byte[4096];
            if (!tempFileName.exists()) {
                tempFileName.createNewFile();
            }

            URL url = new URL(null, urlToDownload, new AkaURLStreamHandler());
            // Make 3 attempts to download on error
            for (int i = 0; i < 3; i++) {
                // If download not permitted skip this attempt
                if (downloadPolicyManager.isDownloadPermitted() != AnaDownloadPolicyManager.POLICY_OK) {
                    continue;
                }

                try {
                    // Each attempt reopens the temp file from the start, so a partial write from a
                    // failed attempt is overwritten.
                    out = new BufferedOutputStream(new FileOutputStream(
                            tempFileName));
                    connection = (AkaURLConnection) url.openConnection();

                    connection.setRequestProperty("x-akamai-log", "false");

                    connection.setConnectTimeout(5000);
                    // 5 s connect and 5 s read timeout. The worst case per attempt is set by the
                    // read timeout per read, not by total size.
                    connection.setReadTimeout(5 * 1000);

                    connection.setRequestProperty("x-user-type", "sdk");

                    in = connection.getInputStream();
                    int length;

                    while ((length = in.read(dwBuffer)) > 0) {
                        out.write(dwBuffer, 0, length);
                    }

                    out.flush();
                    // An empty body counts as failure and leads to another attempt.
                    if (tempFileName.length() > 0) {
                        success = true;
                        // The inner and outer finally blocks run next, so the streams are closed
                        // and the rename decides the result.
                        break;
                    } else {
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                    Logger.e("AbstractContentDownloader: Exception downloading file " + tempFileName.getName() + e.toString());
                } finally {
                    if (in != null)
                        in.close();
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("AbstractContentDownloader: Exception downloading file " + tempFileName.getName() + e.toString());
        } finally {
            if (success) {
                // a failed rename fails the download
                success = tempFileName.renameTo(realFullFileName);
            }
            if (!success) {
                tempFileName.delete();
            }
        }
        return success;
    }

    abstract DownloadState createState(boolean force, String notificationData);


    /**
     * Hook for a skipped file download; does nothing by default.
     *
     * @param downloadedFileName name of the skipped file
     */
    protected void onFileSkipped(String downloadedFileName) {

    }

    /**
     * Plain completed and manifestDownloaded flags, both false at the start.
     */
    class DownloadState {

        private boolean completed;
        private boolean manifestDownloaded;

        DownloadState() {
            completed = false;
            manifestDownloaded = false;
        }

        public boolean isCompleted() {
            return completed;
        }

        public void setCompleted(boolean value) {
            completed = value;
        }

        public boolean isManifestDownloaded() {
            return manifestDownloaded;
        }

        public void setManifestDownloaded(boolean value) {
            manifestDownloaded = value;
        }
    }

    protected void prepare() {
        throw new UnsupportedOperationException("Not Implemented");
    }

    /**
     * Filter the ids which have to be downloaded; not implemented here.
     *
     * @param ids the list of identifiers that shall be request to the server.
     * @return list of ids which will be downloaded. */
    protected List<String> filterIds(String ids[]) {
        throw new UnsupportedOperationException("Not Implemented");
    }

    /**
     * Maps queue status 0, 1 and 2 to text. Any other value gives an empty string.
     */
    public static String describeResult(int queueStatus) {
        switch (queueStatus) {
            case 0:
                return "success";
            case 1:
                return "failure";
            case 2:
                return "not needed";
        }
        return "";
    }
}
