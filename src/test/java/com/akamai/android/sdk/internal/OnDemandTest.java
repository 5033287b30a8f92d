/*
 * Tests the SDK's on-request downloads, pausing and resuming, and cache clearing under
 * Robolectric, using a local HTTP origin that serves a 16384-byte body. setUp copies the server
 * data into a temporary folder and starts the SDK server on it. It then starts the origin, seeds
 * the registration against the server's port, starts the service and clears the static sync flag.
 * Tests run the main looper by hand to deliver broadcasts, then poll until a feed row reaches the
 * expected download state with no sync running. The hold flag and release latch freeze a download
 * halfway, and ranges records each Range header so a resume can be checked.
 */
package com.akamai.android.sdk.internal;

import static com.akamai.android.sdk.internal.SdkTestSupport.await;
import static com.akamai.android.sdk.internal.SdkTestSupport.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.VocVideoQualityPreference;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

/**
 * Downloads on request, pause and resume, and clearing the cache, against the SDK server stand-in
 * (from a seeded registration) and a content origin on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class OnDemandTest {
    /**
     * All zeros, 16384 bytes. Half of it, 8192 bytes, is the point where a held download stops,
     * and the full length is also written into the manifest as the object size.
     */
    private static final byte[] BODY = new byte[16384];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(app);
    /**
     * Handler threads from the origin's pool add to this list while the test thread reads it, so
     * access is synchronized.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One-shot latch: once counted down, every later held response writes its second half at once.
     * tearDown counts it down as well.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Read on the origin's handler threads and set on the test thread.
     */
    private volatile boolean hold;
    private SdkServer server;
    private File data;
    private VocService service;
    private String media;

    /** Serves BODY with byte ranges; while hold is set, its second half only once released. */
    private HttpServer origin;

    /**
     * Takes the start offset from the Range header by stripping every non-digit, so "bytes=8192-"
     * gives 8192. A ranged GET gets a 206 with BODY.length - from bytes, here 16384 - 8192 = 8192;
     * a plain GET gets a 200 with all 16384 bytes.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            // A length of -1 sends headers with no body, which is what a HEAD probe expects.
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        if (range != null) {
            ranges.add(range);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first half is flushed before the wait so the client can write 8192 bytes to disk
            // while the rest is held back.
            if (hold) {
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                try {
                    // The timed wait returns after 10 seconds even without a release, so a test
                    // that never counts down cannot block the handler forever.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
                out.write(BODY, BODY.length / 2, BODY.length / 2);
            } else {
                out.write(BODY, from, BODY.length - from);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        data = SdkTestSupport.copyServerData(folder.newFolder("data"));
        server = new SdkServer(0, data);
        server.start();
        // Port 0 lets the system pick a free loopback port. loadFeed reads that port back to build
        // the feed URL.
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", this::serve);
        // A cached pool lets other requests be answered while one response is held on the latch.
        origin.setExecutor(Executors.newCachedThreadPool());
        origin.start();
        // Needs the SDK server's port, so it can only run after server.start().
        SdkTestSupport.seedRegistration(server.getPort());
        service = SdkTestSupport.start();
        // The sync flag is static and can be left set by an earlier test.
        AnaCacheService.setSyncInProgress(false);
        media = SdkTestSupport.internalMedia();
    }

    @After
    public void tearDown() {
        // Released before stopping, so a handler still waiting on the latch finishes instead of
        // stalling the stop.
        release.countDown();
        origin.stop(0);
        server.stop();
        AnaCacheService.setSyncInProgress(false);
    }

    private AnaFeedItem item(String id) {
        return VocUtils.getFeedItemById(app, id);
    }

    /** Delivers the broadcasts sent so far and waits until the feed's download ended in that state. */
    private void awaitDownload(final String id, final int state) throws InterruptedException {
        // Runs queued main-looper tasks so the broadcasts sent so far are delivered. The state
        // polled afterwards is 3 for a finished download and 4 for a failed one in these tests.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> item(id).getDownloadState() == state && !AnaCacheService.isSyncInProgress());
    }

    /** The download status types broadcast for the feed, in order. */
    private List<Integer> statuses(String id) {
        List<Integer> types = new ArrayList<>();
        // Reads every broadcast the shadow application recorded, not only the ones since the last
        // call.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra("downloadStatus") && id.equals(intent.getBundleExtra("downloadStatus").getString("feedId"))) {
                types.add(intent.getBundleExtra("downloadStatus").getInt("downloadStatusType"));
            }
        }
        return types;
    }

    private void loadFeed() throws Exception {
        // A one-feed manifest for f1 whose URL points at the origin and whose object size is
        // BODY.length.
        SdkTestSupport.loadManifest("{'uniqueId':'f1','provider':'p1','contentUniqueId':'c1','url':'http://127.0.0.1:"
                + origin.getAddress().getPort() + "/f1.mp4','objectType':'video/mp4','objectSize':" + BODY.length + "}");
    }

    @Test
    public void downloadFeedsDownloadsKnownFeedsAndRefusesUnknownOnes() throws Exception {
        loadFeed();
        // An empty id array and an unknown id are each refused with their own message before
        // anything is queued.
        assertEquals("Empty feeds list", service.downloadFeeds(new String[0]).getErrorMessage());
        assertEquals("No feeds found", service.downloadFeeds(new String[]{"nope"}).getErrorMessage());

        assertTrue(service.downloadFeeds(new String[]{"f1"}).isSuccess());
        assertTrue(item("f1").isMarkedForDownload());
        awaitDownload("f1", 3);
        assertEquals(BODY.length, new File(media, "file_f1").length());
        assertTrue(item("f1").isResourceReady());
        List<Integer> statuses = statuses("f1");
        // The first status broadcast for f1 must be type 1, and type 2 must come before type 3.
        assertEquals(Integer.valueOf(1), statuses.get(0));
        assertTrue(statuses.indexOf(2) < statuses.indexOf(3));
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS")) {
                assertArrayEquals(new String[]{"f1"}, intent.getStringArrayExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS"));
                return;
            }
        }
        throw new AssertionError("no new content broadcast");
    }

    @Test
    public void aPausedDownloadResumesFromWhereItStopped() throws Exception {
        loadFeed();
        assertEquals("Empty feeds list", service.pauseFeedDownloads(new ArrayList<String>()).getErrorMessage());
        assertEquals("Empty feeds list", service.resumeFeedDownloads(new ArrayList<String>()).getErrorMessage());
        // The first request has no Range header, so ranges stays empty until the resume.
        hold = true;
        service.downloadFeeds(new String[]{"f1"});
        shadowOf(Looper.getMainLooper()).idle();
        final File file = new File(media, "file_f1");
        // The file stops at 8192 bytes while the origin holds the second half.
        await(() -> file.length() == BODY.length / 2);
        assertTrue(service.pauseFeedDownloads(Collections.singletonList("f1")).isSuccess());
        await(() -> item("f1").isDownloadPaused());
        // The runnable's pause() counts the pause last, after it has stopped writing.
        await(() -> prefs.getString("settings_downloadstats", "").contains("\"pause\":1"));
        release.countDown();
        // After the release the origin sends the rest. The test then waits until the runnable has
        // left the manager, so the paused download can no longer write.
        await(() -> AnaDownloadManager.getInstance(app).getRunnable("f1") == null && !AnaCacheService.isSyncInProgress());
        assertEquals(BODY.length / 2, file.length());
        assertFalse(item("f1").isResourceReady());

        hold = false;
        assertTrue(service.resumeFeedDownloads(Collections.singletonList("f1")).isSuccess());
        awaitDownload("f1", 3);
        // The resume must make exactly one ranged request that starts at the 8192 bytes already on
        // disk.
        assertEquals(Collections.singletonList("bytes=" + BODY.length / 2 + "-"), ranges);
        assertEquals(BODY.length, file.length());
        // A finished download is not paused.
        service.pauseFeedDownload("f1");
        assertFalse(item("f1").isDownloadPaused());
    }

    @Test
    public void aForegroundCopyKeepsOnlyAWholeBodyAndLeavesARunningDownloadRegistered() throws Exception {
        loadFeed();
        AnaDownloadManager manager = AnaDownloadManager.getInstance(app);
        String url = item("f1").getUrl();
        // A 100-byte stream against an expected length of 16384 bytes leaves no file and no ready
        // resource.
        manager.downloadFromInputStream(url, new ByteArrayInputStream(BODY, 0, 100), "f1", null, BODY.length);
        assertFalse(item("f1").isResourceReady());
        assertFalse(new File(media, "file_f1").exists());

        hold = true;
        service.downloadFeeds(new String[]{"f1"});
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> new File(media, "file_f1").length() == BODY.length / 2);
        ResourceDownloadRunnable running = manager.getRunnable("f1");
        // A full copy arriving while a background download is registered must not replace that
        // runnable.
        manager.downloadFromInputStream(url, new ByteArrayInputStream(BODY), "f1", null, BODY.length);
        assertSame(running, manager.getRunnable("f1"));
        release.countDown();
        awaitDownload("f1", 3);
        assertEquals(BODY.length, new File(media, "file_f1").length());
    }

    /** Moves the clips from the fill's feed manifest to another manifest, which answers requests for them. */
    private void unlistClips() throws IOException {
        // The regular expression runs in dotall mode, so it removes everything from the clip1
        // entry up to the tour entry. The lookahead keeps tour itself, and the untouched text is
        // saved as library.json first.
        Path manifest = new File(data, "manifest/downloadmanifest.json").toPath();
        String text = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
        Files.write(manifest.resolveSibling("library.json"), text.getBytes(StandardCharsets.UTF_8));
        Files.write(manifest, text.replaceFirst("(?s)\\{\"uniqueId\": \"clip1\".*(?=\\{\"uniqueId\": \"tour\")", "")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The provider is always p1, so the resulting feed ids read "p1_" followed by the content id,
     * as in p1_c2.
     */
    private static AnaDownloadPrefs request(String contentId) {
        AnaDownloadPrefs request = new AnaDownloadPrefs();
        request.setContentId(contentId);
        request.setProvider("p1");
        return request;
    }

    @Test
    public void requestedContentIsAskedFromTheServerAndDownloadedWithItsPreferences() throws Exception {
        // Three requests with different preferences go out in one call: high resolution on
        // internal storage, a 4-second cap, and external storage.
        AnaDownloadPrefs high = request("c2");
        high.setVideoQualityPreference(VocVideoQualityPreference.HIGHRES);
        high.setStoragePreference(StoragePreference.INTERNAL);
        AnaDownloadPrefs shortened = request("c4");
        shortened.setMaxDurationToCache(4);
        AnaDownloadPrefs onCard = request("c1");
        onCard.setStoragePreference(StoragePreference.EXTERNAL);
        unlistClips();
        assertTrue(service.downloadFeeds(new ArrayList<>(Arrays.asList(high, shortened, onCard))).isSuccess());
        // Runs the queued provider-manifest work that asks the server for the requested items.
        SdkTestSupport.runQueued("com.akamai.anaina.PROVIDER_MANIFEST");

        awaitDownload("p1_c2", 3);
        assertTrue(item("p1_c2").getUrl().endsWith("/content/clip2_high.mp4"));
        assertEquals(4096, new File(media, item("p1_c2").getVideoFileName()).length());
        awaitDownload("p1_c4", 3);
        // With the 4-second cap, only the first segment file of c4 is stored and the second never
        // appears.
        assertTrue(new File(media, "file_p1_c4.mpd_v1_500000_1").exists());
        assertFalse(new File(media, "file_p1_c4.mpd_v1_500000_2").exists());
        // No card here, so the item that asks for one fails for want of storage.
        awaitDownload("p1_c1", 4);
        assertEquals(6, item("p1_c1").getDownloadFailureErrorCode());
        // After all three requests end, no feed row is left with a pending sync.
        assertEquals(0, count(AnaProviderContract.CONTENT_URI_FEEDS, "syncPending!=0"));

        // A fill keeps what was asked for, though the feed manifest does not list it.
        fill();
        assertTrue(item("p1_c2").isResourceReady());
        assertEquals(4096, new File(media, item("p1_c2").getVideoFileName()).length());
        assertTrue(new File(media, "file_p1_c4.mpd_v1_500000_1").exists());
    }

    @Test
    public void aDownloadForLaterItemIsDownloadedByTheFillThatAsksForItWhenDue() throws Exception {
        // Asked for from a provider the user is not subscribed to, so only the request queues it.
        unlistClips();
        fill();
        assertTrue(service.unSubscribeProvider("p1").isSuccess());
        AnaDownloadPrefs later = request("c2");
        // Due 500 ms ahead. The second fill only runs after that time has passed.
        long due = System.currentTimeMillis() + 500;
        later.setIsDownloadForLater(true);
        later.setAvailabilityTS(due);
        assertTrue(service.downloadFeeds(new ArrayList<>(Collections.singletonList(later))).isSuccess());
        // The item is only queued for the later download and is not fetched yet.
        assertTrue(item("p1_c2").isSyncPendingForDFL());
        await(() -> System.currentTimeMillis() > due);
        fill();
        awaitDownload("p1_c2", 3);
        assertTrue(new File(media, item("p1_c2").getVideoFileName()).exists());
    }

    private void fill() {
        // The force-fill key is cleared before each fill is requested.
        prefs.edit().remove("com.akamai.anaina.FORCE_FILL_CACHE").commit();
        assertTrue(service.performCacheFill().isSuccess());
        // Robolectric does not run started services. The loop hands each started intent, including
        // ones started while handling, to onHandleWork on the test thread, so the fill has
        // finished when fill returns.
        AnaCacheService cacheService = Robolectric.setupService(AnaCacheService.class);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            cacheService.onHandleWork(intent);
        }
    }

    @Test
    public void clearCacheRemovesRowsAndFilesAndTheNextFillStartsOver() throws Exception {
        fill();
        File walk = new File(media, item("walk").getVideoFileName());
        assertTrue(walk.exists());

        AnaCacheService.setSyncInProgress(true);
        // A clear while a sync runs is refused and starts no service.
        VocServiceResult refused = service.clearCache();
        assertEquals("Sync with server in progress", refused.getErrorMessage());
        assertNull(shadowOf(app).getNextStartedService());
        AnaCacheService.setSyncInProgress(false);

        assertTrue(service.clearCache().isSuccess());
        // Runs the queued clear work. Rows, media files, the stored feed manifest and the
        // last-fill time are all removed.
        SdkTestSupport.runQueued("com.akamai.anaina.CLEAR_CACHE");
        assertEquals(0, count(AnaProviderContract.CONTENT_URI_FEEDS, null));
        assertFalse(walk.exists());
        assertFalse(new File(VocUtils.getDataPath(app), "downloadmanifest.json").exists());
        assertFalse(prefs.contains("last_cache_fill"));

        // With the last-fill time gone, the next fill downloads walk again.
        fill();
        assertTrue(item("walk").isResourceReady());
        assertTrue(walk.exists());
    }
}
