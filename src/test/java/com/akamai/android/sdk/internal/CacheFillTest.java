/*
 * Runs full cache fills against a local SdkServer that serves a per-test copy of the server data,
 * starting from a registration seeded to point at it. fill clears the force-fill flag, asks the
 * service for a fill and then drains the started-service queue into AnaCacheService.onHandleWork
 * on the test thread, so the fill finishes before the assertions run. Tests change server replies
 * between fills by rewriting the copied data files with edit. They then check provider rows, files
 * in the internal media folder, SDK preferences and broadcasts. Broadcasts pile up across fills
 * unless cleared, so counts such as SYNC_DONE grow with each fill.
 */
package com.akamai.android.sdk.internal;

import static com.akamai.android.sdk.internal.SdkTestSupport.await;
import static com.akamai.android.sdk.internal.SdkTestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import fi.iki.elonen.NanoHTTPD;

import sdkserver.SdkServer;

/**
 * Cache fills from the SDK server stand-in on 127.0.0.1, starting from a seeded registration.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFillTest {
    /**
     * Prefix of the status broadcast extras; each kind appends its name, as in STATUS + SYNC_DONE.
     */
    private static final String STATUS = "com.akamai.android.sdk.ACTION_VOC_STATUS.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(app);
    private SdkServer server;
    private File data;
    private VocService service;
    private String media;

    @Before
    public void setUp() throws Exception {
        // The server data is copied into a temporary folder, so edit can rewrite files without
        // touching the originals; TemporaryFolder deletes the copy after each test.
        data = SdkTestSupport.copyServerData(folder.newFolder("data"));
        server = new SdkServer(0, data);
        server.start();
        // Seeded with this server's port before the service starts.
        SdkTestSupport.seedRegistration(server.getPort());
        service = SdkTestSupport.start();
        // Clears the static sync flag, so a value left by another test cannot make
        // performCacheFill refuse with a sync in progress.
        AnaCacheService.setSyncInProgress(false);
        media = SdkTestSupport.internalMedia();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** performCacheFill, with the cache service's queued work run on this thread as its worker would. */
    private void fill() {
        prefs.edit().remove("com.akamai.anaina.FORCE_FILL_CACHE").commit();
        // The request itself only has to succeed; the work it queues is run by runService.
        assertTrue(service.performCacheFill().isSuccess());
        runService();
    }

    private void runService() {
        AnaCacheService cacheService = Robolectric.setupService(AnaCacheService.class);
        // Keeps taking started-service intents until the queue is empty, so work queued while
        // handling one intent is also run, in order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            cacheService.onHandleWork(intent);
        }
        // The main looper is idled afterwards so broadcasts posted to it are delivered before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String extra) {
        // Idles first so pending broadcasts are included, then returns every match rather than
        // only the first.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra(extra)) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Rewrites a data file of the stand-in. */
    private void edit(String name, String regex, String replacement) throws Exception {
        Path file = new File(data, name).toPath();
        // The whole file is read as UTF-8, every regex match is replaced, and the result is
        // written back in place.
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** The provider starts unsubscribed, so a fill downloads nothing. */
    private void unsubscribed() throws Exception {
        // Every subscribed flag in the manifest becomes 0.
        edit("manifest/downloadmanifest.json", "\"subscribed\": 1", "\"subscribed\": 0");
    }

    private File mediaFile(String name) {
        return new File(media, name);
    }

    @Test
    public void performCacheFillStoresTheManifestAndDownloadsTheChosenItems() throws Exception {
        fill();

        assertEquals(3, prefs.getInt("sdk_ctx", 0));
        assertEquals("1", prefs.getString("file_limit", ""));
        assertTrue(VocAccelerator.getInstance().getSecurePreferenceBoolean("store_session", false));
        assertEquals(4, count(AnaProviderContract.CONTENT_URI_FEED_POLICY, null));
        // Of the stored sources, exactly one must be subscribed.
        assertEquals(1, count(AnaProviderContract.CONTENT_URI_SOURCES, "subscribed=?", "1"));
        assertEquals(2, count(AnaProviderContract.FEED_TOPICS_URI, null));
        assertEquals(2, count(AnaProviderContract.FEED_STREAM_URI, "feedid=?", "clip2"));
        AnaFeedItem clip1 = VocUtils.getFeedItemById(app, "clip1");
        assertEquals("walks", clip1.getCategory());
        assertEquals("oldtown", clip1.getTag());

        // Each of the three items must be marked ready and have both its video and its thumbnail
        // file in the media folder.
        for (String id : new String[] {"clip1", "clip2", "walk"}) {
            AnaFeedItem item = VocUtils.getFeedItemById(app, id);
            assertTrue(id, item.isResourceReady());
            assertTrue(id, mediaFile(item.getVideoFileName()).exists());
            assertTrue(id, mediaFile(item.getThumbFileName()).exists());
        }
        // extra files are downloaded on a thread of their own, which the sync does not wait for
        await(() -> count(AnaProviderContract.FILEGROUP_URI, "filename=? and resourceready=1", "clip1_en.srt") == 1);
        assertTrue(mediaFile("clip1_en.srt").exists());
        // The provider image p1.png goes to the data path, not the media folder.
        assertTrue(new File(VocUtils.getDataPath(app), "p1.png").exists());

        assertEquals(1, broadcasts(STATUS + "SYNC_START").size());
        assertEquals(1, broadcasts(STATUS + "SYNC_DONE").size());
        // The NEW_FEEDS count must equal the number of rows marked resourceready=1 at this point.
        assertEquals(count(AnaProviderContract.CONTENT_URI_FEEDS, "resourceready=?", "1"),
                broadcasts(STATUS + "NEW_FEEDS").get(0).getIntExtra(STATUS + "NEW_FEEDS", 0));
        boolean walkCompleted = false;
        for (Intent intent : broadcasts("downloadStatus")) {
            Bundle status = intent.getBundleExtra("downloadStatus");
            // The |= keeps the flag true once any downloadStatus bundle for walk carries type 3.
            walkCompleted |= "walk".equals(status.getString("feedId")) && status.getInt("downloadStatusType") == 3;
        }
        assertTrue(walkCompleted);
    }

    @Test
    public void aSecondFillWithUnchangedServerTimesDownloadsNothingNew() throws Exception {
        fill();
        // The config update time, the stored manifest's time and one media file's time are
        // recorded, and broadcasts are cleared, so the second fill's effects can be told apart.
        long configured = prefs.getLong("lastconfigupdate_ts", 0);
        File manifest = new File(VocUtils.getDataPath(app), "downloadmanifest.json");
        long manifestTime = manifest.lastModified();
        long walkTime = mediaFile("file_walk.mpd").lastModified();
        shadowOf(app).clearBroadcastIntents();

        fill();
        assertEquals(1, broadcasts(STATUS + "SYNC_DONE").size());
        // Unchanged times show the second fill neither reapplied the configuration nor rewrote the
        // manifest or the walk media.
        assertEquals(configured, prefs.getLong("lastconfigupdate_ts", 0));
        assertEquals(manifestTime, manifest.lastModified());
        assertEquals(walkTime, mediaFile("file_walk.mpd").lastModified());
        // Only the second fill's broadcasts remain, and none of them reports new feeds.
        assertTrue(broadcasts(STATUS + "NEW_FEEDS").isEmpty());
        for (Intent intent : broadcasts("downloadStatus")) {
            // No status bundle of type 3 may appear during the second fill.
            assertNotEquals(3, intent.getBundleExtra("downloadStatus").getInt("downloadStatusType"));
        }
    }

    @Test
    public void aFeedOverTheFileLimitIsSkippedAndItsReasonReported() throws Exception {
        unsubscribed();
        // With the provider unsubscribed, clip1 is stored but tour is not.
        fill();
        assertNotNull(VocUtils.getFeedItemById(app, "clip1"));
        assertNull(VocUtils.getFeedItemById(app, "tour"));
        // The second fill reports tour's status to the server, which feedStatus returns for voc-1.
        fill();
        // The first argument is the assertion message, so a failure prints the whole status
        // reported for voc-1.
        assertTrue(server.feedStatus("voc-1"), server.feedStatus("voc-1").contains("\"tour\":4"));
    }

    @Test
    public void anItemTheManifestNoLongerListsIsEvicted() throws Exception {
        fill();
        AnaFeedItem walk = VocUtils.getFeedItemById(app, "walk");
        assertTrue(walk.isResourceReady());
        // Removes walk's manifest entry lazily, from its uniqueId up to the first priority 3
        // closing brace and its comma; (?s) lets the dot cross line breaks.
        edit("manifest/downloadmanifest.json", "(?s)\\{\"uniqueId\": \"walk\".*?\"priority\": \"3\"\\},", "");

        fill();
        assertNull(VocUtils.getFeedItemById(app, "walk"));
        assertFalse(mediaFile(walk.getVideoFileName()).exists());
        // Eviction leaves a row for walk in the deleted-feeds table.
        assertEquals(1, count(AnaProviderContract.DELETED_FEEDS_URI, "_id=?", "walk"));
        // Eviction touches only the item the manifest dropped; clip1 stays.
        assertNotNull(VocUtils.getFeedItemById(app, "clip1"));
    }

    @Test
    public void pruningAtTheThresholdEvictsOnlyUntilTheCacheIsBelowIt() throws Exception {
        // Three items, e1 to e3, each given a 1000-byte media file, a viewcount equal to its
        // number and the media folder as source path.
        SdkTestSupport.loadManifest(SdkTestSupport.feed("e1", "c1", ""), SdkTestSupport.feed("e2", "c2", ""),
                SdkTestSupport.feed("e3", "c3", ""));
        for (int i = 1; i <= 3; i++) {
            Files.write(mediaFile("file_e" + i).toPath(), new byte[1000]);
            ContentValues values = new ContentValues();
            values.put("viewcount", i);
            values.put("sourcePath", media);
            app.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS + "/e" + i), values, null, null);
        }
        // 3000 bytes are all the cache may hold, so the three files fill it and two are below 80 %
        prefs.edit().putString("prefetch_storage_limit", Float.toString(3000 / 1.0737418E9F)).commit();

        // The expected result is e1 alone, the item with the lowest viewcount: with three
        // 1000-byte files and a 3000-byte limit, removing e1 leaves 2000 bytes, below 80 % of 3000
        // = 2400, so e2 and e3 stay.
        assertEquals(Collections.singleton("e1"), new ContentDownloader(app, false).collectIds());
        assertNull(VocUtils.getFeedItemById(app, "e1"));
        assertFalse(mediaFile("file_e1").exists());
        assertTrue(mediaFile("file_e2").exists());
        assertNotNull(VocUtils.getFeedItemById(app, "e3"));
    }

    @Test
    public void anItemTheManifestListsUnderANewIdKeepsItsIdAndStreams() throws Exception {
        fill();
        // Renames clip2 to clip2b in the manifest; the rest of the entry stays the same.
        edit("manifest/downloadmanifest.json", "\"uniqueId\": \"clip2\"", "\"uniqueId\": \"clip2b\"");

        fill();
        // The renamed entry is matched to the stored item, which keeps the id clip2, its ready
        // state and its two streams.
        assertNull(VocUtils.getFeedItemById(app, "clip2b"));
        assertTrue(VocUtils.getFeedItemById(app, "clip2").isResourceReady());
        assertEquals(2, count(AnaProviderContract.FEED_STREAM_URI, "feedid=?", "clip2"));

        // the same item given alone, as a peer or a content request gives it
        AnaServiceUtil.parseFeedJSONAndUpdateDb(app, new JSONObject("{'uniqueId':'clip2c','contentUniqueId':'c2',"
                + "'provider':'p1','objectType':'video/mp4','url':'http://127.0.0.1:9/clip2.mp4'}"));
        assertNull(VocUtils.getFeedItemById(app, "clip2c"));
        assertTrue(VocUtils.getFeedItemById(app, "clip2").isResourceReady());
        assertEquals(2, count(AnaProviderContract.FEED_STREAM_URI, "feedid=?", "clip2"));
    }

    @Test
    public void aFillBlockedByPolicyReportsItsCode() {
        // With no active network, the policy check blocks the fill.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fill();
        assertEquals(AnaDownloadPolicyManager.POLICY_NO_NETWORK, service.getPolicyStatus());
        assertEquals(AnaDownloadPolicyManager.POLICY_NO_NETWORK,
                broadcasts(STATUS + "POLICY").get(0).getIntExtra(STATUS + "POLICY", 0));
        // A blocked fill stores no last_post_status and no feed rows.
        assertFalse(prefs.contains("last_post_status"));
        assertEquals(0, count(AnaProviderContract.CONTENT_URI_FEEDS, null));
    }

    @Test
    public void theDisableReplySetsTheKillSwitchAndSignsOut() throws Exception {
        // Without MULTILINE, ^ matches only at the very start of the file, so voc-1 is added as a
        // new first line of disabled.txt.
        edit("disabled.txt", "^", "voc-1\n");
        assertTrue(service.performCacheFill().isSuccess());
        AnaCacheService cacheService = Robolectric.setupService(AnaCacheService.class);
        // Exactly two queued intents are run by hand instead of draining the queue, so the
        // CLEAR_CACHE intent queued by the sign-out is left for the assertion below.
        cacheService.onHandleWork(shadowOf(app).getNextStartedService());
        cacheService.onHandleWork(shadowOf(app).getNextStartedService());

        assertTrue(prefs.getBoolean("kill_switch", false));
        assertFalse(service.getRegistrationStatus().isActive());
        assertEquals(1, broadcasts("com.akamai.android.sdk.ACTION_VOC_UNREGISTER").size());
        assertEquals("com.akamai.anaina.CLEAR_CACHE", shadowOf(app).getNextStartedService().getAction());
        // Signing out leaves no feed rows.
        assertEquals(0, count(AnaProviderContract.CONTENT_URI_FEEDS, null));
    }

    @Test
    public void wifiPowerAndPushEventsLeadToAFill() throws Exception {
        unsubscribed();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Wi-Fi is made the connected active network, so the events below are not blocked for lack
        // of a network.
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        Intent[] events = {new Intent("android.net.wifi.STATE_CHANGE"),
                new Intent("android.intent.action.ACTION_POWER_CONNECTED"),
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("com.akamai.vocsdk", "{}")};
        for (int i = 0; i < events.length; i++) {
            // Before each event, last_cache_fill is set four hours back and the last-status and
            // prepare-sync markers are removed, so every event starts from the same state.
            prefs.edit().putLong("last_cache_fill", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(4))
                    .remove("last_post_status").remove("com.akamai.anaina.PREPARE_SYNC").commit();
            app.sendBroadcast(events[i]);
            // Five simulated minutes on the main looper let delayed work posted by the receivers
            // run before the queue is drained.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            runService();
            // SYNC_DONE broadcasts pile up, so after event i there must be i + 1 of them; the
            // action string is the failure message.
            assertEquals(events[i].getAction(), i + 1, broadcasts(STATUS + "SYNC_DONE").size());
        }
    }

    @Test
    public void aFillSchedulesTheNextOne() throws Exception {
        unsubscribed();
        fill();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The next fill is scheduled as a repeating alarm every three hours.
        assertEquals(TimeUnit.HOURS.toMillis(3), alarm.getIntervalMs());
        prefs.edit().remove("com.akamai.anaina.FORCE_FILL_CACHE").commit();
        // Firing the alarm's PendingIntent by hand must queue a FORCE_FILL_CACHE service start.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.akamai.anaina.FORCE_FILL_CACHE", shadowOf(app).getNextStartedService().getAction());

        // once signed out, the alarm stops itself
        prefs.edit().remove("registration_id").commit();
        // With registration_id removed, the same alarm firing must leave no alarm scheduled.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void aFillWhileOneRunsIsRefused() throws Exception {
        CountDownLatch downloading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Every request to this origin blocks until release is counted down, for up to 10 seconds,
        // and then gets a 404, so the fill stays mid-download while the test calls again.
        NanoHTTPD origin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                downloading.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
            }
        };
        origin.start();
        // Points walk's media url at that origin; the ${server} placeholder is escaped for the
        // regex.
        edit("manifest/downloadmanifest.json", "\\$\\{server\\}/content/walk.mpd",
                "http://127.0.0.1:" + origin.getListeningPort() + "/walk.mpd");
        assertTrue(service.performCacheFill().isSuccess());
        AnaCacheService cacheService = Robolectric.setupService(AnaCacheService.class);
        // The first queued intent runs here, and the second runs on its own thread, where the
        // download blocks.
        cacheService.onHandleWork(shadowOf(app).getNextStartedService());
        Intent notification = shadowOf(app).getNextStartedService();
        Thread worker = new Thread(() -> cacheService.onHandleWork(notification));
        worker.start();

        // Waits until the download has reached the origin, so a sync is known to be running.
        assertTrue(downloading.await(10, TimeUnit.SECONDS));
        // The second request is made while the worker is still blocked; release is counted down
        // only after it.
        VocServiceResult refused = service.performCacheFill();
        release.countDown();
        worker.join();
        origin.stop();
        assertFalse(refused.isSuccess());
        assertEquals("Sync with server in progress", refused.getErrorMessage());
        // A refused fill queues no service start.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
