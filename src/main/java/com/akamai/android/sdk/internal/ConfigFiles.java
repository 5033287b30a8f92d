/*
 * Fetches JSON configuration, policy and manifest documents from the VoC server over HTTP and
 * spreads the results into the SDK shared preferences, the secure preferences, files under the
 * data path and the segment subscription table. Every network call goes through get, which builds
 * the URL from the server setting and a relative path; read adds the rule that only a 200 answer
 * counts. Public methods turn any failure into false, null or a numeric state instead of throwing.
 * All methods read the static context, so setContext must run before any of them.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SDK configuration, policy and manifest files fetched from the server. The paths registration
 * stored (config_path, policy_path, manifest_path) lie under the VoC API of the server_ip_address
 * setting. The cache service hands over the context before any use.
 */
class ConfigFiles {

    /**
     * Holds the application context rather than the caller's, so an Activity or Service passed in
     * is not kept alive by this static field.
     */
    private static Context context;

    private ConfigFiles() {
    }

    static void setContext(Context context) {
        ConfigFiles.context = context.getApplicationContext();
    }

    /**
     * Applies the server's configuration: "int", "long", "string" and "boolean" hold SDK settings
     * of that type, "capabilities" the switches kept in the secure preferences.
     */
    static boolean updateConfig(String configUrl) {
        // A network error, a non-200 status, malformed JSON or a value of the wrong type all land
        // in the catch and yield false.
        try {
            JSONObject config = new JSONObject(read(configUrl));
            SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
            for (String type : new String[]{"int", "long", "string", "boolean"}) {
                JSONObject settings = config.optJSONObject(type);
                // A missing section gives an empty iterator, so the loop body never touches a null
                // settings object.
                Iterator<String> keys = settings != null ? settings.keys() : new JSONObject().keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (type.equals("int")) {
                        // A value that cannot be read as this type throws before apply, so none of
                        // this call's settings are written.
                        editor.putInt(key, settings.getInt(key));
                    } else if (type.equals("long")) {
                        editor.putLong(key, settings.getLong(key));
                    } else if (type.equals("string")) {
                        editor.putString(key, settings.getString(key));
                    } else {
                        editor.putBoolean(key, settings.getBoolean(key));
                    }
                }
            }
            // The timestamp is written in the same batch as the settings, so it changes only when
            // the settings do.
            editor.putLong("lastconfigupdate_ts", System.currentTimeMillis());
            editor.apply();
            // Capabilities are handled after the settings were applied; a failure here returns
            // false, but the settings stay written.
            JSONObject capabilities = config.optJSONObject("capabilities");
            if (capabilities != null) {
                Iterator<String> keys = capabilities.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    VocAccelerator.getInstance().setSecurePreferenceString(key, capabilities.getString(key));
                }
                // Runs only when a capabilities object is present, and only after every key in it
                // has been stored.
                VocAccelerator.getInstance().clearCapabilities();
            }
            return true;
        } catch (Exception e) {
            Logger.e("ConfigFiles: config update failed: " + e);
            return false;
        }
    }

    /**
     * @return the policy groups, or null when they cannot be had
     */
    static JSONArray fetchPolicies(String policyUrl) {
        try {
            // A non-200 answer or a body that is not a JSON array both end in null.
            return new JSONArray(read(policyUrl));
        } catch (Exception e) {
            Logger.e("ConfigFiles: policy fetch failed: " + e);
            return null;
        }
    }

    /**
     * Fetches the manifest of the segment, asking only for a newer one than httpTs when given. Its
     * feeds are stored as <data>/<segment>.json, its providers and topics as settings, and the
     * segment's row gets the server's time. True only when a new manifest was stored.
     */
    static boolean downloadManifest(String manifestBaseUrl, String segmentName, String httpTs) {
        try {
            // With httpTs set, the server may answer 304; that is not 200, so nothing is written
            // and false is returned.
            HttpResponse response = get(manifestBaseUrl + "/" + segmentName, httpTs);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Logger.d("ConfigFiles: manifest " + segmentName + ": " + response.getStatusLine());
                return false;
            }
            JSONObject manifest = new JSONObject(EntityUtils.toString(response.getEntity()));
            // Only the feeds array is written, not the whole manifest.
            try (Writer out = new FileWriter(VocUtils.getDataPath(context) + segmentName + ".json")) {
                out.write(manifest.getJSONArray("feeds").toString());
            }
            SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
            // Providers and topics are replaced only when the manifest carries them; otherwise the
            // earlier lists stay.
            if (manifest.has("providers")) {
                editor.putString("provider_list", manifest.getJSONArray("providers").toString());
            }
            if (manifest.has("topics")) {
                editor.putString("user_topics", manifest.getJSONArray("topics").toString());
            }
            editor.apply();
            Header lastModified = response.getFirstHeader("Last-Modified");
            ContentValues values = new ContentValues();
            // Without Last-Modified an empty string is stored; passed back later as httpTs, it
            // adds no If-Modified-Since, so that fetch is unconditional.
            values.put("httpts", lastModified != null ? lastModified.getValue() : "");
            values.put("downloadManifestTS", System.currentTimeMillis());
            // Matches on the short name; when no row has it, nothing is updated.
            context.getContentResolver().update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values,
                    "sgmntsname=?", new String[]{segmentName});
            return true;
        } catch (Exception e) {
            Logger.e("ConfigFiles: manifest " + segmentName + " failed: " + e);
            return false;
        }
    }

    /**
     * Sends the segment subscriptions changed locally (segments_not_send) with a registration
     * update, and on success marks just those segments subscribed.
     *
     * @return 0 success, 1 failure, 2 not needed
     */
    static int computeRegUpdateState(boolean deviceProvision, Map<String, ContentDownloader.Segment> localSubscriptions,
                                     boolean registered, boolean subscriptionsChanged, boolean force) {
        // Held for the whole exchange, so two registration updates sharing this lock cannot
        // interleave their server calls and table writes.
        synchronized (AnaCacheService.REGISTER_UPDATE_LOCK) {
            SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
            String pending = preferences.getString("segments_not_send", null);
            // With nothing pending and no force, the server is not contacted and 2 is returned.
            if (pending == null && !force) {
                return 2;
            }
            Map<String, ContentDownloader.Segment> segments = new HashMap<>();
            // For example "a,b" gives keys a and b with null values; an empty string gives an
            // empty map.
            for (String name : TextUtils.isEmpty(pending) ? new String[0] : pending.split(",")) {
                segments.put(name, null);
            }
            // The map is passed only when something is pending; a forced call without pending
            // changes sends null.
            int state = new PushRegistrar(context).updateRegistration(deviceProvision,
                    pending != null ? segments : null, registered, pending != null, force);
            if (state == 0 && pending != null) {
                ContentValues values = new ContentValues();
                // All rows are unsubscribed first, so afterwards only the pending names are
                // subscribed: rows a, b, c with pending "a,d" end as a and d at 1, b and c at 0.
                values.put("subscribed", 0);
                context.getContentResolver().update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values,
                        null, null);
                for (String name : segments.keySet()) {
                    values = new ContentValues();
                    values.put("subscribed", 1);
                    // A name with no matching long-name row is inserted, with the name as both
                    // short and long name.
                    if (context.getContentResolver().update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION,
                            values, "sgmntlname=?", new String[]{name}) == 0) {
                        values.put("sgmntsname", name);
                        values.put("sgmntlname", name);
                        context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values);
                    }
                }
                // Cleared only after success, so a failed update leaves the list for the next call
                // to send again.
                preferences.edit().remove("segments_not_send").apply();
            }
            return state;
        }
    }

    /**
     * Passes every argument through to computeRegUpdateState and returns its state.
     */
    static int registerUpdate(boolean deviceProvision, Map<String, ContentDownloader.Segment> localSubscriptions,
                              boolean registered, boolean subscriptionsChanged, boolean force) {
        return computeRegUpdateState(deviceProvision, localSubscriptions, registered, subscriptionsChanged, force);
    }

    /**
     * @return the providers of the last manifest that listed them, or null
     */
    static JSONArray getProviderList() {
        // Reads the list downloadManifest stores under provider_list.
        return storedArray("provider_list");
    }

    /**
     * @return the topic ids of the last manifest that listed them, or null
     */
    static JSONArray getUserTopics() {
        // Reads the list downloadManifest stores under user_topics.
        return storedArray("user_topics");
    }

    /**
     * True once the feed manifest has been downloaded.
     */
    static boolean isReady() {
        // Checks only that the file exists; its contents are not read.
        return new File(VocUtils.getDataPath(context) + "downloadmanifest.json").exists();
    }

    /**
     * A stored value that is not a valid JSON array yields null, the same as a missing one.
     */
    private static JSONArray storedArray(String key) {
        try {
            String value = AnaUtils.getSDKSharedPreferences(context).getString(key, null);
            return value != null ? new JSONArray(value) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static HttpResponse get(String path, String httpTs) throws Exception {
        // An empty path throws, which the public callers' catch blocks turn into false or null.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalStateException("path missing");
        }
        // Plain http; the path is appended under the fixed /Anaina/v1/ prefix after the server
        // address.
        HttpGet request = new HttpGet("http://" + AnaUtils.getVocServer(context) + "/Anaina/v1/" + path);
        if (!TextUtils.isEmpty(httpTs)) {
            request.setHeader("If-Modified-Since", httpTs);
        }
        return new AkaSyncHttpClient(context).execute(request);
    }

    private static String read(String path) throws Exception {
        HttpResponse response = get(path, null);
        // Any other status throws with the status line, so callers see a failure instead of an
        // error body.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IllegalStateException(path + ": " + response.getStatusLine());
        }
        return EntityUtils.toString(response.getEntity());
    }
}
