package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedCategory;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONArray;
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
     */
    public static void persistRegistrationInfo(VocRegistrationInfo info, Context context) {
        AnaUtils.getSDKSharedPreferences(context).edit()
                .putString("publicKey", info.getLicenseKey())
                .putString("region", info.getRegion())
                .putString("sdkUser", info.getSdkUserId())
                .apply();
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

    public static void parseFeedJSONAndUpdateDb(Context context, JSONObject feed) {
        throw new UnsupportedOperationException("[p2p]");
    }
}
