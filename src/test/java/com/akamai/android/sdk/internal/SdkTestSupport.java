package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Shared test setup: a fresh SDK start per test, and feed rows stored the way the SDK stores them
 * (a downloaded manifest, or an item downloaded outside the SDK).
 */
public final class SdkTestSupport {
    /**
     * Static helpers only.
     */
    private SdkTestSupport() {
    }

    /** Drops the singletons an earlier test left behind and starts the SDK on this test's app. */
    public static VocService start() throws Exception {
        // Start creates these again, so nulling them makes this test's start build its own.
        setStatic(VocService.class, "instance", null);
        setStatic(AnaDownloadManager.class, "instance", null);
        setStatic(DownloadStatsUpdater.class, "instance", null);
        ((Map<?, ?>) getStatic(AnaUtils.class, "feedDownloadStatuses")).clear();
        // The accelerator instance is kept but marked uninitialized, so init runs again.
        Field initialized = VocAccelerator.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(VocAccelerator.getInstance(), false);
        // so that init registers the activity callbacks with this test's application
        Field callbacks = VocAccelerator.class.getDeclaredField("lifecycleCallbacks");
        callbacks.setAccessible(true);
        callbacks.set(VocAccelerator.getInstance(), null);
        return VocService.createVocService(RuntimeEnvironment.getApplication());
    }

    /** Writes the manifest entries into the data folder and lets VocFeedContentParser load them. */
    public static void loadManifest(String... entries) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try (FileWriter w = new FileWriter(context.getApplicationInfo().dataDir + "/downloadmanifest.json")) {
            // The entries are wrapped into one JSON array.
            w.write("[" + String.join(",\n", entries) + "]");
        }
        new VocFeedContentParser(context).onLoad();
    }

    /** A manifest entry for an mp4 feed with one stream. */
    public static String feed(String id, String contentId, String more) {
        // `more` is appended as extra fields. An empty string adds none.
        return "{'uniqueId':'" + id + "','provider':'p1','contentUniqueId':'" + contentId
                + "','url':'http://127.0.0.1:9/" + id + ".mp4','objectType':'video/mp4','objectSize':100"
                + (more.isEmpty() ? "" : "," + more) + "}";
    }

    /**
     * Adds a completed mp4 of 2048 bytes, with its thumbnail, that was downloaded outside the SDK
     * into a content path, and returns it as stored.
     */
    public static AnaFeedItem addDownloaded(VocService service, String contentId, String categories)
            throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File root = new File(context.getFilesDir(), "content");
        File dir = new File(root, contentId);
        dir.mkdirs();
        // The content root is registered with a trailing slash, as source paths are stored with
        // one.
        new VocConfigBuilder(context).addContentPaths(Collections.singleton(root.getPath() + "/"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "video.mp4"))) {
            out.write(new byte[2048]);
        }
        AnaFeedItem item = new AnaFeedItem();
        item.setProvider("p2");
        item.setContentId(contentId);
        item.setUrl("http://127.0.0.1:9/" + contentId + ".mp4");
        item.setType("mp4");
        item.setSize(4096);
        item.setDuration(60);
        item.setDownloadState(3);
        item.setSourcePath(dir.getPath() + "/");
        item.setVideoFileName("video.mp4");
        item.setCategories(categories);
        assertTrue(service.addDownloadedItem(item).isSuccess());
        // Stored ids join provider and content id, e.g. "p2_c7" for content id "c7".
        AnaFeedItem stored = VocUtils.getFeedItemById(context, "p2_" + contentId);
        // Created under the name the SDK assigned. The assertion fails if that file already
        // exists.
        assertTrue(new File(dir, stored.getThumbFileName()).createNewFile());
        return stored;
    }

    /** Number of rows of the provider URI that match the selection. */
    public static int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /** Handles, as the cache service does, the next intent queued to it with that action. */
    public static void runQueued(String action) {
        Intent intent;
        do {
            // Intents of other actions are taken off the queue and skipped. The assertion fails
            // when the queue runs out first.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !action.equals(intent.getAction()));
        assertNotNull(action + " queued", intent);
        // onHandleWork runs on the test thread, so the work is done when this returns.
        Robolectric.buildService(AnaCacheService.class, intent).create().get().onHandleWork(intent);
    }

    /** Waits until the accelerator's executor has run what was queued before. */
    public static void drainAccelerator() throws Exception {
        // Returns once the empty task has run. Throws TimeoutException after 10 s.
        VocAccelerator.getInstance().getHandler().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** Waits for work the SDK does on a thread of its own. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for at most 10 s, then fails with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Copies the SDK server stand-in's data folder, keeping file times, so a test may edit it. */
    public static File copyServerData(File data) throws IOException {
        // Relative to the working directory of the test run.
        Path source = new File("stubs/sdkserver/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists a directory before its contents, so each folder exists before its
            // files are copied. `data` itself must hold no files, because replacing a non-empty
            // directory fails.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.toPath().resolve(source.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return data;
    }

    /** Stores what a successful registration with the stand-in at that port would have stored. */
    public static void seedRegistration(int serverPort) {
        Context context = RuntimeEnvironment.getApplication();
        // commit, not apply, so the values are written before the caller goes on.
        AnaUtils.getSDKSharedPreferences(context).edit()
                .putString("server_ip_address", "127.0.0.1:" + serverPort)
                .putString("voc_id", "voc-1").putString("registration_id", "voc-1")
                .putString("config_path", "config").putString("policy_path", "policies")
                .putString("manifest_path", "manifest").putString("sdk_version", AnaUtils.getBuildVersion())
                .commit();
    }

    /** The internal media folder, made, with 512 KB free of 1 MB. */
    public static String internalMedia() {
        String media = AnaDiskUtils.getInternalStoragePath(RuntimeEnvironment.getApplication());
        new File(media).mkdirs();
        // 1 << 20 = 1048576 blocks in all, of which 1 << 19 = 524288 are free and available, half
        // the total.
        ShadowStatFs.registerStats(media, 1 << 20, 1 << 19, 1 << 19);
        return media;
    }
}
