package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Client of the registration and status server. The constructor only keeps the context, since the
 * cache service creates this in a field initializer before it has a base context.
 */
class PushRegistrar {

    private final Context context;
    /**
     * Message of the last failed post on this instance; read it right after the call that failed,
     * since the next post overwrites it.
     */
    private String errorMessage;

    PushRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Posts the registration and stores what the server hands back. The handler gets 0, or -1 with
     * the server's message, and the registration guard is released either way.
     */
    void sendRegistration(Bundle request, VocService.VocAysncResponseHandler handler) {
        JSONObject reply;
        try {
            reply = post("register", request);
            if (reply != null) {
                storeRegistration(reply);
            }
        } finally {
            // Released before the handler hears the result, so a retry from its callback is taken.
            AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
        }
        // INIT_CACHE is queued before the handler hears 0, so the cache setup uses the
        // registration just stored.
        if (reply != null) {
            Intent intent = new Intent(context, AnaCacheService.class);
            intent.setAction("com.akamai.anaina.INIT_CACHE");
            AnaCacheService.enqueueWork(context, intent);
            handler.send(0, null);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("error_message", errorMessage);
            handler.send(-1, bundle);
        }
    }

    void register(Bundle request, VocService.VocAysncResponseHandler handler) {
        sendRegistration(request, handler);
    }

    /**
     * Sends the stored registration again for the current voc id. Returns 0 when the server took
     * it, 1 when it did not, and 2 when there is no registration or nothing asks for an update.
     */
    int updateRegistration(boolean deviceProvision, Map<String, ContentDownloader.Segment> subscriptions,
                           boolean registered, boolean subscriptionsChanged, boolean force) {
        String vocId = AnaUtils.getVocId(context);
        // Without a voc id there is no registration to update, so this returns 2 without
        // contacting the server.
        if (TextUtils.isEmpty(vocId) || !(registered || subscriptionsChanged || force)) {
            return 2;
        }
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        // Missing preferences are sent as empty strings.
        VocRegistrationInfo info = new VocRegistrationInfo(preferences.getString("publicKey", ""));
        info.setRegion(preferences.getString("region", ""));
        info.setSdkUserId(preferences.getString("sdkUser", ""));
        if (subscriptions != null) {
            // Only the map's keys are sent, as segment names.
            info.setSegments(subscriptions.keySet().toArray(new String[0]));
        }
        Bundle request = AnaServiceUtil.bundleRegistration(context, info);
        // Put after bundleRegistration, so these replace any value it set under the same keys.
        request.putString("vocId", vocId);
        request.putBoolean("deviceProvision", deviceProvision);
        JSONObject reply = post("register", request);
        if (reply == null) {
            return 1;
        }
        storeRegistration(reply);
        return 0;
    }

    /**
     * Drops this voc id on the server. Returns null when the server took it, else its message.
     */
    String unregister() {
        Bundle request = new Bundle();
        request.putString("vocId", AnaUtils.getVocId(context));
        // errorMessage is read immediately, before another post can replace it.
        return post("unregister", request) != null ? null : errorMessage;
    }

    /**
     * Each request gets a new HTTP client, so only a stored server certificate is left to drop.
     */
    void resetConnection(boolean keepCertificate) {
        if (!keepCertificate) {
            AnaUtils.getSDKSharedPreferences(context).edit().remove("sslCertificate").apply();
        }
    }

    /**
     * Posts the SDK's status report with its download counters, which start again from zero once
     * the server took them, and records when. The server answers with its notification; with
     * triggerFill the cache service then fills by it (NOTIFICATION_FILL_CACHE).
     */
    void postStatus(boolean triggerFill, boolean registerService, boolean foregroundOnly) {
        DownloadStatsUpdater stats = DownloadStatsUpdater.getInstance(context);
        JSONObject status = StatusReport.create(context).getJson();
        // If the counters cannot be added, the status is still posted without them.
        try {
            status.put("downloads", stats.getUserDownloadStats());
        } catch (JSONException e) {
            Logger.e("PushRegistrar: download stats " + e);
        }
        Bundle request = new Bundle();
        request.putString("vocId", AnaUtils.getVocId(context));
        request.putBoolean("registerService", registerService);
        request.putString("status", status.toString());
        JSONObject notification = post("status", request);
        if (notification == null) {
            return;
        }
        // Counters are reset only after the server took them, so after a failed post they go with
        // the next report.
        stats.resetStats();
        AnaUtils.getSDKSharedPreferences(context).edit().putLong("last_post_status", System.currentTimeMillis()).apply();
        if (triggerFill) {
            Intent intent = new Intent(context, AnaCacheService.class);
            intent.setAction("com.akamai.anaina.NOTIFICATION_FILL_CACHE");
            intent.putExtra("notification", notification.toString());
            // With foregroundOnly the fill runs in the foreground only.
            intent.putExtra("com.akamai.anaina.FOREGROUND_FILL_CACHE", foregroundOnly);
            AnaCacheService.enqueueWork(context, intent);
        }
    }

