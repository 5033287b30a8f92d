/*
 * Tests segment web-content fills against a local SdkServer that serves a per-test copy of its
 * data folder. setUp copies the data and switches its config to sdk_ctx 2, then starts the server
 * and points the SDK preferences at it. It then starts the SDK, lets a registration for paris and
 * rome be refused, seeds the registration a success would have stored, and registers the internal
 * media folder's free space. Each test runs fills with foregroundFill, or with performCacheFill
 * followed by runService, which handles every intent queued to AnaCacheService in order. It then
 * checks stored rows through VocUtils and files in the media folder, using edit between fills so a
 * later fill sees changed manifests.
 */
package com.akamai.android.sdk.internal;

import static com.akamai.android.sdk.internal.SdkTestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
 * Web content (segment) fills of the MAP SDK (sdk_ctx 2) from the SDK server stand-in, behind a
 * seeded registration for the segments paris and rome.
 */
@RunWith(RobolectricTestRunner.class)
public class WebContentSyncTest {
    /**
     * The rule gives each test its own data folder, so one test's edits to the server data never
     * reach another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests write these preferences directly to set the server address, sdk_ctx and
     * last_post_status, and to clear last_post_status.
     */
    private final SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(app);
    private SdkServer server;
    private File data;
    private VocService service;
    private String media;

