/*
 * Builds a one-off diagnostic JSON snapshot of the SDK's state, all inside the private
 * constructor. Row counts come from the feed and HTTP consumption providers, feature flags from
 * the accelerator's secure preferences, and timestamps and last-failure details from the SDK
 * shared preferences, along with location permission, network type and device model. The result
 * has three sections, config, status and counters. Everything runs in one try block, so an
 * exception is logged and the report keeps only the entries added before the failure.
 */
package com.akamai.android.sdk.internal;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONObject;

class StatusReport {

    /**
     * Every call runs all the provider queries again on the calling thread; nothing is cached
     * between reports.
     */
    public static StatusReport create(final Context context) {

        return new StatusReport(context);
    }

    /**
     * Assigned first in the constructor, so after a failure it still holds the sections already
     * added.
     */
    private JSONObject json;

    private StatusReport(Context context) {
        JSONObject status, counters;
        try {
            json = new JSONObject();

            VocAccelerator accelerator = VocAccelerator.getInstance();
            SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);

            // # of content items
            int contentCount = 0;
            int readyCount = 0; // # of content ready items
            int ucCached = 0; // # of items downloaded through universal cache

            // A positive _id matches every row, so contentCount counts all feed items.
            String selection = "_id>?";
            String[] selectionArgs = new String[] {
                "0"
            };

            // The count is read from the first column of the first row. It stays 0 when the cursor
            // is null or empty.
            Cursor cursor = context
                    .getContentResolver()
                    .query(AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null, selection, selectionArgs,
                            null);
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    contentCount = cursor.getInt(0);
                }
                cursor.close();
            }

            selection = "resourceready=?";
            selectionArgs = new String[] {
                "1"
            };

            cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null, selection,
                    selectionArgs, null);
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    readyCount = cursor.getInt(0);
                }
                cursor.close();
            }

            // Counts items that are both resource-ready and flagged syncPending; String.valueOf(1)
            // is simply "1".
            selection = "resourceready=? AND syncPending=?";
            selectionArgs = new String[] {
                    String.valueOf(1), "1"
            };

            cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null, selection,
                    selectionArgs, null);
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    ucCached = cursor.getInt(0);
                }
                cursor.close();
            }
            // cache_fetch
            int cacheFetch = 0;

            // Uses a count (*) projection filtered by download type. The same pattern is repeated
            // for each of the three types below.
            cursor = context.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,
                    new String[] {
                        "count (*)"
                    }, "downloadtype=?", new String[] {
                        "CACHE_FETCH"
                    }, null);
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    cacheFetch = cursor.getInt(0);
                }
                cursor.close();
            }

            // cache_fetch_adhoc
            int cacheFetchAdhoc = 0;

            cursor = context.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,
                    new String[] {
                        "count (*)"
                    }, "downloadtype=?", new String[] {
                        "CACHE_FETCH_ADHOC"
                    }, null);
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    cacheFetchAdhoc = cursor.getInt(0);
                }
                cursor.close();
            }

            // cache_miss
            int cacheMiss = 0;

            cursor = context.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,
                    new String[] {
                        "count (*)"
                    }, "downloadtype=?", new String[] {
                        "CACHE_MISS"
                    }, null);
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    cacheMiss = cursor.getInt(0);
                }
                cursor.close();
            }

            // build-config
            JSONObject config = new JSONObject();
            // Read once and used twice: as the ftcp flag and as the condition for the no_ftcp_url
            // block.
            boolean useTcpFirst = accelerator.getSecurePreferenceBoolean(
                    "transport_opt", false);

            config.put("mp",
                    accelerator.getSecurePreferenceBoolean(
                            "use_multipath", false));

            config.put("ftcp", useTcpFirst);
            config.put("uc",
                    accelerator.getSecurePreferenceBoolean(
                            "universal_cache", false));
            config.put("nq",
                    AnaUtils.isCongestionControlEnabled());

            json.put("config", config);

            // build-status
            status = new JSONObject();

            status.put("config_ts", preferences.getLong("config_ts", 0));
            JSONObject manifest_ts = new JSONObject();
            // Maps each segment's short name to its downloadManifestTS; a duplicate name
            // overwrites the earlier value. On an empty cursor moveToFirst leaves isAfterLast
            // true, so the loop does not run.
            cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, null,
                    null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    manifest_ts.put(cursor.getString(cursor
                            .getColumnIndex("sgmntsname")),
                            cursor.getLong(cursor
                                    .getColumnIndex("downloadManifestTS")));
                    cursor.moveToNext();
                }

                cursor.close();
            }
            status.put("manifest_ts", manifest_ts);
            // is-location-know
            PackageManager pm = context.getPackageManager();
            // loc is 1 when either fine or coarse location is granted. Coarse is checked only when
            // fine is missing.
            boolean fine = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            if (!fine) {
                fine = pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                        context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

            }
            status.put("loc", fine ? 1 : 0);
            status.put("net_type",
                    AnaUtils.getNetworkTypeName(context));
            // no_of_content_items_in_the_app
            status.put("content_count", contentCount);
            status.put("manifest_cached", readyCount);
            status.put("uc_cached", ucCached);

            status.put("req_hdr", preferences.getString("last_conn_header_string", ""));

            String serverProfile = preferences.getString("last_server_profile", "");
            String amcId = preferences.getString("last_amc_id", "");
            // Reported only when TCP-first is on and either the server profile or the amc id is
            // missing, together with the last connected URL.
            if (useTcpFirst && (TextUtils.isEmpty(serverProfile) || TextUtils.isEmpty(amcId))) {
                String connectedUrl = preferences.getString("last_url_connected", "");

                JSONObject nf = new JSONObject();
                nf.put("url", connectedUrl);
                nf.put("amc-id", amcId);
                nf.put("sprof", serverProfile);
                status.put("no_ftcp_url", nf);

            }

            String ctrPathFailUrl = preferences.getString(
                    "last_ctr_path_fail_url", "");
            int ctrPathFailErrorCode = preferences.getInt(
                    "last_ctr_path_fail_ec", 0);
            // Always included, with "" and 0 when no failure has been stored.
            JSONObject ctrPathFail = new JSONObject();
            ctrPathFail.put("url", ctrPathFailUrl);
            ctrPathFail.put("ec", ctrPathFailErrorCode);
            status.put("ctr_path_fail", ctrPathFail);

            int pingFailedErrorCode = preferences.getInt(
                    "last_ping_fail_ec", 0);
            // Included only when a positive error code has been stored.
            if (pingFailedErrorCode > 0) {
                JSONObject pingFail = new JSONObject();
                pingFail.put("ec", pingFailedErrorCode);
                pingFail.put("ts", preferences.getLong("last_ping_fail_ts", 0));
                status.put("ping_fail", pingFail);
            }

            // The model name and the numeric API level, separated by "/".
            status.put("device_info", Build.MODEL + "/" + Build.VERSION.SDK_INT);

            // 0 when no corruption timestamp has been recorded.
            status.put("db_err", preferences.getLong("last_db_corruption_ts", 0));
            json.put("status", status);

            // build-counters
            counters = new JSONObject();
            // The counters object is added before it is filled. JSON puts into it still show up in
            // the report because json holds the same object.
            json.put("counters", counters);

            counters.put("cache_fetch", cacheFetch);
            counters.put("cache_fetch_adhoc", cacheFetchAdhoc);
            counters.put("cache_miss", cacheMiss);

        } catch (Exception e) {
            // Catches JSON errors and provider failures alike; the constructor then returns
            // normally with a partial report.
            Logger.e(StatusReport.class.getSimpleName(), e);
        }

    }

    /**
     * Returns the object built in the constructor, which may be partial after a logged failure.
     */
    public JSONObject getJson() {

        return json;
    }

}
