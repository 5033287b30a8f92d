package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONArray;

import java.util.List;

/**
 * Cache filler for the PCD SDK (any SDK context other than 2).
 */
class FeedCacheFiller implements ContentManager {

    private Context context;
    private boolean overrideExpContent;
    private VocContentDownloader downloader;

    FeedCacheFiller(Context context, boolean overrideExpContent) {
        this.context = context;
        this.overrideExpContent = overrideExpContent;
        downloader = new VocContentDownloader(context, false);
    }

    /**
     * Refreshes what the notification's times show as changed, or all of it when forced: the SDK
     * configuration, the policies and the feed manifest ("downloadmanifest"). Then the downloader
     * takes the providers and topics; manifestDownloaded is set once a manifest is there.
     */
    @Override
    public AbstractContentDownloader.DownloadState resolveBundle(boolean force, String message) {
        AnaNotificationData notification = new AnaNotificationData(message);
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        long configTs = notification.getConfigTimeStamp();
        // A timestamp is stored only after its update succeeds, so a failed fetch is tried again
        // on the next notification even when the time is unchanged.
        if ((force || configTs != preferences.getLong("config_ts", 0))
                && ConfigFiles.updateConfig(preferences.getString("config_path", ""))) {
            editor.putLong("config_ts", configTs);
        }
        long policyTs = notification.getPolicyTimeStamp();
        if (force || policyTs != preferences.getLong("policy_ts", 0)) {
            JSONArray policies = ConfigFiles.fetchPolicies(preferences.getString("policy_path", ""));
            // A missing or empty policy list keeps the stored policies; the old rows are deleted
            // only once replacements are in hand.
            if (policies != null && policies.length() > 0) {
                context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEED_POLICY, null, null);
                new VocPolicyController().storePolicy(context, policies);
                editor.putLong("policy_ts", policyTs);
            }
        }
        long manifestTs = notification.getSegmentTimeStamp("downloadmanifest");
        if ((force || manifestTs != preferences.getLong("manifest_ts", 0))
                && ConfigFiles.downloadManifest(preferences.getString("manifest_path", ""), "downloadmanifest", "")) {
            editor.putLong("manifest_ts", manifestTs);
        }
        // One apply for all three timestamps; any whose update failed keeps its old value.
        editor.apply();
        return downloader.createState(force, message);
    }

    /**
     * Queues the chosen feeds' downloads and waits for them.
     *
     * @return the ids whose files are ready
     */
    @Override
    public List<String> filterIds(String[] ids) {
        return downloader.filterIds(ids);
    }

    /**
     * Nothing to reset: every fill goes through filterIds, since count() is 1.
     */
    @Override
    public void reset() {
    }

    @Override
    public void remove(String message) {
        downloader.onFileSkipped(message);
    }

    /**
     * Loads the downloaded manifest into the feeds, then evicts the feeds it no longer lists. Saved
     * feeds, feeds asked for (marked for download or for later, pending sync, ready or not), copies
     * added from outside and web content stay, and so do feeds kept until expiry unless
     * overrideExpContent is set.
     */
    @Override
    public void clear() {
        VocFeedContentParser parser = new VocFeedContentParser(context);
        parser.onLoad();
        // Eviction depends on seenKeys below, so it runs only when ConfigFiles reports ready.
        if (!ConfigFiles.isReady()) {
            return;
        }
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null,
                "saved!=? AND status=? AND syncPending=? AND scope!=? AND persisttoexpiration<=?"
                        + " AND markForDownloadTimestamp=? AND availability_ts=?",
                new String[]{"1", "0", "0", VocScope.WEBCONTENT.name(), overrideExpContent ? "1" : "0", "0", "0"}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AnaFeedItem item = new AnaFeedItem(cursor);
                if (!parser.seenKeys.contains(item.getId())
                        && !AnaFeedController.isMigratedContent(context, item.getSourcePath())) {
                    AnaFeedController.deleteFeed(context, item.getId(), 1, true, true);
                }
            }
            cursor.close();
        }
    }

    @Override
    public int count() {
        return 1;
    }
}
