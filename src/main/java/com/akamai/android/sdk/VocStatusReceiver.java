package com.akamai.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * <code>VocStatusReceiver</code> broadcast receiver allows applications to respond to various service
 * related events like new content available for downloads, cache synch operations and
 * other cache related operations
 */
public class VocStatusReceiver extends BroadcastReceiver {

    public VocStatusReceiver() {
        super();
        // The tag is assigned here even though it is declared below. Declaration order does not
        // matter for instance fields set in a constructor.
        tag = "VocStatusReceiver";
    }

    private final String tag;

    /**
     * Dispatches to one of several event handlers appropriate to the intent
     * received from the VOC SDK service
     * 
     * @param context <code>Context</code> information passed through current activity context
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // This throws NullPointerException if the intent has no action.
        if (!intent.getAction().equals("com.akamai.android.sdk.ACTION_VOC_STATUS"))
            return;

        // Only the first matching extra is handled. If an intent carries several of these extras,
        // the earlier checks in this chain win and the rest are ignored.
        if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START")) {
            onCacheSynchStart(context);
        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE")) {
            onCacheSynchDone(context);
        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS")) {
            // A missing count cannot reach here, because hasExtra was checked first. The 0 only
            // applies if the extra is not an int.
            onNewContentAvailable(context, intent.getIntExtra(
                    "com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS", 0));
        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY")) {
            onPolicyStatusFailure(context, intent.getIntExtra(
                    "com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY", 0));
        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_UNREGISTER")) {
            onUnregisterFromServer(context);
        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD")) {
            onManifestDownloaded(context);
        }
        // NEW_FEED_IDS carries the ids of any new feeds that have been added.
        else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS")) {
            // This is checked after NEW_FEEDS. An intent with both extras only reports the count.
            onNewContentAvailable(context, intent.getStringArrayExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS"));
        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE")) {
            onCacheMoveProgress(context, intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE", 0));
        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS")) {
            // The default of -1 matches VocNetworkQualityStatus.NA. onCongestionStatus is never
            // dispatched from here.
            onNetworkQualityStatus(context, intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", VocNetworkQualityStatus.NA));
        } else if(intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_BUNDLE")) {
            // The bundle could be null if the extra holds another type. A missing status boolean
            // is read as failure.
            final Bundle bundle = intent.getBundleExtra("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_BUNDLE");
            
            onRegistrationStatus(context, bundle.getBoolean(
                    "com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS",
                    false), bundle.getString("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE"));
        }
    }

    /**
     * Triggered when policy check fails or policy event occurs. 
     * 
     * @param context <code>Context</code> information passed through current activity context
     * @param policy a policy failure code
     */
    protected void onPolicyStatusFailure(Context context, int policy) {
        Logger.d("VocStatusReceiver:  onPolicyStatusFailure " + policy);
    }

    /**
     * Triggered when a cache synchronization starts.
     * 
     * @param context <code>Context</code> information passed through current activity context
     */
    protected void onCacheSynchStart(Context context) {
        Logger.d("VocStatusReceiver:  onCacheSynchStart ");
    }

    /**
     * Triggered when a cache synchronization event completes.
     * 
     * @param context <code>Context</code> information passed through current activity context
     */
    protected void onCacheSynchDone(Context context) {
        Logger.d("VocStatusReceiver:  onCacheSynchDone ");
    }

    /**
     * Triggered when a new content is available for download or internal use.
     * Number of new content feeds is passed through and application may start
     * download as need be
     * 
     * @param context <code>Context</code> information passed through current activity context
     * @param newFeeds a count of the new feeds available for download
     */
    protected void onNewContentAvailable(Context context, int newFeeds) {
        Logger.d("VocStatusReceiver:  onNewContentAvailable " + newFeeds);
    }

    /**
     * Triggered when a new content is available for download or internal use.
     * The ids of the new content feeds are passed through and application may start
     * download as need be
     * 
     * @param context
     * <code>
     * Context</code> information passed through current activity context
     * @param newFeedIds
     *            the ids of the new feeds available for download
     */
    protected void onNewContentAvailable(Context context, String[] newFeedIds) {
        // This logs the array reference, not its contents.
        Logger.d("VocStatusReceiver:  onNewContentAvailable " + newFeedIds);
    }

    /**
     * Purge status with invalidation type (type of purge, for example "by-id") and 
     * the affected feed IDs.
     * @param context <code>Context</code> information passed through current activity context
     * 
     * @param invalidationType address how the purge is requested
     * @param feedIds a string array of feed identifiers
     */
    protected void onPurgeStatus(Context context, String invalidationType, String [] feedIds) {
        // onReceive never calls this. It is reached only if a subclass or other code calls it
        // directly.
        Logger.d("VocStatusReceiver:  onPurgeStatus " + invalidationType + " " + feedIds);
    }

    /**
     * Triggered when unregister initiated from server
     * 
     * @param context <code>Context</code> information passed through current activity context
     */
    protected void onUnregisterFromServer(Context context) {
        Logger.d("VocStatusReceiver:  On Unregister");
    }

    /**
     * Triggered when the manifest is downloaded
     * 
     * @param context <code>Context</code> information passed through current activity context
     */
    protected void onManifestDownloaded(Context context) {
        Logger.d("VocStatusReceiver:  On Manifest Downloaded");
    }

    /**
     * Triggered when a content move operation from one cache to another happens
     * 
     * @param context <code>Context</code> information passed through current activity context
     */
    protected void onCacheMoveProgress(Context context, int percent) {
        // The percent is not logged. Override this to use it.
        Logger.d("VocStatusReceiver:  On Cache Move Progress");
    }

    /**
     * Triggered when a congestion status is received
     * 
     * @param context <code>Context</code> information passed through current activity context
     */
    protected void onCongestionStatus(Context context, int state) {
        Logger.d("VocStatusReceiver:  On onCongestionStatus " + state);
    }

    /**
     * Triggered when a network quality status is available
     * 
     * @param context <code>Context</code> information passed through current activity context
     */
    protected void onNetworkQualityStatus(Context context, int state) {
        Logger.d("VocStatusReceiver:  On onNetworkQuality " + state);
    }

    /**
     * Triggered when a registration status event occurs
     * 
     * @param context <code>Context</code> information passed through current activity context
     */
    protected void onRegistrationStatus(Context context,
            boolean isSuccess, String msg) {
        Logger.d("VocStatusReceiver:  On onRegistrationStatus ");
    }
}
