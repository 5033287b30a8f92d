package com.akamai.android.sdk.internal;

import android.content.Context;
import android.os.Bundle;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedCategory;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Static service helpers shared by VocService, the cache service, the content downloaders and the
 * network layer.
 */
public class AnaServiceUtil {

    private AnaServiceUtil() {
    }

    /**
     * Records when consumption was last reported; VocUtils.getResourcePath compares it with the
     * last resource access.
     */
    public static void consumptionReported(Context context) {
        AnaUtils.getSDKSharedPreferences(context).edit()
                .putLong("feed_consumption_ts", AnaUtils.getCurrentUTCTimeInMillis()).apply();
    }

    /**
     * Records when a cached resource was last handed out.
     */
    public static void resourceUpdate(Context context) {
        AnaUtils.getSDKSharedPreferences(context).edit()
                .putLong("feed_access_ts", AnaUtils.getCurrentUTCTimeInMillis()).apply();
    }

    /**
     * Records when the app last came to the foreground; the cache service's idle check reads it.
     */
    public static void updateLastFgTs(Context context, long lastForegroundTs) {
        AnaUtils.getSDKSharedPreferences(context).edit()
                .putLong("last_fg_ts", lastForegroundTs).apply();
    }

    public static Bundle bundleRegistration(Context context, VocRegistrationInfo info) {
        throw new UnsupportedOperationException("[account]");
    }

    public static void persistRegistrationInfo(VocRegistrationInfo info, Context context) {
        throw new UnsupportedOperationException("[account]");
    }

    public static void unregister(Context context, VocService.VocAysncResponseHandler handler) {
        throw new UnsupportedOperationException("[account]");
    }

    public static void signOut(Context context, VocService.VocAysncResponseHandler handler) {
        throw new UnsupportedOperationException("[account]");
    }

    public static Collection<String> getRelatedIds(AnaFeedItem item, Context context) {
        throw new UnsupportedOperationException("[sync]");
    }

    public static void updateFeedReason(Context context, String feedId, int reason, int value) {
        throw new UnsupportedOperationException("[sync]");
    }

    public static void updateFeedStatus(Context context, String feedId, int reason, int value) {
        throw new UnsupportedOperationException("[sync]");
    }

    public static ArrayList<AnaFeedCategory> getCategories(Context context) {
        throw new UnsupportedOperationException("[sync]");
    }

    public static boolean isCategoryMatch(ArrayList<AnaFeedCategory> categories, AnaFeedItem item) {
        throw new UnsupportedOperationException("[sync]");
    }

    public static void updateProviderList(Context context, JSONArray providers) {
        throw new UnsupportedOperationException("[sync]");
    }

    public static Map<String, AnaContentSource> getContentSources(Context context) {
        throw new UnsupportedOperationException("[sync]");
    }

    public static void startServiceAction(String purgeType, ArrayList<String> ids, boolean isPurgeRequire,
                                          Context context) {
        throw new UnsupportedOperationException("[sync]");
    }

    public static void clearCache(Context context) {
        throw new UnsupportedOperationException("[local-ops]");
    }

    public static void purgeCache(String purgeType, ArrayList<String> ids, boolean isPurgeRequire,
                                  Context context) {
        throw new UnsupportedOperationException("[local-ops]");
    }

    public static void removeExpiredDFLItemsFromQueue(Context context) {
        throw new UnsupportedOperationException("[local-ops]");
    }

    public static int getQueuedDFLItemsCount(Context context) {
        throw new UnsupportedOperationException("[local-ops]");
    }

    public static void downloadProviderManifest(Context context, ArrayList<AnaDownloadPrefs> prefs) {
        throw new UnsupportedOperationException("[local-ops]");
    }

    public static InputStream getInputStream(String url) throws IOException {
        throw new UnsupportedOperationException("[local-ops]");
    }

    public static boolean normalizeManifest(String sourcePath, AnaFeedItem item, Context context) {
        throw new UnsupportedOperationException("[local-ops]");
    }

    public static void updateSocialConnections(Context context, String provider, String accessToken,
                                               long expiredAfterSeconds) {
        throw new UnsupportedOperationException("[local-ops]");
    }

    public static void syncContentIds(Context context, ArrayList<String> contentIds, String url,
                                      VocService.VocAysncResponseHandler handler) {
        throw new UnsupportedOperationException("[local-ops]");
    }

    public static AnaNetworkQualityStatus getNetworkQuality(Context context) {
        throw new UnsupportedOperationException("[net]");
    }

    public static void startNQDetection(Context context) {
        throw new UnsupportedOperationException("[net]");
    }

    /**
     * Stores one feed given as manifest JSON (a peer's item): a new contentId/provider pair is
     * inserted, an existing one is merged into its row.
     */
    public static void parseFeedJSONAndUpdateDb(Context context, JSONObject feed) {
        try {
            new VocFeedContentParser(context).parseAndSaveFeed(feed);
        } catch (JSONException e) {
            Logger.e("AnaServiceUtil: parseFeedJSONAndUpdateDb: " + e);
        }
    }
}