    @Before
    public void setUp() throws Exception {
        // The copy must exist before the config edit and before the server is built on that
        // folder.
        data = SdkTestSupport.copyServerData(folder.newFolder("data"));
        // The edit matches the literal text; if the copied config does not contain it, nothing
        // changes and no error is raised.
        edit("config.json", "\"sdk_ctx\": 3", "\"sdk_ctx\": 2");
        // The port actually used is read back with getPort, both for the preferences and for the
        // seeded registration.
        server = new SdkServer(0, data);
        server.start();
        // These values are written before start() so the SDK that start() creates already sees
        // this server and sdk_ctx 2.
        prefs.edit().putString("server_ip_address", "127.0.0.1:" + server.getPort()).putInt("sdk_ctx", 2).commit();
        service = SdkTestSupport.start();
        // The app registers for the segments paris and rome; the server refuses the licence, so the
        // test then stores what its success would have.
        VocRegistrationInfo info = new VocRegistrationInfo("test-licence");
        info.setSegments(new String[]{"paris", "rome"});
        // The latch counts down only in onFailure; a successful registration would leave it at 1,
        // and await would then fail after 10 seconds.
        CountDownLatch refused = new CountDownLatch(1);
        service.register(info, new VocService.VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String errorMessage) {
                refused.countDown();
            }
        });
        SdkTestSupport.await(() -> {
            // The handler posts its callbacks to the main looper, so each poll idles that looper;
            // otherwise onFailure would never run.
            shadowOf(Looper.getMainLooper()).idle();
            return refused.getCount() == 0;
        });
        // Seeding stores voc_id "voc-1", the id under which
        // theStatusPostCarriesTheAnalyticsRecords looks up the posted status.
        SdkTestSupport.seedRegistration(server.getPort());
        // This resets the cache service's static sync flag, so each test's first fill starts with
        // it cleared.
        AnaCacheService.setSyncInProgress(false);
        // downloaded() looks for video files in this folder, which is registered with 512 KB free
        // of 1 MB.
        media = SdkTestSupport.internalMedia();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Rewrites a data file of the stand-in. */
    private void edit(String name, String regex, String replacement) throws Exception {
        // replaceAll treats regex as a regular expression and replacement as a pattern in which $1
        // refers to a group. The whole file is read and rewritten as UTF-8.
        Path file = new File(data, name).toPath();
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** An activity of the app comes to the foreground; returns the cache service work it led to. */
    private List<Intent> foregroundFill() throws Exception {
        // setup() drives the activity to resumed, so the lifecycle callbacks that start()
        // registered see the app come to the foreground. The drain then waits for the work they
        // queued on the accelerator before the queued intents are read.
        Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.drainAccelerator();
        return runService();
    }

    private List<Intent> runService() {
        List<Intent> handled = new ArrayList<>();
        // One service instance handles the intents in the order they were started. Intents queued
        // while handling are also taken, because the loop stops only when none is left.
        AnaCacheService cacheService = Robolectric.setupService(AnaCacheService.class);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            handled.add(intent);
            cacheService.onHandleWork(intent);
        }
        // Idling afterwards runs whatever the handled work posted to the main thread before the
        // test checks results.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private AnaFeedItem item(String id) {
        return VocUtils.getFeedItemById(app, id);
    }

    /**
     * This requires both the row's ready flag and the file in the media folder. Call it only for
     * ids expected to be stored, since a missing row makes item(id) return null.
     */
    private boolean downloaded(String id) {
        AnaFeedItem item = item(id);
        return item.isResourceReady() && new File(media, item.getVideoFileName()).exists();
    }

    @Test
    public void aForegroundFillStoresEachSegmentAsWebContentAndDownloadsWhatPolicyAllows() throws Exception {
        assertEquals("com.akamai.anaina.FOREGROUND_FILL_CACHE", foregroundFill().get(0).getAction());

        // The count covers broadcasts carrying the manifest-download extra; the test expects
        // exactly one for the whole fill, although both segments are loaded.
        int manifests = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            manifests += intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD") ? 1 : 0;
        }
        assertEquals(1, manifests);
        assertTrue(new File(VocUtils.getDataPath(app), "rome.json").exists());
        assertEquals(VocScope.WEBCONTENT, item("paris-guide").getScope());
        assertEquals("city-web", item("paris-guide").getPolicyId());
        // a root page of paris that rome's guide links to
        assertEquals("rome-guide", item("city-map").getParentId());
        for (String id : new String[]{"paris-guide", "rome-guide", "city-map", "site-css", "louvre-photo"}) {
            assertTrue(id, downloaded(id));
        }
        // priority 9 is beyond the configured content relevance
        assertFalse(item("colosseum-photo").isResourceReady());
        // larger than the file limit
        assertNull(item("louvre-video"));
    }

    @Test
    public void aForegroundFillWaitsAnHourAndDownloadsNothingWhenNoManifestChanged() throws Exception {
        foregroundFill();
        long refreshed = item("paris-guide").getRefreshTimeStamp();
        // A second fill straight after the first handles only its own intent: one intent, against
        // the two handled after last_post_status is moved two hours back.
        assertEquals(1, foregroundFill().size());
        prefs.edit().putLong("last_post_status", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2)).commit();
        // Clearing the broadcasts makes the loop below check only the third fill's broadcasts.
        shadowOf(app).clearBroadcastIntents();

        assertEquals(2, foregroundFill().size());
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD"));
        }
        assertEquals(refreshed, item("paris-guide").getRefreshTimeStamp());
    }

    @Test
    public void aSegmentNoLongerSubscribedIsDropped() throws Exception {
        foregroundFill();
        String romePage = item("rome-guide").getVideoFileName();
        // Marking rome unsubscribed in the subscription table makes the next fill drop rome's
        // items and files. city-map keeps its download but loses its parent link, which becomes
        // "".
        ContentValues values = new ContentValues();
        values.put("subscribed", 0);
        app.getContentResolver().update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values,
                "sgmntsname=?", new String[]{"rome"});

        assertTrue(service.performCacheFill().isSuccess());
        runService();
        assertNull(item("rome-guide"));
        assertNull(item("colosseum-photo"));
        assertFalse(new File(media, romePage).exists());
        assertEquals("", item("city-map").getParentId());
        assertTrue(downloaded("city-map"));
    }

    @Test
    public void anItemGoneFromItsSegmentManifestIsPurged() throws Exception {
        foregroundFill();
        String photo = item("louvre-photo").getVideoFileName();
        // In (?s) mode .*? can span lines. The first alternative removes the id from a children
        // list, and the second removes the entry itself up to its first "},".
        edit("manifest/paris.json", "(?s), \"louvre-photo\"|\\{\"uniqueId\": \"louvre-photo\".*?\\},", "");
        // Removing last_post_status lets the fill below run again without the hour's wait.
        prefs.edit().remove("last_post_status").commit();

        // This keeps the last PURGE_CACHE intent handled; it stays null if there was none, and the
        // next assertion then fails with a NullPointerException.
        Intent purge = null;
        for (Intent intent : foregroundFill()) {
            purge = "com.akamai.anaina.PURGE_CACHE".equals(intent.getAction()) ? intent : purge;
        }
        assertEquals("identifierPurge", purge.getStringExtra("purgeType"));
        assertEquals(Collections.singletonList("louvre-photo"), purge.getStringArrayListExtra("purgeId"));
        assertNull(item("louvre-photo"));
        assertFalse(new File(media, photo).exists());
        assertTrue(downloaded("paris-guide"));
    }

    @Test
    public void anUpdateThatFailsPurgesNothing() throws Exception {
        foregroundFill();
        // the photos swap ids, so re-keying the first one meets the other's stored row
        edit("manifest/paris.json", "\"uniqueId\": \"louvre-photo\"", "\"uniqueId\": \"colosseum-photo\"");
        edit("manifest/rome.json", "\"uniqueId\": \"colosseum-photo\"", "\"uniqueId\": \"louvre-photo\"");
        prefs.edit().remove("last_post_status").commit();

        // After the swap, no purge may be queued, and all five items from the first fill must
        // still be downloaded.
        for (Intent intent : foregroundFill()) {
            assertNotEquals("com.akamai.anaina.PURGE_CACHE", intent.getAction());
        }
        for (String id : new String[]{"paris-guide", "rome-guide", "city-map", "site-css", "louvre-photo"}) {
            assertTrue(id, downloaded(id));
        }
    }

    @Test
    public void aChildWhoseEntryIsInALaterSegmentIsStoredWithItsChildren() throws Exception {
        // site-css is removed from paris, and in rome $1 keeps its entry up to priority "2" and
        // then appends a children list naming colosseum-photo.
        edit("manifest/paris.json", "(?s)\\{\"uniqueId\": \"site-css\".*?\\},", "");
        edit("manifest/rome.json", "(?s)(\"uniqueId\": \"site-css\".*?\"priority\": \"2\")",
                "$1, \"children\": [\"colosseum-photo\"]");
        foregroundFill();
        assertTrue(downloaded("site-css"));
        assertEquals("colosseum-photo", item("site-css").getChildId());
        assertTrue(downloaded("paris-guide"));
    }

    @Test
    public void theStatusPostCarriesTheAnalyticsRecords() throws Exception {
        // Analytics is switched on and the capabilities are then cleared, the same order
        // enableCaching uses for each capability change.
        VocAccelerator.getInstance().setSecurePreferenceString("log_analytics", "true");
        VocAccelerator.getInstance().clearCapabilities();
        service.logEvent("trip-planned");
        // The drain waits for the logged event's queued work to finish before the fill starts, so
        // the status post can include it.
        SdkTestSupport.drainAccelerator();

        assertTrue(service.performCacheFill().isSuccess());
        runService();
        assertTrue(server.mapStatus("voc-1").get("logEvents").contains("trip-planned"));
        // After the post, the event log table holds no rows.
        assertEquals(0, count(AnaProviderContract.EVENT_LOG_URI, null));
    }
}