    /**
     * Reports why feeds were not taken (AnaServiceUtil.updateFeedReason) and which feeds were
     * deleted since the last report.
     */
    void postFeedStatus() {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        long since = preferences.getLong("last_feed_status", 0);
        JSONObject feedStatus = new JSONObject();
        try {
            // Read and removal of feed_reasons happen under the AnaServiceUtil class lock; a
            // reason written between them without that lock would be lost.
            synchronized (AnaServiceUtil.class) {
                feedStatus.put("reasons", new JSONObject(preferences.getString("feed_reasons", "{}")));
                // since was read first, so the query below covers everything deleted after the
                // previous report.
                preferences.edit().remove("feed_reasons").putLong("last_feed_status", System.currentTimeMillis()).apply();
            }
            JSONArray deleted = new JSONArray();
            Cursor cursor = context.getContentResolver().query(AnaProviderContract.DELETED_FEEDS_URI, null,
                    "timestamp>?", new String[]{String.valueOf(since)}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Only the first column of each row is reported.
                    deleted.put(cursor.getString(0));
                }
                cursor.close();
            }
            feedStatus.put("deleted", deleted);
        } catch (JSONException e) {
            Logger.e("PushRegistrar: feed status " + e);
        }
        Bundle request = new Bundle();
        request.putString("vocId", AnaUtils.getVocId(context));
        request.putString("feedStatus", feedStatus.toString());
        // send, not post: a report the server does not take is kept for processPendingRequests.
        send("feedstatus", request);
    }

    /**
     * Sends again the reports the server did not take before.
     */
    void processPendingRequests() {
        JSONArray pending;
        // Taken and cleared under the same lock send() appends under, so an entry is neither lost
        // nor sent twice.
        synchronized (PushRegistrar.class) {
            SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
            pending = storedArray(preferences, "pending_requests");
            preferences.edit().remove("pending_requests").apply();
        }
        for (int i = 0; i < pending.length(); i++) {
            JSONObject request = pending.optJSONObject(i);
            // send stored every field as a string, so each comes back with putString.
            JSONObject fields = request.optJSONObject("fields");
            Bundle bundle = new Bundle();
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key, fields.optString(key));
            }
            // A report that fails again is queued again by send.
            send(request.optString("path"), bundle);
        }
    }

    /**
     * Uploads one bucket of the analytics the MAP SDK keeps (HTTP stats, user events and event
     * logs, 400 records at most) with the status report, and drops the records the server took.
     * Unless forced, this happens at most once a day.
     */
    void postMapStatus(boolean force) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        // The timestamp starts at 0, so the first call always uploads; it moves only after a
        // successful post.
        if (!force && System.currentTimeMillis() - preferences.getLong("lastanalyticsupload_ts", 0) < AnaConstants.ONE_DAY_IN_MS) {
            return;
        }
        AnaWebAnalyticsRecord bucket = new AnaWebAnalyticsRecord();
        // The three tables share one bucket: each call gets only the space the earlier ones left.
        // If the bucket holds 400 and there are 300 HTTP rows, user events get at most 100.
        collectRecords(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, bucket.getHttpRecordData(),
                bucket.getHttpRecordIds(), bucket.spaceLeft());
        collectRecords(AnaProviderContract.USER_EVENTS_URI, bucket.getUserEventRecordData(),
                bucket.getUserEventRecordIds(), bucket.spaceLeft());
        collectRecords(AnaProviderContract.EVENT_LOG_URI, bucket.getLogEventRecordData(),
                bucket.getLogEventRecordIds(), bucket.spaceLeft());
        bucket.setDebugRecord(StatusReport.create(context));
        Bundle request = new Bundle();
        request.putString("vocId", AnaUtils.getVocId(context));
        request.putString("http", bucket.getHttpRecordData().toString());
        request.putString("userEvents", bucket.getUserEventRecordData().toString());
        request.putString("logEvents", bucket.getLogEventRecordData().toString());
        request.putString("status", bucket.getDebugRecord().getJson().toString());
        // Only the collected ids are deleted, so rows added in the meantime wait for the next
        // upload; on failure nothing is deleted and the day timer stays unchanged.
        if (post("mapstatus", request) != null) {
            deleteRecords(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, bucket.getHttpRecordIds());
            deleteRecords(AnaProviderContract.USER_EVENTS_URI, bucket.getUserEventRecordIds());
            deleteRecords(AnaProviderContract.EVENT_LOG_URI, bucket.getLogEventRecordIds());
            preferences.edit().putLong("lastanalyticsupload_ts", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Asks the server for the metadata of the contents ([{contentId, providerId?}]), with the
     * download preferences of download-for-later items. The feeds it answers with are stored, which
     * ends their pending sync, and with queueDownload they are marked and queued for download with ids.
     */
    void postManifest(JSONArray items, ArrayList<AnaDownloadPrefs> prefs, ArrayList<String> ids,
                      boolean queueDownload, boolean foregroundOnly, VocService.VocAysncResponseHandler handler) {
        JSONArray preferences = new JSONArray();
        try {
            // prefs must not be null. A JSONException stops the remaining entries, but the request
            // still goes out with the ones already added.
            for (AnaDownloadPrefs pref : prefs) {
                preferences.put(new JSONObject().put("contentId", pref.getContentId())
                        .put("provider", pref.getProvider()).put("quality", pref.getQualityAsInteger())
                        .put("maxDurationToCache", pref.getMaxDurationToCache())
                        .put("storagePreference", pref.getStoragePreference()));
            }
        } catch (JSONException e) {
            Logger.e("PushRegistrar: manifest prefs " + e);
        }
        Bundle request = new Bundle();
        request.putString("vocId", AnaUtils.getVocId(context));
        // items must not be null.
        request.putString("items", items.toString());
        request.putString("prefs", preferences.toString());
        JSONObject reply = post("contentmanifest", request);
        if (reply == null) {
            if (handler != null) {
                Bundle bundle = new Bundle();
                bundle.putString("error_message", errorMessage);
                handler.send(-1, bundle);
            }
            return;
        }
        JSONArray feeds = reply.optJSONArray("feeds");
        VocFeedContentParser parser = new VocFeedContentParser(context);
        // When the reply has no feeds, nothing is stored, yet the handler still receives 0.
        for (int i = 0; feeds != null && i < feeds.length(); i++) {
            try {
                JSONObject feed = feeds.getJSONObject(i);
                parser.parseAndSaveFeed(feed);
                // The id is looked up after the save, by contentUniqueId (or file when that is
                // absent) and provider.
                String id = AnaFeedController.getFeedIdFromContentIdProviderPair(context,
                        feed.optString("contentUniqueId", feed.optString("file")), feed.optString("provider"));
                // ids is both input and output: the caller's ids stay and new ones are appended
                // without duplicates.
                if (!TextUtils.isEmpty(id) && !ids.contains(id)) {
                    ids.add(id);
                }
            } catch (JSONException e) {
                Logger.e("PushRegistrar: manifest feed " + e);
            }
        }
        if (queueDownload && !ids.isEmpty()) {
            AnaFeedController.markForDownload(context, ids.toArray(new String[0]));
            Intent intent = new Intent(context, AnaBroadcastReceiver.class);
            intent.setAction("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS");
            intent.putExtra("fillcacheids", ids.toArray(new String[0]));
            // foregroundOnly turns off the download notification.
            intent.putExtra("show_notification", !foregroundOnly);
            context.sendBroadcast(intent);
        }
        if (handler != null) {
            handler.send(0, null);
        }
    }

    /**
     * Posts the report, or keeps it for processPendingRequests when the server does not take it.
     */
    private void send(String path, Bundle fields) {
        if (post(path, fields) != null) {
            return;
        }
        try {
            JSONObject values = new JSONObject();
            // Each value is stored as its string form, so a later retry sends the same text.
            for (String key : fields.keySet()) {
                values.put(key, String.valueOf(fields.get(key)));
            }
            // Read-modify-write of pending_requests under a class-wide lock, so concurrent sends
            // from any instance do not drop each other's entries.
            synchronized (PushRegistrar.class) {
                SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
                JSONArray pending = storedArray(preferences, "pending_requests");
                pending.put(new JSONObject().put("path", path).put("fields", values));
                preferences.edit().putString("pending_requests", pending.toString()).apply();
            }
        } catch (JSONException e) {
            Logger.e("PushRegistrar: cannot keep " + path + ": " + e);
        }
    }

    private static JSONArray storedArray(SharedPreferences preferences, String key) {
        try {
            // A stored value that does not parse gives an empty array, and what it held is
            // dropped.
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Adds the rows of the table to the bucket, as JSON objects of their columns, up to the limit.
     */
    private void collectRecords(Uri uri, JSONArray data, List<Integer> ids, int limit) {
        // Ordered by _id, so the oldest rows are taken first.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, "_id");
        if (cursor == null) {
            return;
        }
        // limit counts this table's ids only; a row whose JSON fails is not counted, so it is
        // neither sent nor deleted.
        while (ids.size() < limit && cursor.moveToNext()) {
            JSONObject record = new JSONObject();
            try {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    record.put(cursor.getColumnName(i), cursor.getString(i));
                }
                data.put(record);
                // The table must have an _id column.
                ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
            } catch (JSONException e) {
                Logger.e("PushRegistrar: record " + e);
            }
        }
        cursor.close();
    }

    private void deleteRecords(Uri uri, List<Integer> ids) {
        for (Integer id : ids) {
            context.getContentResolver().delete(uri, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * What a successful registration stores: the voc id doubles as the registration id.
     */
    private void storeRegistration(JSONObject reply) {
        String vocId = reply.optString("vocId");
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        editor.putString("voc_id", vocId);
        editor.putString("config_path", reply.optString("config_path"));
        editor.putString("policy_path", reply.optString("policy_path"));
        editor.putString("manifest_path", reply.optString("manifest_path"));
        // 0 when the reply has no token_expiry.
        editor.putLong("token_expiry", reply.optLong("token_expiry"));
        // A previous server_state stays when the reply has none.
        if (reply.optJSONObject("server_state") != null) {
            editor.putString("server_state", reply.optJSONObject("server_state").toString());
        }
        editor.remove("re_register_on_cache_fill");
        editor.apply();
        // The tokens become empty strings when the reply lacks them.
        VocAccelerator.getInstance().setSecurePreferenceString("access_token", reply.optString("access_token"));
        VocAccelerator.getInstance().setSecurePreferenceString("refresh_token", reply.optString("refresh_token"));
        AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(context, vocId);
    }

    /**
     * POSTs the bundle as a form to the VoC API and returns the server's JSON for a 2xx answer.
     * Otherwise it returns null, with the server's or the connection's message in errorMessage.
     */
    private JSONObject post(String path, Bundle fields) {
        try {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            for (String key : fields.keySet()) {
                Object value = fields.get(key);
                // A String[] becomes one form pair per element under the same key, for example
                // segments=a&segments=b; null values are left out.
                if (value instanceof String[]) {
                    for (String item : (String[]) value) {
                        form.add(new BasicNameValuePair(key, item));
                    }
                } else if (value != null) {
                    form.add(new BasicNameValuePair(key, String.valueOf(value)));
                }
            }
            HttpPost request = new HttpPost("http://" + AnaUtils.getVocServer(context) + "/Anaina/v1/" + path);
            request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            HttpResponse response = new AkaSyncHttpClient(context).execute(request);
            // The body is read before the status is checked, so an error reply's message can be
            // reported. A body that is not JSON ends in the catch, with the parse error as the
            // message.
            String body = EntityUtils.toString(response.getEntity());
            // An empty body counts as {}, so an empty 2xx answer returns an empty object, not
            // null.
            JSONObject reply = new JSONObject(TextUtils.isEmpty(body) ? "{}" : body);
            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                return reply;
            }
            // Falls back to the status line, such as "HTTP/1.1 500 Internal Server Error", when
            // the reply has no message.
            errorMessage = reply.optString("message", response.getStatusLine().toString());
        } catch (Exception e) {
            errorMessage = e.getMessage();
        }
        Logger.e("PushRegistrar: " + path + " failed: " + errorMessage);
        return null;
    }
}
