/*
 * Keeps running download counters in one JSON object that is written as a string to the SDK shared
 * preferences after every change. Download lifecycle callbacks raise counters, and when a paused
 * or failed download is started again or canceled, the earlier pause or failure counts are taken
 * back by reading that feed's stored failure code and paused flag. Counter changes and the
 * snapshot copy synchronize on the instance, and getUserDownloadStats returns a copy with
 * free-space values added.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocDownloadStatusReceiver;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class DownloadStatsUpdater {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile DownloadStatsUpdater instance;
    private Context context;
    /**
     * Stays null if the stored string cannot be parsed, after which the update methods and the
     * snapshot cannot work on it.
     */
    private volatile JSONObject stats = null;


    private DownloadStatsUpdater(Context context) {
        initialize(context);
    }

    /**
     * The context from the first call is kept for the life of the singleton; contexts passed later
     * are ignored.
     */
    public static DownloadStatsUpdater getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadStatsUpdater.class) {
                if(instance == null) {
                    instance = new DownloadStatsUpdater(context);
                }
            }
        }
        return instance;
    }

    public void onDownloadInitiated(String feedId) {
        incrementStat("total");
    }

    /**
     * A restart undoes what the earlier stop counted: a paused or interrupted feed takes one off
     * "pause", and a feed with another stored failure code loses its error counts. For example,
     * after an HTTP failure errHttp and fail are both 1, and starting again brings both back to 0.
     */
    public void onDownloadStarted(String feedId) {
        int errorCode = queryFailureErrorCode(feedId);
        if (isFeedPaused(feedId) || errorCode == VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED) {
            decrementStat("pause");
        } else if (errorCode != VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NO_ERROR) {
            recordErrorStat(errorCode);
        }
    }

    public void onDownloadCompleted(String feedId) {
        incrementStat("comp");
    }

    /**
     * Counts only for feeds that were initiated, as shown by a nonzero initiate timestamp, and
     * whose row is found.
     */
    public void onDownloadFailed(String feedId, int errorCode) {

        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);
        if(feedItem != null && feedItem.getDownloadInitiateTimestamp() != 0) {
            int failureErrorCode = feedItem.getDownloadFailureErrorCode();

            // The stored code is that feed's earlier failure; a feed already recorded with another
            // failure code is not counted a second time.
            if(failureErrorCode == VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NO_ERROR
                    || failureErrorCode == VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED) {
                switch (errorCode) {
                    case VocDownloadStatusReceiver.DOWNLOAD_ERROR_HTTP_ERROR:
                        incrementStat("errHttp");
                        break;

                    case VocDownloadStatusReceiver.DOWNLOAD_ERROR_CACHE_FULL:
                        incrementStat("errCacheFull");
                        break;

                    case VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NETWORK_UNAVAILABLE:
                        incrementStat("errNetNa");
                        break;

                    case VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_UNKNOWN:
                        incrementStat("errUnk");
                        break;

                    case VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED:
                        incrementStat("errInt");
                        break;

                    case VocDownloadStatusReceiver.DOWNLOAD_ERROR_OUT_OF_POLICY:
                        incrementStat("errOop");
                        break;
                    default:
                        break;
                }

                // Counted for every error code, including codes with no specific counter, which
                // matches recordErrorStat always taking one back from "fail".
                incrementStat("fail");
            }
        }

    }

    public void onDownloadPaused() {
        incrementStat("pause");
    }

    /**
     * Only initiated feeds count; "cancel" goes up once the earlier pause or failure counts are
     * reversed.
     */
    public void onDownloadCanceled(String feedId) {

        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);
        if(feedItem != null && feedItem.getDownloadInitiateTimestamp() != 0) {
            int failureErrorCode = feedItem.getDownloadFailureErrorCode();

            // A paused download (code 1) being canceled takes back its pause count, a failed one
            // its failure counts; one with no recorded failure (-1) had neither counted.
            if(failureErrorCode == VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED) {
                decrementStat("pause");
            } else if (failureErrorCode != VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NO_ERROR) {
                recordErrorStat(failureErrorCode);
            }
            incrementStat("cancel");
        }
    }

    /**
     * Returns a snapshot that callers may change freely; null is returned when the copy cannot be
     * made, such as when stats never loaded.
     */
    public JSONObject getUserDownloadStats() {
        JSONObject object = null;
        try {
            synchronized (this) {
                // Copies by serializing and parsing again under the instance lock, so no counter
                // update runs in the middle of the copy.
                object = new JSONObject(stats.toString());
            }
        }
        catch (Exception e) {
            Logger.e("error creating the json object");
            return object;
        }

        try {
            SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
            // Both values are read as strings from the same preferences, and an empty string is
            // used when they are absent.
            object.put("intMem", sp.getString("internalPathFreeSpace", ""));
            object.put("extMem", sp.getString("externalPathFreeSpace", ""));

        }
        catch (Exception e) {
            Logger.e("error creating the json object");
        }
        return object;
    }

    /**
     * Zeroes every counter in the existing object and saves it at once, so stats must already be
     * non-null.
     */
    public void resetStats() {
        initializeStatValues();

        // save it to the shared prefs
        SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("settings_downloadstats", stats.toString());
        editor.apply();
    }

    private void initialize(Context context) {
        this.context = context;

        // An empty or missing stored string starts all counters at zero; that object is only saved
        // on the first counter change or reset.
        if (stats == null) {
            SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
            String statsString = prefs.getString("settings_downloadstats", "");
            try {
                if (statsString == null || TextUtils.isEmpty(statsString)) {
                    stats = new JSONObject();
                    initializeStatValues();
                } else {
                    stats = new JSONObject(statsString);
                }
            } catch (Exception e) {
                Logger.e("error with stats initialization");
            }
        }
    }

    /**
     * Writes the eleven keys that incrementStat and decrementStat expect, because updates to a key
     * that is not present are only logged.
     */
    private void initializeStatValues() {
        try {
            synchronized (this) {
                stats.put("total", 0);
                stats.put("comp", 0);
                stats.put("fail", 0);
                stats.put("pause", 0);
                stats.put("cancel", 0);
                stats.put("errHttp", 0);
                stats.put("errCacheFull", 0);
                stats.put("errNetNa", 0);
                stats.put("errUnk", 0);
                stats.put("errInt", 0);
                stats.put("errOop", 0);
            }
        } catch (Exception e) {
            Logger.e("error initializing the stats values to 0");
        }

    }

    /**
     * Applies to existing keys only; after the change the whole object is saved with apply, which
     * writes asynchronously.
     */
    private synchronized void incrementStat(String key) {

        if (stats.has(key)) {
            try {
                int value = stats.getInt(key);
                stats.put(key, ++value);
            } catch (Exception e) {
                Logger.e("error with updating: " + key);
            }

            SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("settings_downloadstats", stats.toString());
            editor.apply();
        } else {
            Logger.e("error with stats update/initialization");
        }
    }

    /**
     * Mirrors incrementStat; nothing here stops a counter from going below zero.
     */
    private synchronized void decrementStat(String key) {

        if (stats.has(key)) {
            try {
                int value = stats.getInt(key);
                stats.put(key, --value);
            } catch (Exception e) {
                Logger.e("error with updating: " + key);
            }

            SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("settings_downloadstats", stats.toString());
            editor.apply();
        } else {
            Logger.e("error with stats update/initialization");
        }
    }

    /**
     * Reads the stored failure code from the feed's row in the content provider, returning -1 when
     * feedId is empty or no row matches.
     */
    private int queryFailureErrorCode(String feedId) {
        int errorcode = -1;
        if (!TextUtils.isEmpty(feedId)) {
            String[] projection = new String[]{"downloadFailureErrorCode"};
            ArrayList<String> args = new ArrayList<>();
            args.add(feedId);
            Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, projection, AnaProviderContract.getIdSelectionClause(args), null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnId = 0;
                    errorcode = cursor.getInt(columnId);
                }
                cursor.close();
            }
        }
        return errorcode;
    }

    /**
     * True only when the stored paused column is greater than zero; an empty id or no row gives
     * false.
     */
    private boolean isFeedPaused(String feedId) {

        boolean paused = false;
        if (!TextUtils.isEmpty(feedId)) {
            String[] projection = new String[]{"paused"};
            ArrayList<String> args = new ArrayList<>();
            args.add(feedId);
            Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, projection, AnaProviderContract.getIdSelectionClause(args), null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnId = 0;
                    paused = cursor.getInt(columnId) > 0 ? true : false;
                }

                cursor.close();
            }
        }

        return paused;
    }

    /**
     * Reverses what onDownloadFailed counted: one off the matching error counter and one off
     * "fail".
     */
    private void recordErrorStat(int errorcode) {

        switch (errorcode) {
            case VocDownloadStatusReceiver.DOWNLOAD_ERROR_HTTP_ERROR:
                decrementStat("errHttp");
                break;

            case VocDownloadStatusReceiver.DOWNLOAD_ERROR_CACHE_FULL:
                decrementStat("errCacheFull");
                break;

            case VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NETWORK_UNAVAILABLE:
                decrementStat("errNetNa");
                break;

            case VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_UNKNOWN:
                decrementStat("errUnk");
                break;

            case VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED:
                decrementStat("errInt");
                break;

            case VocDownloadStatusReceiver.DOWNLOAD_ERROR_OUT_OF_POLICY:
                decrementStat("errOop");
                break;
            default:
                break;

        }
        decrementStat("fail");

    }
}
