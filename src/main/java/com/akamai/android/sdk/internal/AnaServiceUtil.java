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
import com.akamai.android.sdk.util.CommonUtils;
import com.akamai.android.sdk.util.VocUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static service helpers shared by VocService, the cache service, the content downloaders and the
 * network layer.
 */
public class AnaServiceUtil {

    /**
     * Group 1 is the quoted value. For example, `URI="k.bin"` gives k.bin. Unquoted values do not
     * match.
     */
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");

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
        // A null segment list counts as empty and empty names are skipped. The name fills both the
        // short and the long name columns.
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
        // Null means the server took the unregister; anything else is the message passed to the
        // handler.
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
        // A set, so repeated child ids collapse. For example, id "x" with children "a, b,,a" gives
        // {x, a, b}.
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
            // A missing setting reads as "{}". A later reason for the same feed replaces the
            // earlier one. The method is synchronized so two callers cannot lose each other's
            // update.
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
        // Ids are split without trimming, so "a, b" yields " b", which does not match a category
        // with id "b".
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
            // Entries without an _id are skipped.
            if (provider == null || TextUtils.isEmpty(provider.optString("_id"))) {
                continue;
            }
            ContentValues values = new ContentValues();
            for (String column : columns) {
                values.put(column, provider.optString(column));
            }
            values.put("urlAuthRequired", provider.optInt("urlAuthRequired"));
            Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString() + "/" + provider.optString("_id"));
            // The row is updated first. Zero rows means the provider is new, and only then are _id
            // and subscribed set, so a refresh keeps the user's subscription.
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

    /**
     * Deletes every feed row with its files, the downloaded manifests and their times, so the next
     * fill fetches the manifest again (and INIT_CACHE runs again once no manifest is left).
     */
    public static void clearCache(Context context) {
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, null, null, null);
        if (cursor != null) {
            // On an empty cursor isAfterLast is true at once, so the loop does not run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Files are deleted while the rows still exist, since each row gives the file
                // names.
                AnaFeedController.deleteFeedInFileSystem(context, new AnaFeedItem(cursor), true, true);
                cursor.moveToNext();
            }
            cursor.close();
        }
        context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, null, null);
        context.getContentResolver().delete(AnaProviderContract.FEED_STREAM_URI, null, null);
        File[] files = new File(VocUtils.getDataPath(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".json")) {
                    file.delete();
                }
            }
        }
        AnaUtils.getSDKSharedPreferences(context).edit().remove("last_cache_fill").remove("manifest_ts").apply();
        VocAccelerator.getInstance().onClearCache();
    }

    /**
     * Deletes the feeds of the named providers (providerPurge), the named feeds (identifierPurge)
     * or all feeds (globalPurge).
     */
    public static void purgeCache(String purgeType, ArrayList<String> ids, boolean isPurgeRequire,
                                  Context context) {
        String selection;
        // globalPurge selects every row. The other kinds need ids, and unknown kinds do nothing.
        if ("globalPurge".equals(purgeType)) {
            selection = null;
        } else if (ids == null || ids.isEmpty()) {
            return;
        } else if ("providerPurge".equals(purgeType)) {
            selection = AnaProviderContract.getProviderSelectionClause(ids);
        } else if ("identifierPurge".equals(purgeType)) {
            selection = AnaProviderContract.getIdSelectionClause(ids);
        } else {
            return;
        }
        // All ids are read and the cursor is closed before any delete.
        ArrayList<String> feedIds = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                new String[]{"_id"}, selection, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                feedIds.add(cursor.getString(0));
            }
            cursor.close();
        }
        for (String feedId : feedIds) {
            AnaFeedController.deleteFeed(context, feedId, 2, true, true);
        }
    }

    /**
     * Drops download-for-later rows queued longer than max_persist_duration_dfl hours.
     */
    public static void removeExpiredDFLItemsFromQueue(Context context) {
        // For example, 48 hours is 172800000 ms. Rows with syncPending 2 created before now minus
        // that are deleted.
        long maxAge = TimeUnit.HOURS.toMillis(AnaUtils.getSDKSharedPreferences(context)
                .getInt("max_persist_duration_dfl", AnaConstants.DEFAULT_MAX_PERSIST_DURATION_DFL));
        context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS,
                "syncPending=? AND creationtimestamp<?",
                new String[]{"2", String.valueOf(System.currentTimeMillis() - maxAge)});
    }

    public static int getQueuedDFLItemsCount(Context context) {
        int count = 0;
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null,
                "syncPending=?", new String[]{"2"}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Stores a row per requested item with its download preferences: download-for-later rows wait
     * for their availability time (AnaCacheService.getProviderManifest asks for them then), the
     * others are marked for download and asked from the server now, on the cache service's worker
     * thread, which queues their download.
     */
    public static void downloadProviderManifest(Context context, ArrayList<AnaDownloadPrefs> prefs) {
        JSONArray manifest = new JSONArray();
        ArrayList<AnaDownloadPrefs> immediatePrefs = new ArrayList<AnaDownloadPrefs>();
        ArrayList<String> immediateIds = new ArrayList<String>();
        for (AnaDownloadPrefs pref : prefs) {
            // A pref without a feed item starts from an empty one.
            AnaFeedItem item = pref.getFeedItem() != null ? pref.getFeedItem() : new AnaFeedItem();
            // The provider falls back to the content id, and providerId is then left out. For
            // example, content "c1" with no provider gives {"contentId":"c1"} and id "c1_c1".
            String provider = TextUtils.isEmpty(pref.getProvider()) ? pref.getContentId() : pref.getProvider();
            item.setContentId(pref.getContentId());
            item.setProvider(provider);
            item.setPreferredQuality(pref.getQualityAsInteger());
            item.setMaxDurationToCache(pref.getMaxDurationToCache());
            item.setStoragePreference(pref.getStoragePreference());
            item.setAvailabilityTS(pref.getAvailabilityTS());
            // Every pref gets a row, including download-for-later ones.
            AnaFeedController.insertFeedItem(context, item, pref.isDownloadForLater());
            if (!pref.isDownloadForLater()) {
                try {
                    JSONObject entry = new JSONObject();
                    entry.put("contentId", pref.getContentId());
                    if (!provider.equals(pref.getContentId())) {
                        entry.put("providerId", provider);
                    }
                    manifest.put(entry);
                    immediatePrefs.add(pref);
                    immediateIds.add(provider + "_" + pref.getContentId());
                } catch (JSONException e) {
                    Logger.e("AnaServiceUtil: downloadProviderManifest: " + e);
                }
            }
        }
        // Nothing is queued when every pref is download-for-later.
        if (manifest.length() > 0) {
            AnaFeedController.markForDownload(context, immediateIds.toArray(new String[0]));
            Intent intent = new Intent(context, AnaCacheService.class);
            intent.setAction("com.akamai.anaina.PROVIDER_MANIFEST");
            intent.putExtra("items", manifest.toString());
            intent.putParcelableArrayListExtra("prefs", immediatePrefs);
            AnaCacheService.enqueueWork(context, intent);
        }
    }

    /**
     * Opens the URL with the stream handler in force, which is the SDK's when it installed one.
     */
    public static InputStream getInputStream(String url) throws IOException {
        return new URL(url).openStream();
    }

    /**
     * Rewrites the remote URIs in an item's local HLS playlists (the master and the playlists it
     * names) to the relative paths of the local files. False when a file is missing.
     */
    public static boolean normalizeManifest(String sourcePath, AnaFeedItem item, Context context) {
        return normalizePlaylist(new File(sourcePath + item.getVideoFileName()));
    }

    private static boolean normalizePlaylist(File playlist) {
        byte[] data = CommonUtils.readFileToByteArray(playlist);
        if (data == null) {
            return false;
        }
        File dir = playlist.getParentFile();
        boolean normalized = true;
        ArrayList<String> playlists = new ArrayList<String>();
        StringBuilder out = new StringBuilder();
        // Accepts LF or CRLF line endings. The output always uses LF.
        for (String line : new String(data).split("\\r?\\n")) {
            if (line.startsWith("#")) {
                Matcher m = URI_ATTRIBUTE.matcher(line);
                StringBuffer tag = new StringBuffer();
                while (m.find()) {
                    String local = localPath(dir, m.group(1));
                    // Once any URI has no local file, the result stays false, and that URI is
                    // written unchanged.
                    normalized &= local != null;
                    // quoteReplacement keeps '$' and '\' in a path from being read as group
                    // references.
                    m.appendReplacement(tag, Matcher.quoteReplacement("URI=\"" + (local != null ? local : m.group(1)) + "\""));
                    if (local != null && local.endsWith(".m3u8")) {
                        playlists.add(local);
                    }
                }
                m.appendTail(tag);
                line = tag.toString();
            } else if (!line.trim().isEmpty()) {
                String local = localPath(dir, line.trim());
                normalized &= local != null;
                if (local != null) {
                    line = local;
                    if (local.endsWith(".m3u8")) {
                        playlists.add(local);
                    }
                }
            }
            out.append(line).append('\n');
        }
        // This playlist is rewritten before the playlists it names. Those are resolved against
        // this playlist's directory.
        try (FileOutputStream stream = new FileOutputStream(playlist)) {
            stream.write(out.toString().getBytes());
        } catch (IOException e) {
            Logger.e("AnaServiceUtil: normalizeManifest: " + e);
            return false;
        }
        for (String local : playlists) {
            // &= always evaluates the right side, so every named playlist is processed even after
            // a failure.
            normalized &= normalizePlaylist(new File(dir, local));
        }
        return normalized;
    }

    /**
     * The longest tail of the URI's path that names a file under dir, or null. URIs of schemes
     * other than http(s) are kept as they are.
     */
    private static String localPath(File dir, String uri) {
        // A URI with any other scheme, such as data:, is kept and counts as found.
        if (uri.contains(":") && !uri.startsWith("http")) {
            return uri;
        }
        String path = uri.replaceFirst("^https?://[^/]*", "").replaceFirst("[?#].*", "");
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            String tail = TextUtils.join("/", Arrays.copyOfRange(parts, i, parts.length));
            if (!tail.startsWith("/") && !tail.isEmpty() && new File(dir, tail).isFile()) {
                return tail;
            }
        }
        return null;
    }

    /**
     * Keeps the provider's sign-in token and when it expires (epoch seconds); YouTube's is the
     * Google token.
     */
    public static void updateSocialConnections(Context context, String provider, String accessToken,
                                               long expiredAfterSeconds) {
        // Case-insensitive, so "YouTube" also matches.
        if (provider.equalsIgnoreCase("youtube")) {
            AnaUtils.storeGoogleToken(context, accessToken);
        } else {
            VocAccelerator.getInstance().setSecurePreferenceString(provider + "_access_token", accessToken);
        }
        // For example, a current time of 1000000 s and expiredAfterSeconds of 3600 store 1003600.
        AnaUtils.getSDKSharedPreferences(context).edit().putLong(provider + "_token_expiry",
                AnaUtils.getCurrentUTCTimeInMillis() / 1000 + expiredAfterSeconds).apply();
    }

    /**
     * Posts the content ids as JSON {"contentIds": [...]} to the app's URL on a thread of its own;
     * the handler gets 0 for a 2xx answer, else -1 with the error.
     */
    public static void syncContentIds(final Context context, final ArrayList<String> contentIds, final String url,
                                      final VocService.VocAysncResponseHandler handler) {
        // A thread of its own keeps the network call off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                try {
                    HttpPost request = new HttpPost(url);
                    request.setHeader("Content-Type", "application/json");
                    request.setEntity(new StringEntity(new JSONObject()
                            .put("contentIds", new JSONArray(contentIds)).toString(), "UTF-8"));
                    HttpResponse response = new AkaSyncHttpClient(context).execute(request);
                    int status = response.getStatusLine().getStatusCode();
                    // Any 2xx status is success. Every path calls the handler exactly once.
                    if (status >= 200 && status < 300) {
                        handler.send(0, null);
                        return;
                    }
                    bundle.putString("error_message", response.getStatusLine().toString());
                } catch (Exception e) {
                    bundle.putString("error_message", e.toString());
                }
                handler.send(-1, bundle);
            }
        }).start();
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
