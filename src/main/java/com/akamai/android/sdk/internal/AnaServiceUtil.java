package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedCategory;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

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

    /**
     * The registration request: the app's registration info and the app, SDK and device facts.
     */
    public static Bundle bundleRegistration(Context context, VocRegistrationInfo info) {
        Bundle bundle = new Bundle();
        bundle.putString("licenseKey", info.getLicenseKey());
        bundle.putString("region", info.getRegion());
        bundle.putString("sdkUserId", info.getSdkUserId());
        bundle.putStringArray("segments", info.getSegments());
        bundle.putString("userId", info.getUserId());
        bundle.putString("password", info.getPassword());
        bundle.putString("packageName", context.getPackageName());
        bundle.putString("appVersion", AnaUtils.getHostAppVersion(context));
        bundle.putString("sdkVersion", AnaUtils.getBuildVersion());
        bundle.putString("deviceModel", Build.MODEL);
        bundle.putString("osVersion", Build.VERSION.RELEASE);
        bundle.putString("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return bundle;
    }

    /**
     * Keeps what a re-registration on a later cache fill needs (AnaCacheService.reRegisterIfNeeded).
     * The segments become subscriptions in the segments table, which the MAP SDK fills from and
     * re-registers with.
     */
    public static void persistRegistrationInfo(VocRegistrationInfo info, Context context) {
        AnaUtils.getSDKSharedPreferences(context).edit()
                .putString("publicKey", info.getLicenseKey())
                .putString("region", info.getRegion())
                .putString("sdkUser", info.getSdkUserId())
                .apply();
        for (String segment : info.getSegments() != null ? info.getSegments() : new String[0]) {
            if (!TextUtils.isEmpty(segment)) {
                ContentValues values = new ContentValues();
                values.put("sgmntsname", segment);
                values.put("sgmntlname", segment);
                values.put("subscribed", 1);
                context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values);
            }
        }
    }

    /**
     * Drops the registration on the server, then signs out. The handler gets -1 with the server's
     * message when the server did not take it, and the registration stays.
     */
    public static void unregister(Context context, VocService.VocAysncResponseHandler handler) {
        String error = new PushRegistrar(context).unregister();
        if (error != null) {
            Bundle bundle = new Bundle();
            bundle.putString("error_message", error);
            handler.send(-1, bundle);
            return;
        }
        signOut(context, handler);
    }

    /**
     * Local sign-out: forgets the registration and its tokens, queues a cache clear and sends the
     * unregister broadcast. The handler may be null.
     */
    public static void signOut(Context context, VocService.VocAysncResponseHandler handler) {
        AnaUtils.getSDKSharedPreferences(context).edit()
                .remove("registration_id").remove("voc_id").remove("token_expiry").remove("server_state")
                .remove("config_path").remove("policy_path").remove("manifest_path")
                .remove("re_register_on_cache_fill")
                .apply();
        VocAccelerator.getInstance().setSecurePreferenceString("access_token", null);
        VocAccelerator.getInstance().setSecurePreferenceString("refresh_token", null);
        AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
        Intent intent = new Intent(context, AnaCacheService.class);
        intent.setAction("com.akamai.anaina.CLEAR_CACHE");
        AnaCacheService.enqueueWork(context, intent);
        context.sendBroadcast(AnaStatusHelper.createUnregisterIntent(context));
        if (handler != null) {
            handler.send(0, null);
        }
    }

    /**
     * The item's id and the ids of its children, which are removed together with it.
     */
    public static Collection<String> getRelatedIds(AnaFeedItem item, Context context) {
        Set<String> ids = new HashSet<>();
        ids.add(item.getId());
        if (!TextUtils.isEmpty(item.getChildId())) {
            for (String id : item.getChildId().split(",")) {
                if (!TextUtils.isEmpty(id.trim())) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    /**
     * Keeps why a feed was not taken (4: larger than the file limit) for the next feed status
     * post. The feed may have no row, so the reasons are kept in a setting of their own.
     */
    public static synchronized void updateFeedReason(Context context, String feedId, int reason, int value) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        try {
            JSONObject reasons = new JSONObject(preferences.getString("feed_reasons", "{}"));
            reasons.put(feedId, reason);
            preferences.edit().putString("feed_reasons", reasons.toString()).apply();
        } catch (JSONException e) {
            Logger.e("AnaServiceUtil: updateFeedReason " + e);
        }
    }

    public static void updateFeedStatus(Context context, String feedId, int reason, int value) {
        updateFeedReason(context, feedId, reason, value);
    }

    /**
     * The categories the user subscribed to.
     */
    public static ArrayList<AnaFeedCategory> getCategories(Context context) {
        ArrayList<AnaFeedCategory> categories = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, null,
                "subscribed=?", new String[]{"1"}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                categories.add(new AnaFeedCategory(cursor));
            }
            cursor.close();
        }
        return categories;
    }

    /**
     * True when one of the item's comma-joined categories is subscribed, or when no category is,
     * since then the user has not narrowed the feeds by category.
     */
    public static boolean isCategoryMatch(ArrayList<AnaFeedCategory> categories, AnaFeedItem item) {
        if (categories.isEmpty()) {
            return true;
        }
        List<String> itemCategories = Arrays.asList(item.getCategory().split(","));
        for (AnaFeedCategory category : categories) {
            if (itemCategories.contains(category.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the providers the manifest lists and refreshes the known ones, keeping the user's
     * subscription of those.
     */
    public static void updateProviderList(Context context, JSONArray providers) {
        String[] columns = {"name", "language", "url", "description", "thumbfile", "signinrequired"};
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.optJSONObject(i);
            if (provider == null || TextUtils.isEmpty(provider.optString("_id"))) {
                continue;
            }
            ContentValues values = new ContentValues();
            for (String column : columns) {
                values.put(column, provider.optString(column));
            }
            values.put("urlAuthRequired", provider.optInt("urlAuthRequired"));
            Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString() + "/" + provider.optString("_id"));
            if (context.getContentResolver().update(uri, values, null, null) == 0) {
                values.put("_id", provider.optString("_id"));
                values.put("subscribed", provider.optInt("subscribed"));
                context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_SOURCES, values);
            }
        }
    }

    /**
     * All content sources by id.
     */
    public static Map<String, AnaContentSource> getContentSources(Context context) {
        Map<String, AnaContentSource> sources = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_SOURCES, null, null,
                null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AnaContentSource source = new AnaContentSource(cursor);
                sources.put(source.getId(), source);
            }
            cursor.close();
        }
        return sources;
    }

    /**
     * Queues a purge of the given kind (providerPurge, identifierPurge or globalPurge) with the
     * cache service.
     */
    public static void startServiceAction(String purgeType, ArrayList<String> ids, boolean isPurgeRequire,
                                          Context context) {
        Intent intent = new Intent(context, AnaCacheService.class);
        intent.setAction("com.akamai.anaina.PURGE_CACHE");
        intent.putExtra("purgeType", purgeType);
        intent.putStringArrayListExtra("purgeId", ids);
        intent.putExtra("isPurgeRequire", isPurgeRequire);
        AnaCacheService.enqueueWork(context, intent);
    }

    public static void clearCache(Context context) {
        throw new UnsupportedOperationException("[local-ops]");
    }

    public static void purgeCache(String purgeType, ArrayList<String> ids, boolean isPurgeRequire,
                                  Context context) {
        throw new UnsupportedOperationException("[local-ops]");
    }

    /**
     * Drops download-for-later rows queued longer than max_persist_duration_dfl hours.
     */
    public static void removeExpiredDFLItemsFromQueue(Context context) {
        long maxAge = TimeUnit.HOURS.toMillis(AnaUtils.getSDKSharedPreferences(context)
                .getInt("max_persist_duration_dfl", 336));
        context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS,
                "syncPending=? AND creationtimestamp<?",
                new String[]{"2", String.valueOf(System.currentTimeMillis() - maxAge)});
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

    /**
     * The last network quality CongestionDetector measured; a stale measurement reads as unknown
     * (-1) and starts a new one.
     */
    public static AnaNetworkQualityStatus getNetworkQuality(Context context) {
        return CongestionDetector.getInstance(context).getStatus();
    }

    public static void startNQDetection(Context context) {
        CongestionDetector.getInstance(context).startDetection();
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
