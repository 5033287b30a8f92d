/*
 * Runs the SDK's background cache work as jobs on a JobIntentService queue. enqueueWork throttles
 * two actions by timestamps kept in preferences, then onHandleWork picks a branch by action
 * string: cache init, periodic, forced, notification and foreground fills, purges, feed downloads,
 * manifest posts or cache moves. Most fill paths first ask the policy manager, which returns 0
 * when downloads are permitted and a reason code otherwise. They mark a static sync flag, post
 * status and manifests through a push registrar, and pass content work to a content manager chosen
 * by SDK context. State shared between jobs and callers lives in the SDK shared preferences:
 * timestamps, the pending-sync flag, the aborted-notification flag and the kill switch.
 */
package com.akamai.android.sdk.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocVideoQualityPreference;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnaCacheService extends JobIntentService {
    /**
     * Shared by every instance and by static callers. It is written only through setSyncInProgress
     * and read through isSyncInProgress, so both go through the class monitor. periodicFillCache,
     * forceFillCache and prepare sync skip their work while it is true.
     */
    private static volatile boolean syncInProgress = false;
    /**
     * Set true only after a PREPARE_SYNC status post. It is cleared inside
     * setSyncInProgress(false), so it stays true until the next time any path clears the sync
     * flag.
     */
    private static boolean periodicSyncFlag = false;
    private static final long postStatusMinInterval = TimeUnit.MINUTES.toMillis(1);  // amount of time to wait before doing another status update

    /**
     * Minimum elapsed time since the last status post before a foreground fill.
     */
    private static final long foregroundFillInterval = TimeUnit.HOURS.toMillis(1);

    /**
     * Object for locking registration operations
     */
    public static final Object REGISTER_UPDATE_LOCK = new Object();

    /**
     * Same value as postStatusMinInterval (60000 ms). Both throttled enqueue actions and the
     * prepare-sync gate share this one-minute window, so changing the constant above changes all
     * three.
     */
    private static final long forceFillInterval = postStatusMinInterval;

    /**
     * Bound to this service instance. Its isDownloadPermitted result is checked against 0, and any
     * other value is passed to getPolicyDescription and to the policy-result broadcast.
     */
    private AnaDownloadPolicyManager policyManager = new AnaDownloadPolicyManager(this);
    /**
     * Used by the instance methods for status, manifest and registration posts. The static paths
     * create their own PushRegistrar from a context instead.
     */
    private PushRegistrar registrationHelper = new PushRegistrar(this);

    /**
     * The interval check runs first and the time is recorded only when it passes, so a dropped
     * repeat never pushes the window forward. The time is recorded at enqueue, not when the job
     * runs. Every action is queued under job id 1000. The method is synchronized so the check and
     * the record cannot interleave between two callers. Any exception, including one from a null
     * action in the switch below, is logged and the work is discarded.
     */
    public static synchronized void enqueueWork(Context context, Intent intent) {
        try {
            // ensure that this event has been checked for appropriate interval before enqueuing actual processing job
            if (!isIntervalElapsed(context, intent)) {
                Logger.d("AnaCacheService: " + intent.getAction() + " called within interval");
                return;
            }

            // A timestamp is stored under the action string for every action, but
            // isIntervalElapsed reads back only the FORCE_FILL_CACHE and PREPARE_SYNC keys.
            recordActionTime(context, intent.getAction());
            AnaCacheService.enqueueWork(context, AnaCacheService.class, 1000, intent);
        } catch (Exception e) {
            Logger.e("Enqueue work exception " + e);
        }
    }

    /**
     * Intent service lifecycle callback, processes the intent. All calls here are sequentially executed
     *
     * @param intent the intent to process
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        VocService.createVocService(this);

        Context c = getApplicationContext();
        // initialize the provider contract for this task
        AnaProviderContract.initialize(c);

        // A cache move left pending in preferences is finished before any action is handled. It
        // passes true as the third argument, whereas the explicit ACTION_MOVE_CACHE branch passes
        // false.
        if (c != null && VocUtils.isPendingMoveState(c)) {
            String sourceLocation = VocUtils.getPendingMoveSrc(c);
            String destLocation = VocUtils.getPendingMoveDest(c);
            AnaCacheManager moveCacheHandler = AnaCacheManager.createAnaCacheManager(c);
            moveCacheHandler.moveCache(sourceLocation, destLocation, true);
        }

        Logger.d("AnaCacheService: " + intent.getAction());

        // Actions are matched by exact string. An unmatched action runs none of the branches, so
        // only the pending-move step and the log line above take effect.
        if (intent.getAction().equals("com.akamai.anaina.INIT_CACHE")) {
            Logger.d("AnaCacheService: Init cache request");
            initCache();
        } else if (intent.getAction().equals("com.akamai.anaina.CLEAR_CACHE")) {
            Logger.d("AnaCacheService: Clear cache request");
            AnaServiceUtil.clearCache(this);
        } else if (intent.getAction().equals("com.akamai.anaina.PERIODIC_FILL_CACHE")) {
            Logger.d("AnaCacheService: Periodic fill cache request");
            periodicFillCache();
        } else if (intent.getAction().equals("com.akamai.anaina.FORCE_FILL_CACHE")) {
            Logger.d("AnaCacheService: Force fill cache request");
            // The SDK version check runs before the forced fill, so a changed build sends its
            // registration update before the status post.
            checkSdkVersionChange();
            forceFillCache(false /* not foreground */);
        } else if (intent.getAction().equals("com.akamai.anaina.NOTIFICATION_FILL_CACHE")) {
            Logger.d("AnaCacheService: Notification based fill cache request");
            // msg stays empty when the extra is absent. handleNotification then skips the vocId
            // and kill-switch checks and goes straight to a policy check and fill.
            String msg = "";
            if (intent.hasExtra("notification")) {
                msg = intent.getStringExtra("notification");
            }
            Logger.dd("AnaCacheService: Notification data: " + msg);
            handleNotification(msg, intent.getBooleanExtra("com.akamai.anaina.FOREGROUND_FILL_CACHE", false));
        } else if (intent.getAction().equals("com.akamai.anaina.PREPARE_SYNC")) {
            Logger.d("AnaCacheService: Prepare sync cache request");
            // Needs both the one-minute and idle checks in isPrepareSyncAllowed and no sync in
            // progress. On success it stamps gcm_recv_ts with UTC time, then posts status without
            // registering and not foreground-only. The message is the SDK extra when present,
            // otherwise "".
            if (isPrepareSyncAllowed() && (!isSyncInProgress())) {
                SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("gcm_recv_ts", AnaUtils.getCurrentUTCTimeInMillis());
                editor.apply();
                postStatusToServer(false, (intent.hasExtra("com.akamai.vocsdk") ? intent.getStringExtra("com.akamai.vocsdk") : ""), false);
                // Set only after postStatusToServer returns. This branch does not touch the sync
                // flag, so the flag stays as it was.
                periodicSyncFlag = true;
            } else {
                Logger.d("AnaCacheService: Prepare sync req within cache fill interval");
            }
        } else if (intent.getAction().equals("com.akamai.anaina.PURGE_CACHE")) {
            String purgeType = intent.getStringExtra("purgeType");
            // isPurgeRequire defaults to true when the extra is missing. purgeType and the id list
            // may be null and are passed on as they are.
            boolean isPurgeRequire = intent.getBooleanExtra("isPurgeRequire", true);
            ArrayList<String> purgeIdList = intent.getStringArrayListExtra("purgeId");
            Logger.d("AnaCacheService: purge cache request " + purgeType + " " + purgeIdList);
            AnaServiceUtil.purgeCache(purgeType, purgeIdList, isPurgeRequire, this);
        } else if (intent.getAction().equals("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS")) {
            String[] feedsToDownload = intent.getStringArrayExtra("fillcacheids");
            // show_notification defaults to true. A null or empty id array makes downloadFeeds do
            // nothing beyond its re-registration check.
            boolean showNotification = intent.getBooleanExtra("show_notification", true);
            downloadFeeds(getApplicationContext(), feedsToDownload, showNotification);
        } else if (intent.getAction().equals("com.akamai.anaina.PROVIDER_MANIFEST")) {
            try {
                ArrayList<AnaDownloadPrefs> prefs = intent.getParcelableArrayListExtra("prefs");
                // The items string is parsed as a JSON array, and a malformed value raises
                // JSONException, which is logged and drops the request. The parcelable prefs list
                // is passed as read, null if the extra is missing.
                registrationHelper.postManifest(new JSONArray(intent.getStringExtra("items")), prefs,
                        new ArrayList<String>(), true, false, null);
            } catch (JSONException e) {
                Logger.e("AnaCacheService: provider manifest request " + e);
            }
        } else if (intent.getAction().equals("com.akamai.anaina.ACTION_MOVE_CACHE")) {
            // Both locations come straight from the intent, with no null check here.
            String sourceLocation = intent.getStringExtra("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION");
            String destLocation = intent.getStringExtra("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION");
            AnaCacheManager moveCacheHandler = AnaCacheManager.createAnaCacheManager(c);
            moveCacheHandler.moveCache(sourceLocation, destLocation, false);
        } else if (intent.getAction().equals("com.akamai.anaina.FOREGROUND_FILL_CACHE")) {
            // Runs only when more than an hour has passed since last_post_status. For example, a
            // post 30 minutes ago makes this request a logged no-op.
            if (isForegroundFillDue()) {
                Logger.d("AnaCacheService: FG fill cache request");
                forceFillCache(true);
            } else {
                Logger.d("AnaCacheService: FG fill cache request within the threshold");
            }
        }
    }

    /**
     * Check whether incoming intent has been processes within its assigned frequency interval i.e. a quick redundant refiring
     *
     * @param context application context
     * @param intent  intent which will be used to resolve action for frequency monitoring
     * @return true if allowed otherwise false
     */
    private static boolean isIntervalElapsed(Context context, Intent intent) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        boolean ret = true;
        // Switching on a null action throws NullPointerException. That exception propagates to the
        // catch in enqueueWork.
        switch (intent.getAction()) {
            case "com.akamai.anaina.FORCE_FILL_CACHE": {
                long time = preferences.getLong("com.akamai.anaina.FORCE_FILL_CACHE", 0);
                long now = System.currentTimeMillis();
                // The comparison is strict. With a 60000 ms window, a request exactly 60000 ms
                // after the last one is rejected and one at 60001 ms passes. A missing key reads
                // as 0, so the first request after install passes.
                ret = ((now - time) > forceFillInterval);
            }
            break;
            case "com.akamai.anaina.PREPARE_SYNC": {
                long time = preferences.getLong("com.akamai.anaina.PREPARE_SYNC", 0);
                long now = System.currentTimeMillis();
                // Uses the same window as force fill but its own key, so the two actions never
                // throttle each other.
                ret = ((now - time) > forceFillInterval);
            }
            break;
            // Every other action returns true and is never throttled.
            default: // do nothing for not monitored actions
                break;
        }
        return ret;
    }

    /**
     * Timestamp the action of the intent being processed. This is used to throttle repeated actions
     *
     * @param context application context
     * @param action  intent action string
     */
    private static void recordActionTime(Context context, String action) {
        // apply() updates the in-memory preferences at once, so the next isIntervalElapsed call in
        // this process already sees the new time.
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(action, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * An empty message skips parsing entirely. Otherwise a non-matching vocId or a disabled flag
     * ends the call early. Unlike periodicFillCache and forceFillCache, this method does not check
     * the sync flag before setting it.
     */
    private void handleNotification(String message, boolean foregroundOnly) {
        if (!TextUtils.isEmpty(message)) {
            AnaNotificationData notificationData = new AnaNotificationData(message);

            // A notification without a vocId is accepted. Only a non-empty id that differs from
            // the stored one causes it to be ignored.
            if (!TextUtils.isEmpty(notificationData.getVocId()) && (!notificationData.getVocId().equals(AnaUtils.getVocId(getApplicationContext())))) {
                Logger.e("AnaCacheService: Notification vocId mismatch...ignore");
                return;
            }

            // The kill switch is persisted and followed by sign-out. The method returns before the
            // sync flag is touched.
            if (notificationData.isDisabled()) {
                SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("kill_switch", true);
                editor.apply();
                Logger.e("AnaCacheService: Notification Kill Switch...");
                AnaServiceUtil.signOut(getApplicationContext(), null);
                return;
            }
        }

        setSyncInProgress(true);

        // The policy is checked here and again inside doFullCacheFill. The content-count broadcast
        // is sent only when the fill reports more than zero new items.
        int policyFailedReason = policyManager.isDownloadPermitted();
        if (policyFailedReason == 0) {
            int newContentCount = doFullCacheFill(message, false, foregroundOnly);
            if (newContentCount > 0) {
                sendBroadcast(AnaStatusHelper.createNewContentIntent(getApplicationContext(), newContentCount));
            }
        } else {
            // Outside policy window, re-process notification
            setAbortedServerNotification(this, true);
            Logger.dd("AnaCacheService: performCacheFill: Outside policy window: " + AnaDownloadPolicyManager.getPolicyDescription(policyFailedReason));
            sendBroadcast(AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), policyFailedReason));
        }

        setSyncInProgress(false);
    }

    /**
     * Download content for a single or multiple feeds with identifiers matching the array parameter feeds
     *
     * @param context          calling context
     * @param feeds            array of feed identifiers (providers)
     * @param showNotification when true will broadcast new content notification when cache download completes
     */
    static void downloadFeeds(Context context, String[] feeds, boolean showNotification) {
        // Re-registration runs even when the id array is null or empty.
        reRegisterIfNeeded(context);
        AnaDownloadPolicyManager downloadPolicyManager = new AnaDownloadPolicyManager(context);
        if (feeds != null && feeds.length > 0) {
            setSyncInProgress(true);

            // verify that download is allowed by policy
            int policyFailedReason = downloadPolicyManager.isDownloadPermitted();
            if (policyFailedReason == 0) {
                // overrideExpContent is true for explicit downloads. The new-content intent
                // carries the returned id list and is sent only when that list is non-empty and
                // showNotification is true.
                ContentManager cacheFiller = createCacheFiller(context, true);
                List<String> newContent = cacheFiller.filterIds(feeds);
                if (newContent.size() > 0 && showNotification) {
                    context.sendBroadcast(AnaStatusHelper.createNewContentIntent(context, newContent));
                }
                // pending_sync is cleared only on the permitted path. A policy failure leaves it
                // unchanged.
                setPendingSync(context, false);
            } else {
                Logger.dd("AnaCacheService: performCacheFill w/ Ids: Outside policy window: " + AnaDownloadPolicyManager.getPolicyDescription(policyFailedReason));
                context.sendBroadcast(AnaStatusHelper.createPolicyResultIntent(context, policyFailedReason));
            }

            setSyncInProgress(false);
        }
    }

    /**
     * last_post_status defaults to 0, so a fill is due when no post was ever recorded.
     */
    private boolean isForegroundFillDue() {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        long ts = preferences.getLong("last_post_status", 0);
        long now = System.currentTimeMillis();
        return ((now - ts) > foregroundFillInterval);
    }

    /**
     * Two gates apply. At least one minute must have passed since the last status post. If
     * idleDetectionTime is positive, the last foreground time must also be within that span.
     * Example: last post 2 minutes ago, idleDetectionTime 30 minutes, last_fg_ts 45 minutes ago;
     * the diff exceeds the limit, so the result is false.
     */
    private boolean isPrepareSyncAllowed() {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());

        long lastStatus = preferences.getLong("last_post_status", 0);
        long now = System.currentTimeMillis();
        if ((now - lastStatus) > postStatusMinInterval) {
            // A stored value of 0, which is also the default, turns the idle check off.
            long maxDetectionTime = preferences.getLong("idleDetectionTime", 0/*default off*/);

            if (maxDetectionTime > 0/*check if enabled*/) {
                long lastIdleDetection = preferences.getLong("last_fg_ts", 0);
                long diff = AnaUtils.getCurrentUTCTimeInMillis() - lastIdleDetection;
                if (diff > maxDetectionTime) {
                    return false; // idle for longer than the detection time, skip prepare sync
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The not-complete CACHE_INIT_RESPONSE broadcast goes out before the network check, on every
     * run that finds no sync in progress. Only network availability is checked here; the policy is
     * checked later inside postStatusToServer.
     */
    private void periodicFillCache() {
        if (!isSyncInProgress()) {
            setSyncInProgress(true);

            // Notify listeners that cache init is not complete
            Intent intent = new Intent();
            intent.addCategory("com.akamai.android.sdk");
            intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
            intent.putExtra("com.akamai.anaina.CACHE_INIT_RESPONSE", false);
            sendBroadcast(intent);

            if (policyManager.isNetworkAvailable()) {
                SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
                long ts = preferences.getLong("last_cache_fill", 0);

                // post status when the last fill is older than three hours or a server notification was aborted
                if ((ts > 0 && (System.currentTimeMillis() - ts) > AnaConstants.THREE_HOURS_IN_MS) || isAbortedServerNotification(this)) {
                    postStatusToServer(false, "", false);
                    // The aborted flag is cleared after the post call returns.
                    setAbortedServerNotification(this, false);
                }
            } else {
                Logger.d("AnaCacheService: No network");
            }
            setSyncInProgress(false);
        } else {
            Logger.d("AnaCacheService: Sync already in progress");
        }
    }

    /**
     * When downloads are permitted, it posts status with registerService true. When they are not
     * and the request is foreground-only, it calls remove("") on an override filler and
     * unregisters before broadcasting the policy result.
     */
    private void forceFillCache(boolean foregroundOnly) {
        if (!isSyncInProgress()) {
            setSyncInProgress(true);

            int policyFailedReason = policyManager.isDownloadPermitted();
            if (policyFailedReason == 0) {
                postStatusToServer(true, "", foregroundOnly);
            } else {
                Logger.dd("AnaCacheService: initForceCacheFill: policy failure: " + AnaDownloadPolicyManager.getPolicyDescription(policyFailedReason));
                if (foregroundOnly) {
                    createCacheFiller(getApplicationContext(), true).remove("");
                    registrationHelper.unregister();
                }
                sendBroadcast(AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), policyFailedReason));
            }

            setSyncInProgress(false);
        } else {
            Logger.d("AnaCacheService: Sync already in progress");
        }
    }

    /**
     * Do cache synchronization and download the items which have successfully added to download queue
     *
     * @param message        the source notification message, empty for most use cases
     * @param forceRefresh   true when called on cache init
     * @param foregroundOnly true when operation is a result of foreground fill, false otherwise
     * @return the number of new content items
     */
    private int doFullCacheFill(String message, boolean forceRefresh, boolean foregroundOnly) {
        // The start broadcast, the last_cache_fill stamp and the rescheduled alarm all happen
        // before resolveBundle. A sync that then fails still counts as a fill for the three-hour
        // check.
        int newContentCount = 0;
        ContentManager cacheFiller = createCacheFiller(getApplicationContext(), false);
        int policyFailedReason = policyManager.isDownloadPermitted();
        if (policyFailedReason == 0) {
            sendBroadcast(AnaStatusHelper.createCacheSyncStartIntent(getApplicationContext()));
            saveLastCacheFill(System.currentTimeMillis());
            scheduleCacheFill();
            AbstractContentDownloader.DownloadState syncResult = cacheFiller.resolveBundle(forceRefresh, message);
            // The branches are tested in order. An init without a manifest, a completed state
            // (logged as a failed register update) and a foreground sync without a manifest each
            // skip content download, and the count stays 0.
            if (forceRefresh && !syncResult.isManifestDownloaded()) {
                Logger.e("AnaCacheService: Unable to download manifest on init cache");
            } else if (syncResult.isCompleted()) {
                Logger.e("AnaCacheService: Register update failed, skip content download");
            } else if (foregroundOnly && !syncResult.isManifestDownloaded()) {
                Logger.d("AnaCacheService: Foreground sync and NO manifest download, skip content download");
            } else {
                cacheFiller.clear();
                // When count() is 1, the count becomes the size of filterIds(null), treating a
                // null list as 0. Any other count calls reset and returns 0.
                if (cacheFiller.count() == 1) {
                    List<String> newContent = cacheFiller.filterIds(null);
                    newContentCount = (newContent != null ? newContent.size() : 0);
                } else {
                    cacheFiller.reset();
                }
            }

            // The sync-done broadcast is suppressed once the download manager reports sign-out.
            if (!AnaDownloadManager.getInstance(getApplicationContext()).isSignOut()) {
                sendBroadcast(AnaStatusHelper.createCacheSyncDoneIntent(getApplicationContext()));
            }
        } else {
            Logger.dd("AnaCacheService: doFullCacheFill, policy failure: " + AnaDownloadPolicyManager.getPolicyDescription(policyFailedReason));
            sendBroadcast(AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), policyFailedReason));
        }
        // pending_sync is cleared on both the permitted and policy-failure paths, unlike
        // downloadFeeds, which clears it only when permitted.
        setPendingSync(this, false);
        return newContentCount;
    }

    /**
     * Does its work only when the data directory holds no .json file. The media path is set up
     * first, then the provider manifest is posted if registration is active and the context is not
     * 2, then a forceRefresh fill runs. The sync flag is cleared on both paths.
     */
    private void initCache() {
        if (hasNoCachedJson()) {
            setSyncInProgress(true);

            setupMediaPath();

            // SDK context 2 is the MAP SDK
            if (VocService.createVocService(getApplicationContext()).getRegistrationStatus().isActive()
                    && AnaUtils.getSDKContext(getApplicationContext()) != 2) {
                getProviderManifest();
            }

            doFullCacheFill("", true, false);
        }

        setSyncInProgress(false);
    }

    /**
     * For context 2, the internal path is always stored as media_path. For other contexts, the
     * path is chosen only while media_path is empty.
     */
    private void setupMediaPath() {
        String playRootPath = AnaDiskUtils.getInternalStoragePath(getApplicationContext());
        File playRootDir = new File(playRootPath);
        if (!playRootDir.exists()) {
            playRootDir.mkdirs();
        }

        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        if (AnaUtils.getSDKContext(getApplicationContext()) == 2) {
            prefs.edit().putString("media_path", playRootPath).apply();
            Logger.d("AnaCacheService Default media path set for MAP SDK " + playRootPath);
            return;
        }
        // Example: SD has 5000 MB free and internal storage 2000 MB, so the SD app path is stored.
        // If internal storage has as much or more, media_path stays empty and only sdcardAvailable
        // is written. The next init then evaluates the choice again.
        if (TextUtils.isEmpty(prefs.getString("media_path", ""))) {
            // if SD card is present, then let's try to set it as destination path
            // if it is not possible to find SD card path, then use internal path as default location
            String sdcardPath = AnaDiskUtils.getRemovableStoragePath(getApplicationContext(), false);
            if (sdcardPath != null) {
                sdcardPath = AnaDiskUtils.getExternalSDAppSpecific(sdcardPath, getApplicationContext());
                prefs.edit().putString("sdcardAvailable", sdcardPath).apply();

                // check whether SD card or internal memory has more storage available
                // if SD card has more memory to store videos, let's jack it up and keep using SD card
                float externalMemorySizeInMB = AnaDiskUtils.freeMemory(sdcardPath);
                float internalMemorySizeInMB = AnaDiskUtils.freeMemory(AnaConstants.EXTERNAL_STORAGE_PATH);

                if (internalMemorySizeInMB < externalMemorySizeInMB) {
                    playRootPath = sdcardPath;
                    prefs.edit().putString("media_path", playRootPath).apply();
                }
            }
        }
        // playRootPath is the internal path unless SD was chosen just above. This is true even
        // when media_path already held another value, and it is what gets logged and created
        // below.
        Logger.d("AnaCacheService Default media path set for PCD SDK " + playRootPath);

        File playRoot = new File(playRootPath);
        if (!playRoot.exists()) {
            playRoot.mkdirs();
        }
    }

    /**
     * periodicFillCache compares this stamp against the three-hour threshold.
     */
    private void saveLastCacheFill(long ts) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_cache_fill", ts);
        editor.apply();
    }

    /**
     * Sets the VocContentScheduler alarm for the next fill, three hours after this one.
     */
    private void scheduleCacheFill() {
        // Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so each
        // call replaces the earlier repeating alarm instead of adding another. RTC alarms do not
        // wake a sleeping device.
        Intent intent = new Intent(getApplicationContext(), VocContentScheduler.class);
        intent.setAction("com.akamai.android.sdk.internal.VocContentScheduler");
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AnaConstants.THREE_HOURS_IN_MS, AnaConstants.THREE_HOURS_IN_MS, pi);
    }

    /**
     * Any file ending in .json counts as cached data. A missing or unreadable directory makes
     * listFiles return null, which counts as no JSON, so initCache goes ahead.
     */
    private boolean hasNoCachedJson() {
        boolean hasNoJsonFile = true;
        String playRootPath = VocUtils.getDataPath(getApplicationContext());
        File jsonDir = new File(playRootPath);
        File jsonFiles[] = jsonDir.listFiles();
        if (jsonFiles != null) {
            for (int i = 0; i < jsonFiles.length; i++) {
                if (jsonFiles[i].getName().endsWith(".json")) {
                    hasNoJsonFile = false;
                    break;
                }
            }
        }
        return hasNoJsonFile;
    }

    /**
     * Check if a cache sync is in progress
     *
     * @return true if a sync is currently in progress, otherwise returns false
     */
    public static synchronized boolean isSyncInProgress() {
        return syncInProgress;
    }

    /**
     * Both static helpers delegate to the CongestionDetector singleton for the given context.
     */
    public static void detectCongestion(Context context) {
        CongestionDetector.getInstance(context).detectCongestion();
    }

    public static String getResponseStr(Context context) {
        return CongestionDetector.getInstance(context).describe();
    }

    /**
     * Clearing the sync flag also clears periodicSyncFlag, so a prepare-sync marker never outlives
     * the next sync end.
     */
    public static synchronized void setSyncInProgress(boolean syncInProgress) {
        AnaCacheService.syncInProgress = syncInProgress;
        if (!syncInProgress)
            periodicSyncFlag = false;
    }

    public static boolean isPeriodicSyncFlagSet() {
        return periodicSyncFlag;
    }

    /**
     * Steps run in order: re-registration unless delay_registration is set, an early return when
     * not registered, HLS key copy repair, and a connection reset after a stored SSL error. Only
     * then is the policy checked. A success ends with skip_policy cleared. A failure removes the
     * message from an override filler, broadcasts the reason and marks the notification aborted.
     */
    private void postStatusToServer(boolean registerService, String message, boolean foregroundOnly) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        if (!preferences.getBoolean("delay_registration", false)) {
            reRegisterIfNeeded(getApplicationContext());
        }

        if (!VocService.createVocService(getApplicationContext()).getRegistrationStatus().isActive()) {
            Logger.e("AnaCacheService: postStatusToServer: not registered");
            return;
        }

        if (preferences.getBoolean("hlsKeysCopyFailedOnUpgrade", false)) {
            AnaUtils.moveHLSKeysToAppFolder(getApplicationContext());
        }

        if (preferences.getBoolean("sslError", false)) {
            registrationHelper.resetConnection(false);
            // The sslError flag is cleared only after resetConnection returns, so a reset that
            // throws leaves it set for the next post.
            preferences.edit().putBoolean("sslError", false).apply();
        }

        final int policyFailedReason = policyManager.isDownloadPermitted();
        if (policyFailedReason == 0) {
            // any SDK context other than 2 (MAP SDK) is handled as PCD SDK
            boolean isPCD = AnaUtils.getSDKContext(getApplicationContext()) != 2;
            if (AnaUtils.getSDKContext(getApplicationContext()) != 2) {
                AnaServiceUtil.removeExpiredDFLItemsFromQueue(getApplicationContext());
                getProviderManifest();
            }

            AnaFeedController.deleteFeedItemsMarkedAsDeleted(getApplicationContext());

            // pending_sync is set before the posts. In the context-2 path the fill reached through
            // handleNotification clears it again. The other path does not clear it here.
            setPendingSync(getApplicationContext(), true);

            if (isPCD) {
                registrationHelper.postStatus(true, registerService, foregroundOnly);
                registrationHelper.postFeedStatus();
                registrationHelper.processPendingRequests();
            } else {
                // Context 2 passes foregroundOnly as the first argument, where the other contexts
                // pass true.
                registrationHelper.postStatus(foregroundOnly, registerService, foregroundOnly);
                registrationHelper.postMapStatus(false);

                // Both branches make the same call. A fill runs for context 2 when the post is not
                // foreground-only and either a message is present or registerService is true.
                if ((!TextUtils.isEmpty(message)) && (!foregroundOnly)) {
                    handleNotification(message, false);
                } else if (registerService && (!foregroundOnly)) {
                    handleNotification(message, false);
                }
            }

            clearPolicySkip(getApplicationContext());
        } else {
            Logger.d("AnaCacheService: postStatusToServer, policy failure: " + AnaDownloadPolicyManager.getPolicyDescription(policyFailedReason));

            if (!TextUtils.isEmpty(message)) {
                createCacheFiller(getApplicationContext(), true).remove(message);
            }

            sendBroadcast(AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), policyFailedReason));
            setAbortedServerNotification(getApplicationContext(), true);
        }
    }

    /**
     * Does nothing unless re_register_on_cache_fill is set, and that flag is not cleared here. The
     * registration info comes from the stored publicKey, region and sdkUser. For context 2, the
     * names of subscribed segments are added. The callbacks only log the result.
     */
    private static void reRegisterIfNeeded(Context context) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        if (preferences.getBoolean("re_register_on_cache_fill", false)) {
            VocRegistrationInfo info = new VocRegistrationInfo(preferences.getString("publicKey", ""));
            info.setRegion(preferences.getString("region", ""));
            info.setSdkUserId(preferences.getString("sdkUser", ""));

            if (AnaUtils.getSDKContext(context) == 2) {
                Uri providerUri = Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString());
                Cursor cursor = context.getContentResolver().query(providerUri, new String[]{"sgmntlname"},
                        "subscribed=?", new String[]{"1"}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The array is sized from getCount and filled row by row from column 0. An
                        // empty cursor fails moveToFirst, so no segments are set.
                        String[] savedSegmentNames = new String[cursor.getCount()];
                        int index = 0;
                        while (!cursor.isAfterLast()) {
                            savedSegmentNames[index] = cursor.getString(0);
                            cursor.moveToNext();
                            index++;
                        }
                        info.setSegments(savedSegmentNames);
                    }
                    cursor.close();
                }
            }

            Bundle registrationData = AnaServiceUtil.bundleRegistration(context, info);
            PushRegistrar registrar = new PushRegistrar(context);
            registrar.register(registrationData, new VocService.VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
                @Override
                public void onSuccess() {
                    Logger.d("AnaCacheService: postStatusToServer, re-registration success!!!");
                }

                @Override
                public void onFailure(String error) {
                    Logger.e("AnaCacheService: postStatusToServer, re-registration failed with error message:  " + error);
                }
            });
        }
    }

    /**
     * The ConfigFiles context is set before either manager is built. Context 2 gets a
     * CompositeContentManager, which does not receive overrideExpContent.
     */
    static ContentManager createCacheFiller(Context context, boolean overrideExpContent) {
        ConfigFiles.setContext(context);
        boolean isPcdSdk = AnaUtils.getSDKContext(context) != 2;
        if (isPcdSdk) {
            return new FeedCacheFiller(context, overrideExpContent);
        }
        return new CompositeContentManager(context);
    }

    /**
     * Get a list of all content items from feeds table which have either pending sync or pending for DFL.
     * send the result to the registration helper to post the status to server.
     */
    public void getProviderManifest() {
        // The selection arguments are 1, 2 and the current UTC time, bound in that order to the
        // three placeholders.
        String[] selectionArgs = {String.valueOf(1), String.valueOf(2), String.valueOf(AnaUtils.getCurrentUTCTimeInMillis())};

        Cursor cursor = getApplicationContext().getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null,
                "syncPending=? OR (syncPending=? AND availability_ts<=?) AND status!=2", selectionArgs, null);

        JSONArray manifest = new JSONArray();
        JSONArray dflManifest = new JSONArray();
        ArrayList<AnaDownloadPrefs> downloadPrefs = new ArrayList<>();
        if (cursor != null) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
            // runs and nothing is posted.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    AnaFeedItem item = new AnaFeedItem(cursor);
                    JSONObject feedItem = new JSONObject();
                    String provider = item.getProvider();
                    String contentId = item.getContentId();
                    feedItem.put("contentId", contentId);
                    // providerId is written only when the provider is non-empty and differs from
                    // contentId. Otherwise the entry holds contentId alone.
                    if (!TextUtils.isEmpty(provider) && (!provider.equals(contentId))) {
                        feedItem.put("providerId", item.getProvider());
                    }

                    if (item.isSyncPendingForDFL()) {
                        dflManifest.put(feedItem);
                        AnaDownloadPrefs dflPrefs = new AnaDownloadPrefs();
                        dflPrefs.setContentId(item.getContentId());
                        dflPrefs.setProvider(item.getProvider());
                        int quality = item.getPreferredQuality();

                        // Quality maps to three levels: 1 or below is LOWRES, 2 to 5 is MEDRES,
                        // and above 5 is HIGHRES. For example, 3 gives MEDRES.
                        if (quality <= 1) {
                            dflPrefs.setVideoQualityPreference(VocVideoQualityPreference.LOWRES);
                        } else if (quality > 5) {
                            dflPrefs.setVideoQualityPreference(VocVideoQualityPreference.HIGHRES);
                        } else {
                            dflPrefs.setVideoQualityPreference(VocVideoQualityPreference.MEDRES);
                        }
                        dflPrefs.setMaxDurationToCache(item.getMaxDurationToCache());
                        dflPrefs.setStoragePreference(item.getStoragePreference());
                        downloadPrefs.add(dflPrefs);
                    } else {
                        manifest.put(feedItem);
                    }
                } catch (JSONException je) {
                    Logger.e("AnaCacheService Unable to add json object " + je);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Plain and DFL entries go out in separate postManifest calls, each only when its array is
        // non-empty. The plain manifest gets an empty prefs list.
        if (manifest.length() > 0) {
            registrationHelper.postManifest(manifest, new ArrayList<AnaDownloadPrefs>(),
                    new ArrayList<String>(), true, false, null);
        }

        if (dflManifest.length() > 0) {
            registrationHelper.postManifest(dflManifest, downloadPrefs, new ArrayList<String>(),
                    true, false, null);
        }
    }

    /**
     * sdk_version defaults to "Unknown", so the first run with any other build version counts as a
     * change. The old and new versions are saved, and the registration update is sent with device
     * provisioning true only for context 2.
     */
    private void checkSdkVersionChange() {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        String oldVersion = preferences.getString("sdk_version", "Unknown");
        String currentVersion = AnaUtils.getBuildVersion();
        if (!oldVersion.equalsIgnoreCase(currentVersion)) {
            editor.putString("sdk_version_old", oldVersion);
            editor.putString("sdk_version", currentVersion);
            editor.apply();
            boolean deviceProvision = AnaUtils.getSDKContext(getApplicationContext()) == 2;
            registrationHelper.updateRegistration(deviceProvision, null, false,
                    false, true);
        }
    }

    /**
     * This flag is set true by postStatusToServer and cleared by doFullCacheFill and by a
     * permitted downloadFeeds.
     */
    public static void setPendingSync(Context context, boolean pending) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pending_sync", pending);
        editor.apply();
    }

    public static boolean isPendingSync(Context context) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        return preferences.getBoolean("pending_sync", false);
    }

    /**
     * Called after each permitted status post, resetting skip_policy to false.
     */
    public static void clearPolicySkip(Context context) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("skip_policy", false);
        editor.apply();
    }

    /**
     * Set when a notification fill or status post is blocked by policy. periodicFillCache reads it
     * to force a status post and then clears it.
     */
    public static void setAbortedServerNotification(Context context, boolean aborted) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("abortedNotification", aborted);
        editor.apply();
    }

    public static boolean isAbortedServerNotification(Context context) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        return preferences.getBoolean("abortedNotification", false);
    }
}
