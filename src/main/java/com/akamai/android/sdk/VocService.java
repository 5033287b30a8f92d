/*
 * Serves as the SDK's single public entry point. createVocService builds one process-wide instance
 * on the application context, initializes the provider contract and accelerator, starts background
 * checks for storage, root and debug properties, and on every call tries registration from app
 * meta-data. Most public methods turn a request into a content-provider write, an intent queued on
 * AnaCacheService, a broadcast to AnaBroadcastReceiver, or a call into the download manager or
 * feed controller. They return a fresh VocServiceResult when nothing failed and call
 * setSuccess(false) with a message otherwise. Slow work runs on new plain threads, so a returned
 * result reflects only the checks made before the thread started.
 */
package com.akamai.android.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaBroadcastReceiver;
import com.akamai.android.sdk.internal.AnaCacheManager;
import com.akamai.android.sdk.internal.AnaCacheService;
import com.akamai.android.sdk.internal.AnaConstants;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.internal.AnaDownloadPolicyManager;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.internal.AnaStatusHelper;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedDownloadStatus;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VocService {

    /**
     * Always the application context, taken in the constructor, so the singleton never holds a
     * caller's Activity context.
     */
    private Context                         context;

    /**
     * Process-wide singleton, created once under the class lock in createVocService and never
     * reset in this class.
     */
    private static VocService               instance;
    /**
     * Set once at creation when an su binary is found on a non-emulator; while it is true,
     * register fails at once.
     */
    private static boolean                  rooted;
    /**
     * Optional app-supplied hooks, stored and returned as given; both stay null until their
     * setters are called.
     */
    private VocUrlTokenAuthInterface urlTokenizer;
    private VocDrmConfigCallback vocDrmConfigCallback;

	/*--------------------------------------------------------------------------------------------------------*/

    public void setUrlTokenizer(VocUrlTokenAuthInterface urlTokenizer) {
        this.urlTokenizer = urlTokenizer;
    }

    public void setVocDrmConfigCallback(VocDrmConfigCallback callback) {
        this.vocDrmConfigCallback = callback;
    }

    public VocUrlTokenAuthInterface getUrlTokenizer() {
        return urlTokenizer;
    }

    public VocDrmConfigCallback getVocDrmConfigCallback() {
        return vocDrmConfigCallback;
    }

    /*--------------------------------------------------------------------------------------------------------*/
    public static synchronized VocService createVocService(Context context) {
        // The class lock makes concurrent first callers build only one instance; everything inside
        // this block runs on the first call only.
        if (instance == null) {
            // Single instance creation
            instance = new VocService(context);
            AnaProviderContract.initialize(context);
            VocAccelerator.getInstance().init(context.getApplicationContext(), instance);

            AnaServiceUtil.consumptionReported(context);

            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

            // When the default preferences carry the prefsCopyFailedOnUpgrade flag, the SDK
            // preference file copy is run again on this start.
            if (preferences.getBoolean("prefsCopyFailedOnUpgrade", false)) {
                AnaUtils.copySharedPrefFileOnUpgrade(context);
            }

            // checkSdCardMount does its work on its own thread, so this catch only covers starting
            // that thread; a failure here is logged and creation goes on.
            try {
                checkSdCardMount(context.getApplicationContext());
            } catch (Exception e) {
                Logger.e("VocService: Exception occurred, message = " + e.getMessage());
            }

            // The root check is skipped on emulators. On a rooted device with an active
            // registration, signOut is called with a handler that only logs, posting to the main
            // looper.
            if (!AnaUtils.isEmulator() && isDeviceRooted()) {
                rooted = true;
                VocRegistrationStatus status = instance.getRegistrationStatus();
                if (status.isActive()) {
                    instance.signOut(new VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
                        @Override
                        public void onSuccess() {
                            Logger.d("VocService: Rooted device, SDK successfully unregistered");
                        }

                        @Override
                        public void onFailure(String message) {
                            Logger.d("VocService: Rooted device, SDK unable to unregister at this time");
                        }
                    });
                }
            }
            // The debug thread may call createVocService itself; by then instance is already set,
            // so that call skips this block and only reaches registerIfNeeded.
            runDebugActions(context.getApplicationContext());
        }
        // Runs on every call, not just the first, so a later call can still trigger registration;
        // registerIfNeeded returns early when already registered or the lookup flag is set.
        instance.registerIfNeeded();
        return instance;
    }


    public VocRegistrationStatus getRegistrationStatus() {
        // Registration counts as active exactly when the stored registration id is non-empty; that
        // id is also handed on as the licence key value.
        String licenceKey = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context);
        return new VocRegistrationStatus(licenceKey, !licenceKey.isEmpty());
    }

    public void register(VocRegistrationInfo vocRegInfo,
                         VocAysncResponseHandler handler) throws VocServiceException {

        // The guards run in order, rooted device first and then the kill_switch flag; each reports
        // failure through handler synchronously and returns before anything is persisted.
        if (rooted) {
            Logger.e("VocService: Rooted device, SDK is not supported on rooted devices");
            handler.onFailure("Rooted device, SDK is not supported on rooted devices");
            return;
        }

        if (AnaUtils.getSDKSharedPreferences(context).getBoolean(
                "kill_switch", false)) {
            Logger.e("VocService: Service disabled, SDK not available");
            handler.onFailure("Service disabled, SDK not available");
            return;
        }

        // The info is bundled and persisted before the wrapper call, so it is stored even if the
        // asynchronous registration later fails.
        Bundle bundle = AnaServiceUtil.bundleRegistration(context, vocRegInfo);
        AnaServiceUtil.persistRegistrationInfo(vocRegInfo, context);

        AnaGooglePlaySdkWrapper.getInstance().register(context, bundle, handler);

        // The signed-out flag is cleared right after the request is sent, not after it succeeds.
        AnaDownloadManager.getInstance(context).setSignOut(false);
    }

    public void unregister(final VocAysncResponseHandler handler) throws VocServiceException {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                AnaDownloadManager.getInstance(context).stopOngoingDownloads();
                AnaServiceUtil.unregister(context, handler);
            }
        })).start();
    }

    public void signOut(VocAysncResponseHandler handler) {
        // Unlike unregister, this runs on the caller's thread; downloads are stopped before the
        // sign-out call is made.
        AnaDownloadManager.getInstance(context).stopOngoingDownloads();
        AnaServiceUtil.signOut(context, handler);
    }

    public boolean isSyncInProgress() {
        return AnaCacheService.isSyncInProgress();
    }

    public VocServiceResult performCacheFill() {

        VocServiceResult ret = new VocServiceResult();

        // Success means the FORCE_FILL_CACHE intent was queued on the cache service, not that the
        // fill has finished; while a sync runs the call is refused and nothing is queued.
        if (!AnaCacheService.isSyncInProgress()) {
            Intent intent = new Intent(context, AnaCacheService.class);
            intent.setAction("com.akamai.anaina.FORCE_FILL_CACHE");
            AnaCacheService.enqueueWork(context, intent);
        } else {
            ret.setSuccess(false);
            ret.setErrorMessage("Sync with server in progress");
        }
        return ret;
    }

    public VocServiceResult clearCache() {

        VocServiceResult ret = new VocServiceResult();

        // Gated like performCacheFill, but queues the CLEAR_CACHE action.
        if (!AnaCacheService.isSyncInProgress()) {
            Intent intent = new Intent(context, AnaCacheService.class);
            intent.setAction("com.akamai.anaina.CLEAR_CACHE");
            AnaCacheService.enqueueWork(context, intent);

        } else {
            ret.setSuccess(false);
            ret.setErrorMessage("Sync with server in progress");
        }
        return ret;
    }

    public InputStream getInputStreamforUrl(String urlToStream) throws IOException {
        // IOExceptions from opening the stream reach the caller unchanged.
        return AnaServiceUtil.getInputStream(urlToStream);
    }

	/*
     * Method to handle user interaction with feed items
	 */

    /*
     *
     * Sets the preference of the given feed to 1 (liked)
     *
     * @param feedId id of the feed
     */
    public VocServiceResult likeFeed(String feedId) {
        // setPreference returns an affected-row count; resultForId turns 0 into an Invalid Id
        // failure, e.g. when an unknown feedId updates no rows.
        return resultForId(AnaFeedController.setPreference(context, feedId, AnaFeedItem.PREFERENCE_LIKE));
    }

    /*
     *
     * Sets the preference of the given feed to -1 (disliked)
     *
     * @param feedId id of the feed
     */

    public VocServiceResult disLikeFeed(String feedId) {
        return resultForId(AnaFeedController.setPreference(context, feedId, AnaFeedItem.PREFERENCE_DISLIKE));
    }

    /*
     * Sets the preference of the given feed to 0 (cleared)
     *
     * @param feedId id of the feed
     */
    public VocServiceResult clearPreference(final String feedId) {
        return resultForId(AnaFeedController.setPreference(context, feedId, AnaFeedItem.PREFERENCE_NONE));
    }

    /*
     *
     * Marks the given feed as read
     *
     * @param feedId id of the feed
     */
    public VocServiceResult markFeedRead(final String feedId) {
        // markAsRead also returns a row count, so an unknown id yields Invalid Id.
        return resultForId(AnaFeedController.markAsRead(context, feedId));
    }

    public VocServiceResult deleteFeed(final String feedId) {

        (new Thread(new Runnable() {
            @Override
            public void run() {

                // Pause an ongoing download for item
                AnaDownloadManager.getInstance(context).pauseDownload(
                        AnaFeedController.getAnaFeedItem(context, feedId));

                // After the download is paused, the feed is deleted with reason USER_EVICTED and
                // the replace argument set to true.
                boolean replaceFeed = true;

                AnaFeedController.deleteFeed(context, feedId,
                        AnaFeedItem.USER_EVICTED, true,
                        replaceFeed);

            }
        })).start();
        return new VocServiceResult();
    }


    public VocServiceResult deleteFiles(final String feedId,
                                        final boolean keepMetadata) {

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Pause an ongoing download for item

                AnaDownloadManager.getInstance(context).pauseDownload(
                        AnaFeedController.getAnaFeedItem(context, feedId));
                AnaFeedItem item = AnaFeedController.getAnaFeedItem(context,
                        feedId);
                // The third argument deletes the thumbnail, so it is the opposite of keepMetadata.
                AnaFeedController.deleteFeedInFileSystem(context, item,
                        !keepMetadata, true);
            }

        })).start();

        return new VocServiceResult();
    }

    public VocServiceResult saveFeed(final String feedId) {
        // updateFeedSaveStatus returns a row count, so an unknown id gives Invalid Id rather than
        // an exception.
        return resultForId(AnaFeedController
                .updateFeedSaveStatus(context, feedId, AnaFeedItem.FEED_SAVED));
    }

    public VocServiceResult unSaveFeed(final String feedId) {
        return resultForId(AnaFeedController
                .updateFeedSaveStatus(context, feedId, AnaFeedItem.FEED_NOT_SAVED));
    }

    public VocServiceResult subscribeCategory(final String categoryId) {
        // The subscription-changed flag is raised only when a row actually changed, so an unknown
        // category id neither marks a change nor succeeds.
        int res = AnaFeedController.updateCategorySubscribeStatus(context, categoryId, true);

        if (res > 0) {
            AnaUtils.setSubscriptionchanged(context, true);
        }
        return resultForId(res);
    }

    public VocServiceResult unSubscribeCategory(final String categoryId) {
        int res = AnaFeedController.updateCategorySubscribeStatus(context, categoryId, false);
        if (res > 0) {
            AnaUtils.setSubscriptionchanged(context, true);
        }
        return resultForId(res);
    }

    public VocServiceResult subscribeProvider(final String providerId) {
        // Same rule as the category methods, but applied to the provider's source row.
        int res = AnaFeedController.updateSourceSubscribeStatus(context, providerId, true);
        if (res > 0) {
            AnaUtils.setSubscriptionchanged(context, true);
        }
        return resultForId(res);
    }

    public VocServiceResult unSubscribeProvider(final String providerId) {
        int res = AnaFeedController.updateSourceSubscribeStatus(context, providerId, false);
        if (res > 0) {
            AnaUtils.setSubscriptionchanged(context, true);
        }
        return resultForId(res);
    }

    public VocServiceResult subscribeTopic(final String topicId) {
        // Writes subscribed=1 straight through the content resolver on the topics URI, matching
        // the row by _id; a positive count raises the separate topic-subscription-changed flag.
        ContentValues values = new ContentValues();
        String[] selectionArgs = {
                topicId
        };
        values.put("subscribed", 1);
        int res = context.getContentResolver().update(Uri.parse(AnaProviderContract
                        .FEED_TOPICS_URI.toString()), values,
                "_id=?",
                selectionArgs);
        if (res > 0) {
            AnaUtils.setTopicSubscriptionchanged(context, true);
        }
        return resultForId(res);
    }

    public VocServiceResult unSubscribeTopic(final String topicId) {
        ContentValues values = new ContentValues();
        String[] selectionArgs = {topicId};
        // Mirrors subscribeTopic with subscribed=0, and raises the same topic flag when a row
        // changed.
        values.put("subscribed", 0);
        int res = context.getContentResolver().update(Uri.parse(AnaProviderContract
                        .FEED_TOPICS_URI.toString()), values,
                "_id=?",
                selectionArgs);
        if (res > 0) {
            AnaUtils.setTopicSubscriptionchanged(context, true);
        }
        return resultForId(res);
    }

    public VocServiceResult updateFeedConsumptionStats(String feedId,
                                                       long watchedAt, long durationMillis) {

        ContentValues values = new ContentValues();
        VocServiceResult ret = new VocServiceResult();

        // getAnaFeedItem returns null for an unknown id, which lands in the Id not found branch
        // and writes nothing.
        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);

        if (feedItem != null) {
            // In every other SDK context durationMillis is stored as the feed row's viewbookmark;
            // values is then cleared so that key does not carry into the stats row inserted below.
            if (AnaUtils.getSDKContext(context) != AnaConstants.SDK_CTX_WEBEX_SDK) {
                values.put("viewbookmark",
                        durationMillis);
                context.getContentResolver().update(
                        Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()
                                + "/" + feedItem.getId()), values, null, null);
                values.clear();
            }

            boolean updateFirstWatched = false;

            values.put("itemid", feedItem.getId());

            // Start time is always 0
            values.put("durationstart", 0);
            // Times go in as whole seconds by integer division, which truncates: a durationMillis
            // of 95,999 is stored as 95.
            values.put("durationend",
                    (durationMillis / 1000));
            values.put("whenwatched",
                    (watchedAt / 1000));

            // firsttime is 1 only when the item's view count is exactly 1; a count of 0 or
            // anything above 1 stores 0.
            if (feedItem.getViewCount() == 1) {
                values.put("firsttime",
                        1);
            } else {
                values.put("firsttime",
                        0);
            }

            // The network type recorded is the connection at the moment of reporting, read from
            // ConnectivityManager.
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            values.put("network",
                    AkaHttpUtils.getConnectionType(connMgr));

            context.getContentResolver().insert(
                    AnaProviderContract.CONSUMPTION_STATS_URI, values);

            // Called after every insert, as it is at service creation.
            AnaServiceUtil.consumptionReported(context);

            // Unlike the stored row, the accelerator receives watchedAt still in milliseconds.
            VocAccelerator.getInstance().updateFeedStats(feedItem, watchedAt, updateFirstWatched);

        } else {
            ret.setSuccess(false);
            ret.setErrorMessage("Id not found");
        }
        return ret;
    }

    public VocServiceResult updateFeedAdConsumptionStats(String feedId,
                                                         String url, long adDuration, long watchedAt, long durationEnd,
                                                         String urlClicked) {

        ContentValues values = new ContentValues();
        VocServiceResult ret = new VocServiceResult();

        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);

        // Inserts one ad-viewing row; adDuration, watchedAt and durationEnd arrive in milliseconds
        // and are stored as truncated seconds, e.g. 30,500 becomes 30. Nothing else is updated or
        // notified.
        if (feedItem != null) {
            values.put("itemid",
                    feedItem.getId());
            values.put("url", url);
            values.put("duration",
                    (adDuration / 1000));
            values.put("whenwatched",
                    (watchedAt / 1000));
            values.put("durationend",
                    (durationEnd / 1000));
            values.put("urlclicked",
                    urlClicked);


            context.getContentResolver().insert(
                    AnaProviderContract.ADS_CONSUMPTION_STATS_URI, values);
        } else {
            ret.setSuccess(false);
            ret.setErrorMessage("Id not found");
        }
        return ret;
    }


    /*
     * Used to switch feed source for a particular feedId According to the
     * result, provides a success/failure to the caller
     */

    public VocServiceResult switchToNextFeedSource(String feedId) {

        // The result starts as a failure with an empty message. Code 0 turns it into success, 1
        // means invalid id and 2 means no next stream; any other code keeps the failure with an
        // empty message.
        int res = AnaFeedController.switchFeedSource(context, feedId);
        VocServiceResult ret = new VocServiceResult(false, "");

        if (res == 0) {
            ret.setSuccess(true);
        } else if (res == 1) {
            ret.setErrorMessage("Invalid feedId");
        } else if (res == 2) {
            ret.setErrorMessage("Next Feed stream not available");
        }
        return ret;
    }

    /*
     * Used to retrieve the download policy status
     */
    public int getPolicyStatus() {
        // A new policy manager is built on each call, and its int is returned unchanged.
        AnaDownloadPolicyManager policyManager = new AnaDownloadPolicyManager(context);
        return policyManager.isDownloadPermitted();
    }

    /*
     * Used to retrieve the last measured network quality, or -1 when congestion control is disabled
     */
    public int getNetworkQuality() throws VocServiceException {
        try {
            // With congestion control off, NA is returned without any lookup; any exception is
            // rethrown as VocServiceException with code 2 and the exception's text.
            if (AnaUtils.isCongestionControlEnabled()) {
                return AnaServiceUtil.getNetworkQuality(context).networkQuality;
            } else {
                return VocNetworkQualityStatus.NA;
            }

        } catch (Exception e) {
            throw new VocServiceException(
                    2, e.toString());
        }
    }

	/*
    *
	 * Used to initiate the downloads of cached feeds
	 * 
	 * Returns success/failure to caller based on parameters
	 * feed ids input
	 */

    @Deprecated
    public VocServiceResult downloadFeeds(String[] feedIds) {

        VocServiceResult ret = new VocServiceResult();

        // The checks run in order: null or empty array first, then whether any id exists in the
        // feeds table. With ids {"a","b"} and only "a" stored, the check passes and the whole
        // array is still marked and broadcast.
        if (feedIds == null || feedIds.length == 0) {
            ret.setSuccess(false);
            ret.setErrorMessage("Empty feeds list");
        } else if (!feedsExist(feedIds)) {
            ret.setSuccess(false);
            ret.setErrorMessage("No feeds found");
        } else {
            // Rows are marked before the broadcast is sent; the broadcast carries the ids under
            // fillcacheids to the download receiver.
            AnaFeedController.markForDownload(context, feedIds);
            Intent intent = new Intent(context, AnaBroadcastReceiver.class);
            intent.setAction("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS");
            intent.putExtra("fillcacheids", feedIds);
            context.sendBroadcast(intent);
        }
        return ret;
    }

    /*
    *
    * New API signature for downloadFeeds()
     *
     */

    public VocServiceResult downloadFeeds(ArrayList<AnaDownloadPrefs> dlPrefsArrayList) {

        VocServiceResult ret = new VocServiceResult();

        if (dlPrefsArrayList == null || dlPrefsArrayList.size() == 0) {
            ret.setSuccess(false);
            ret.setErrorMessage("AnaDownloadPrefs list is null or empty");
        } else {

            // First, purge out expired Download for Later items
            AnaServiceUtil.removeExpiredDFLItemsFromQueue(context);

            // Check for Download Queue size
            int retainedDFLItemsCount = 0;
            // A Download for Later item keeps its flag only while its availability time is still
            // ahead; once that time has passed, the flag and timestamp are cleared and it becomes
            // an immediate download. This changes the caller's list items in place.
            for (AnaDownloadPrefs item : dlPrefsArrayList) {
                if (item.isDownloadForLater()) {
                    long availabilityTS = item.getAvailabilityTS();
                    // Items whose availability time is still ahead stay Download for Later
                    if (availabilityTS > AnaUtils.getCurrentUTCTimeInMillis()) {
                        retainedDFLItemsCount++;
                    } else {
                        item.setIsDownloadForLater(false);
                        item.setAvailabilityTS(0);
                    }
                }

            }

            // Queued plus retained DFL items are compared with max_dfl_q_size, or
            // DEFAULT_MAX_QUEUE_SIZE_FOR_DFL when unset: 3 queued and 2 retained against a limit
            // of 4 gives 5 > 4 and rejects the whole list, including its non-DFL items. Expired
            // queue entries were purged above, so they are not counted.
            int queuedDFLItemsCount = AnaServiceUtil.getQueuedDFLItemsCount(context);
            if ((queuedDFLItemsCount + retainedDFLItemsCount) > AnaUtils.getSDKSharedPreferences(context).getInt("max_dfl_q_size",
                    AnaConstants.DEFAULT_MAX_QUEUE_SIZE_FOR_DFL)) {
                ret.setSuccess(false);
                ret.setErrorMessage("Download for Later items exceeding Q size. Abort Download.");
            } else {
                // Download provider manifest
                AnaServiceUtil.downloadProviderManifest(context, dlPrefsArrayList);
            }

        }

        return ret;
    }

    public VocServiceResult startMediaServer() {
        // mediaServer is null when WebServerImpl cannot be loaded; start and stop then report
        // failure, and isMediaServerRunning returns false.
        return mediaServer != null ? mediaServer.startServer(context) : new VocServiceResult(false, "WebServer Impl. not found");
    }

    public boolean isMediaServerRunning() {
        return mediaServer != null && mediaServer.isServerRunning();
    }

    public VocServiceResult stopMediaServer() {
        return mediaServer != null ? mediaServer.stopServer(context) : new VocServiceResult(false, "WebServer Impl. not found");
    }

    public void updateSocialConnections(String provider, String accessToken,
                                        long expiredAfterSeconds, boolean serviceDisConnected) {
        // Connection data is saved for every provider before anything else.
        AnaServiceUtil.updateSocialConnections(context, provider, accessToken, expiredAfterSeconds);
        // One provider name, compared ignoring case, is left out of both the purge and the
        // subscription update below.
        if (!provider.equalsIgnoreCase("youtube")) {
            // On connect, a provider purge is queued on the cache service with isPurgeRequire
            // false and the provider in a one-element purgeId list.
            if (!serviceDisConnected) {
                Intent intent = new Intent(context, AnaCacheService.class);
                ArrayList<String> purgeIds = new ArrayList<String>();

                intent.setAction("com.akamai.anaina.PURGE_CACHE");
                intent.putExtra("isPurgeRequire", false);
                intent.putExtra("purgeType",
                        "providerPurge");
                purgeIds.add(provider);

                intent.putExtra("purgeId", purgeIds);
                AnaCacheService.enqueueWork(context, intent);
            }
            // The provider is marked subscribed on connect and unsubscribed on disconnect.
            setSourceSubscribed(provider, !serviceDisConnected);
        }
    }

    // The media server implementation is optional; null when it is not part of the build
    private static VocServiceOperation createMediaServerImpl() {
        // The class is loaded by name through reflection; any exception, such as a missing class,
        // a type that is not a VocServiceOperation or no usable no-arg constructor, is dropped and
        // null is returned.
        try {
            Class<?> clazz = Class.forName("com.akamai.android.sdk.WebServerImpl");
            return (VocServiceOperation) (clazz.newInstance());
        } catch (Exception e) {

        }
        return null;
    }

    public void startEvent(String event) {
        // Null or empty event names are ignored; the timestamp is the current UTC time in
        // milliseconds, taken here.
        if (!TextUtils.isEmpty(event)) {
            VocAccelerator.getInstance().startEvent(event, AnaUtils.getCurrentUTCTimeInMillis());
        }
    }

    public void stopEvent(String event) {
        // Same rule as startEvent: blank names are dropped, and the stop time is taken at the
        // call.
        if (!TextUtils.isEmpty(event)) {
            VocAccelerator.getInstance().stopEvent(event, AnaUtils.getCurrentUTCTimeInMillis());
        }
    }

    public void logEvent(String event) {
        // Same rule as startEvent: blank names are dropped, and the event time is taken at the
        // call.
        if (!TextUtils.isEmpty(event)) {
            VocAccelerator.getInstance().logEvent(event, AnaUtils.getCurrentUTCTimeInMillis());
        }
    }

    /*
   *
   *  Handles User Demographics - updateSegmentSubscription() public API
   *
   */
    public VocServiceResult updateSegmentSubscription(@NonNull final String[] segments) {

        // A null array throws before the registration check; an unregistered SDK returns Not
        // registered and nothing is stored.
        if (segments == null) throw new IllegalArgumentException("segments == null");

        VocServiceResult ret = new VocServiceResult();
        VocRegistrationStatus status = this.getRegistrationStatus();
        if (!status.isActive()) {
            ret.setSuccess(false);
            ret.setErrorMessage("Not registered");
            return ret;
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                String segsToSend;
                StringBuilder segBuilder = new StringBuilder();

                // Segments are joined with commas and not trimmed: {"a","b","c"} becomes "a,b,c",
                // and an empty array stores an empty string.
                if (segments.length != 0) {
                    segBuilder.append(segments[0]);
                    for (int i = 1; i < segments.length; i++) {
                        segBuilder.append(",").append(segments[i]);
                    }
                }

                segsToSend = segBuilder.toString();

                // The write holds AnaCacheService.REGISTER_UPDATE_LOCK, so it never overlaps other
                // code that holds the same lock; the text is stored under segments_not_send.
                synchronized (AnaCacheService.REGISTER_UPDATE_LOCK) {
                    SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
                    editor.putString("segments_not_send", segsToSend);
                    editor.apply();
                }
            }
        })).start();
        return ret;
    }

    /**
     * Returns the status of download.
     *
     * @param feedId Unique identifier of the feed item.
     * @return AnaFeedDownloadStatus downloaded, downloading, queued, failed etc.
     */

    public AnaFeedDownloadStatus getDownloadStatus(String feedId) {
        // An unknown id yields a null item, which is passed on to AnaUtils.getDownloadStatus as it
        // is.
        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);
        return AnaUtils.getDownloadStatus(context, feedItem);
    }

    /**
     * Pauses or cancels the download for the feed item provided as the
     * parameter.
     *
     * @param feedId Unique identifier of the feed item.
     * @return void
     */

    public void pauseFeedDownload(String feedId) {
        // Runs on the caller's thread, unlike pauseFeedDownloads.
        AnaDownloadManager.getInstance(context).pauseDownload(AnaFeedController.getAnaFeedItem(context, feedId));
    }

    /**
     * Pauses or cancels the download for the list of feed items provided as the
     * parameter.
     *
     * @param feedIds List of unique identifiers of the feed items.
     * @return VocServiceResult successful or error details.
     */


    public VocServiceResult pauseFeedDownloads(final List<String> feedIds) {
        VocServiceResult ret = new VocServiceResult();

        // Success reflects only a non-empty list; the ids are paused one after another on one
        // background thread.
        if (feedIds == null || feedIds.size() == 0) {
            ret.setSuccess(false);
            ret.setErrorMessage("Empty feeds list");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String feedId : feedIds) {
                        AnaDownloadManager.getInstance(context).
                                pauseDownload(AnaFeedController.getAnaFeedItem(context, feedId));
                    }
                }
            })).start();
        }

        return ret;
    }

    /**
     * Resumes the download for the feed items provided as the parameter.
     *
     * @param feedIds List of unique identifiers of the feed items.
     * @return VocServiceResult successful or error details.
     */

    public VocServiceResult resumeFeedDownloads(final List<String> feedIds) {
        VocServiceResult ret = new VocServiceResult();

        // Follows the same marking and broadcast path as the deprecated downloadFeeds, but does
        // not check that the ids exist.
        if (feedIds == null || feedIds.size() == 0) {
            ret.setSuccess(false);
            ret.setErrorMessage("Empty feeds list");
        } else {
            String[] feedsToDownload = feedIds.toArray(new String[feedIds.size()]);

            AnaFeedController.markForDownload(context, feedsToDownload);

            Intent intent = new Intent(context, AnaBroadcastReceiver.class);
            intent.setAction("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS");
            intent.putExtra("fillcacheids", feedsToDownload);
            context.sendBroadcast(intent);
        }

        return ret;
    }

    public VocServiceResult addDownloadedItem(final AnaFeedItem feedItem) {
        VocServiceResult ret = new VocServiceResult();

        // insertMigratedFeedToDB writes its outcome into ret. Items not in the completed download
        // state return right after the insert.
        AnaFeedController.insertMigratedFeedToDB(context, feedItem, ret);

        if (feedItem.getDownloadState() != VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_COMPLETED) {
            return ret;
        }

        // Only a completed item that was inserted successfully and has type m3u8, ignoring case,
        // has its manifest normalized; the result then reflects that step.
        if (ret.isSuccess() && feedItem.getType().equalsIgnoreCase("m3u8")) {
            ret.setSuccess(AnaServiceUtil.normalizeManifest(feedItem.getSourcePath(),
                    feedItem, context));
        }
        return ret;
    }

    /*
    *
     * Used for placing the list of content ID's to get the respective tokens.
     *
     */
    public void syncContentIds(ArrayList<String> contentIds, String url,
                               VocAysncResponseHandler handler) {
        // Results reach the caller only through handler.
        AnaServiceUtil.syncContentIds(context, contentIds, url, handler);
    }


	/*--------------------------------------------------------------------------------------------------------*/
	/*
     * Internal Methods for complimentary public methods
	 */

    /*
     * Registers with the values of the XML resource named in the app's meta-data,
     * when not registered yet and no lookup was done
     */
    private synchronized void registerIfNeeded() {
        // Skips when already registered or when the lookup flag is set. The resource id comes from
        // an app meta-data integer; a missing entry gives 0 and is logged, while a missing
        // meta-data bundle ends in the catch below.
        if (!getRegistrationStatus().isActive() && !AnaUtils.isLookupDone(context)) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int resourceId = context.getApplicationContext().getPackageManager()
                                .getApplicationInfo(context.getApplicationContext().getPackageName(),
                                        PackageManager.GET_META_DATA).metaData
                                .getInt("com.akamai.android.sdk");
                        if (resourceId <= 0) {
                            Logger.e("registerIfNeeded: Couldn't find resource file for meta-data key com.akamai.android.sdk!");
                            return;
                        }

                        VocRegistrationInfo regInfo = new VocRegistrationInfo("");
                        XmlResourceParser parser = context.getApplicationContext().getResources().getXml(resourceId);
                        // The first next() moves past START_DOCUMENT before the loop walks the
                        // events.
                        parser.next();
                        int eventType = parser.getEventType();
                        String tagName = "";
                        // tagName holds the most recent start tag, and each TEXT event is assigned
                        // by it. Segments text is trimmed and split on commas: " a,b " gives
                        // {"a","b"}.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                tagName = parser.getName();
                            } else if (eventType == XmlPullParser.TEXT && !TextUtils.isEmpty(tagName)) {
                                switch (tagName) {
                                    case "com_akamai_sdk_license_key":
                                        regInfo.setLicenseKey(parser.getText());
                                        break;
                                    case "com_akamai_sdk_region":
                                        regInfo.setRegion(parser.getText());
                                        break;
                                    case "com_akamai_sdk_sdk_user_id":
                                        regInfo.setSdkUserId(parser.getText());
                                        break;
                                    case "com_akamai_sdk_segments":
                                        regInfo.setSegments(parser.getText().trim().split(","));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            eventType = parser.next();
                        }

                        // Registration proceeds only when a licence key was found; otherwise the
                        // thread ends without any broadcast.
                        if (!TextUtils.isEmpty(regInfo.getLicenseKey())) {
                            // Either outcome is broadcast as a registration-status intent with a
                            // boolean and a message; on failure re_register_on_cache_fill is also
                            // set to true in SDK preferences.
                            register(regInfo, new VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
                                @Override
                                public void onSuccess() {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS", true);
                                    bundle.putString("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE", "");
                                    context.sendBroadcast(AnaStatusHelper.createRegistrationStatusIntent(
                                            context.getApplicationContext(), bundle));
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    AnaUtils.getSDKSharedPreferences(context).edit()
                                            .putBoolean("re_register_on_cache_fill", true).apply();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS", false);
                                    bundle.putString("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE", errorMessage);
                                    context.sendBroadcast(AnaStatusHelper.createRegistrationStatusIntent(
                                            context.getApplicationContext(), bundle));
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any failure, including unreadable XML, is logged and ends this attempt.
                        Logger.e("registerIfNeeded: Exception raised, error message = " + e.getMessage());
                    }
                }
            })).start();
        }
    }

    private boolean feedsExist(String[] feedIds) {

        boolean ret = false;
        String[] projection = new String[]{
                "_id"
        };
        // One selection covers all ids, and only _id is queried. The result is true when at least
        // one row matches, so a partly unknown list still passes; a null cursor counts as no
        // match.
        String selection = AnaProviderContract.getIdSelectionClause(Arrays
                .asList(feedIds));

        Cursor cursor = context.getContentResolver().query(
                AnaProviderContract.CONTENT_URI_FEEDS, projection, selection,
                null, null);
        if (cursor != null) {
            ret = cursor.getCount() != 0;
            cursor.close();
        }
        return ret;
    }

    /*
     * Loading default preferences in global shared preference file
     */
    private void loadDefaultPrefs() {
        // Called from the constructor, either directly or posted to the main thread.
        AnaUtils.loadDefaultPrefs(context);
    }

    /*
     * Check for device root access by looking for an "su" binary
     */
    private static boolean isDeviceRooted() {
        // Each listed directory is checked for a file named su, stopping at the first hit; only
        // the file's existence is tested.
        boolean ret = false;
        String[] locations = {"/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/"};

        for (String item : locations) {
            if (new File(item + "su").exists()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private static void runDebugActions(final Context context) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                VocProperties props = VocProperties.getInstance();
                // Nothing runs unless the properties load from the data path. The actions then run
                // in this fixed order, so a cache clear is queued before a cache fill, and
                // sign-out comes last.
                if (props.loadFromDataPath(context)) {
                    logConfigIfEnabled(props);
                    logContentIfEnabled(props);
                    setDebugLogLevelIfEnabled(props);
                    printTokensIfEnabled(props);
                    clearCacheIfEnabled(props);
                    performCacheFillIfEnabled(props);
                    signOutIfEnabled(props);
                }
            }

            private void logConfigIfEnabled(VocProperties props) {
                // The level is raised to DEBUG only for the dump and restored in finally, even
                // when the dump throws.
                if (props.getBoolean("logConfig", false)) {
                    Logger.LEVEL current = Logger.getCurrentLogLevel();
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        Logger.logCurrentConfiguration(context);
                    } catch (Exception ignored) {
                    } finally {
                        Logger.setLevel(current);
                    }
                }
            }

            private void logContentIfEnabled(VocProperties props) {
                if (props.getBoolean("logContent", false)) {
                    Logger.LEVEL current = Logger.getCurrentLogLevel();
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        Logger.logExistingContent(context);
                    } catch (Exception ignored) {
                    } finally {
                        Logger.setLevel(current);
                    }
                }
            }

            private void setDebugLogLevelIfEnabled(VocProperties props) {
                // Unlike the two dumps above, this level change is not restored.
                if (props.getBoolean("setLogLevelDebug", false)) {
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                }
            }

            private void printTokensIfEnabled(VocProperties props) {
                if (props.getBoolean("printTokens", false)) {
                    // Reads both tokens from the accelerator's secure preferences and the expiry
                    // from SDK preferences, with empty and 0 as defaults.
                    Logger.d("printTokens: accessToken: "
                            + VocAccelerator.getInstance().getSecurePreferenceString("access_token", "") +
                            ",\nrefreshToken: "
                            + VocAccelerator.getInstance().getSecurePreferenceString("refresh_token", "") +
                            ",\nexpiry: "
                            + AnaUtils.getSDKSharedPreferences(context).getLong("token_expiry", 0));

                }
            }

            private void clearCacheIfEnabled(VocProperties props) {
                if (props.getBoolean("clearCache", false)) {
                    // createVocService only returns the existing instance at this point; a refused
                    // clear, for example during a sync, is logged.
                    VocService service = VocService.createVocService(context);
                    VocServiceResult vocServiceResult = service.clearCache();
                    if (!vocServiceResult.isSuccess()) {
                        Logger.e("Unable to clear cache: " + vocServiceResult.getErrorMessage());
                    }
                }
            }

            private void performCacheFillIfEnabled(VocProperties props) {
                if (props.getBoolean("performCacheFill", false)) {
                    // Refused like performCacheFill during a sync, and the refusal is logged.
                    VocService service = VocService.createVocService(context);
                    VocServiceResult vocServiceResult = service.performCacheFill();
                    if (!vocServiceResult.isSuccess()) {
                        Logger.e("Unable to perform cache fill: " + vocServiceResult.getErrorMessage());
                    }
                }
            }

            private void signOutIfEnabled(VocProperties props) {
                if (props.getBoolean("signOut", false)) {
                    // Goes through the same signOut path as the app, so ongoing downloads are
                    // stopped as well.
                    VocService service = VocService.createVocService(context);
                    service.signOut(null);
                }
            }
        })).start();
    }

    private static void checkSdCardMount(Context context) {
        final Context appContext = context;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // sdcardAvailable holds a previously stored card path; empty means none is
                // recorded.
                String cachedPath = AnaUtils.getSDKSharedPreferences(appContext).getString(
                        "sdcardAvailable", "");

                String sdCardPath = AnaDiskUtils.getRemovableStoragePath(appContext, false);

                // With a recorded path and no card found now, the removal is handled; with a
                // recorded path and a card still present, nothing happens.
                if (!TextUtils.isEmpty(cachedPath)) {
                    if (TextUtils.isEmpty(sdCardPath))
                        AnaUtils.handleBadStorageRemoval(appContext, cachedPath);
                } else if (!TextUtils.isEmpty(sdCardPath)) {
                    // A newly found card gets the app's files directory appended: /storage/X
                    // becomes /storage/X/Android/data/<package>/files/, with the slash added first
                    // only when it is missing.
                    sdCardPath = sdCardPath.endsWith("/") ? sdCardPath : sdCardPath
                            + "/";
                    sdCardPath = sdCardPath + "Android/data/" + appContext.getPackageName()
                            + "/files/";
                    File sdCardpathF = new File(sdCardPath);
                    // An existing directory is handed to the cache manager, and a missing one is
                    // only created; a path that exists as a plain file is left alone.
                    if (sdCardpathF.exists() && sdCardpathF.isDirectory()) {
                        AnaCacheManager.createAnaCacheManager(appContext).handleSDCardMount(sdCardPath);
                    } else if (!sdCardpathF.exists()) {
                        sdCardpathF.mkdirs();
                    }
                }
            }
        })).start();
    }

    private void setSourceSubscribed(String providerId, boolean subscribed) {
        ContentValues values = new ContentValues();
        Uri updateUri;

        // The row at CONTENT_URI_SOURCES/providerId gets a boolean subscribed value; any exception
        // from the update is logged and dropped.
        values.put("subscribed", subscribed);

        updateUri = Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()
                + "/" + providerId);

        try {
            context.getContentResolver().update(updateUri, values, null, null);
        } catch (Exception e) {
            Logger.e("VocService: Cannot update, either URI or values are null");
        }
    }

    private VocServiceResult resultForId(int rowCount) {
        // Shared by the preference, save and subscription methods: a count of 1 keeps the default
        // success, and 0 yields Invalid Id.
        VocServiceResult ret = new VocServiceResult();
        // The count of affected rows; 0 or less means nothing matched.
        if (rowCount < 1) {
            ret.setSuccess(false);
            ret.setErrorMessage("Invalid Id");
        }
        return ret;
    }

    public abstract static class VocAysncResponseHandler extends ResultReceiver {
        /**
         * Create a new ResultReceive to receive results.  Your
         * {@link #onReceiveResult} method will be called from the thread running
         * <var>handler</var> if given, or from an arbitrary thread if null.
         *
         * @param handler
         */
        public VocAysncResponseHandler(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Code 0 means success. Any other code reads error_message from resultData and passes
            // an empty string when it is absent, so onFailure never receives null; resultData must
            // be non-null for those codes.
            if (resultCode == 0) {
                onSuccess();
            } else {
                String errorMessage = resultData.getString("error_message");
                onFailure(errorMessage == null ? "" : errorMessage);
            }
        }

        /**
         * Both callbacks run on the handler's thread, and each handler built in this class posts
         * to the main looper.
         */
        public abstract void onSuccess();

        public abstract void onFailure(String errorMessage);
    }

    /**
     * Resolved once when the class initializes, before any instance exists.
     */
    private final static VocServiceOperation mediaServer = createMediaServerImpl();

    private VocService(Context context) {
        this.context = context.getApplicationContext();
        // On a thread without a Looper, the default preferences load later on the main thread; on
        // a looper thread they load synchronously, before the constructor returns.
        if (Looper.myLooper() == null) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    loadDefaultPrefs();
                }
            });
        } else {
            loadDefaultPrefs();
        }
    }

}
