/*
 * Tests how the SDK reacts to removable storage: cards mounting and going away, cache moves with
 * progress broadcasts, a resumed interrupted move, and a card gone at start or boot. Volumes are
 * made with ShadowEnvironment and reported through the Volumes shadow, and mount or unmount
 * intents are passed straight to AnaBroadcastReceiver. setUp clears three singletons and installs
 * a fresh content provider. It also creates the internal media folder and registers a recorder
 * that adds "added" or "removed <flag>" to told for each observer call. Tests write feed rows and
 * files directly, then read results back one column at a time.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaContentProvider;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemovableStorageTest.Volumes.class)
public class RemovableStorageTest {

    /** As on a device: one app files folder per volume added with ShadowEnvironment.addExternalDir, null while it is not mounted. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Volumes extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Each entry is the app files folder on one added volume. An unmounted volume keeps
            // its slot as null, so the array length still equals the number of volumes, and a
            // mounted folder is created so callers can write to it.
            File[] dirs = Environment.buildExternalStorageAppFilesDirs(RuntimeEnvironment.getApplication().getPackageName());
            for (int i = 0; i < dirs.length; i++)
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) dirs[i] = null;
                else dirs[i].mkdirs();
            return dirs;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so polls on the test thread can read the list while notifications are
     * appended.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private String internal;

    @Before
    public void setUp() {
        // Clears each singleton's static instance so it is built again against this test's
        // application.
        for (Class<?> c : new Class<?>[] {VocService.class, AnaCacheManager.class, AnaRemovableStorageHandler.class})
            ReflectionHelpers.setStaticField(c, "instance", null);
        ReflectionHelpers.setStaticField(ShadowEnvironment.class, "tmpExternalFilesDirBase", null); // volumes of this test only
        // The primary volume is "emulated", so every volume added in a test counts as secondary.
        ShadowEnvironment.setExternalStorageDirectory(volume("emulated").toPath());
        AnaProviderContract.initialize(app);
        Robolectric.setupContentProvider(AnaContentProvider.class, AnaProviderContract.CONTENT_URI_FEEDS.getAuthority()); // not one made on an earlier test's app by its leftover work
        // The media path with nothing configured. The folder is created because tests write files
        // into it directly.
        internal = VocUtils.getMediaPath(app, null);
        new File(internal).mkdirs();
        AnaUtils.getSDKSharedPreferences(app).edit().putString("registration_id", "reg-1").apply();
        // Registered before every test, so told holds each notification in order.
        AnaRemovableStorageHandler.getInstance().register(recorder(told));
    }

    @Test
    public void mountedCardWithContentTakesOverItsItems() throws Exception {
        File card = volume("card");
        String onCard = filesDir(card);
        // The row still names internal storage, while the playlist and a 10-byte segment, matching
        // the row size, sit on the card.
        feed("a", internal, 10);
        file(onCard + "a.m3u8", 1);
        file(onCard + "a.m3u8_0_9", 10);
        broadcast(Intent.ACTION_MEDIA_MOUNTED, card);
        SdkTestSupport.await(() -> onCard.equals(column("a", "sourcePath")));
        assertEquals("3", column("a", "downloadState"));
        // A single mount notifies the observers exactly once.
        assertEquals(Arrays.asList("added"), told);
    }

    @Test
    public void mountedCardDropsCopiesItCannotUse() throws Exception {
        File card = volume("card");
        String onCard = filesDir(card);
        // "both" has a playlist on internal storage and on the card. "short" has only a 5-byte
        // segment on the card against a row size of 10. After the mount the card folder ends empty
        // and both rows keep internal storage.
        feed("both", internal, 10);
        file(internal + "both.m3u8", 1);
        file(onCard + "both.m3u8", 1);
        feed("short", internal, 10);
        file(onCard + "short.m3u8", 1);
        file(onCard + "short.m3u8_0_4", 5);
        broadcast(Intent.ACTION_MEDIA_MOUNTED, card);
        SdkTestSupport.await(() -> new File(onCard).list().length == 0);
        assertEquals(internal, column("both", "sourcePath"));
        assertEquals(internal, column("short", "sourcePath"));
    }

    @Test
    public void cacheMovesToTheCardWithProgressToTheEnd() throws Exception {
        volume("card");
        // The card's media folder as the SDK computes it, used as the move target.
        String onCard = AnaDiskUtils.getRemovableStoragePath(app, true);
        SdkTestSupport.start();
        feed("a", internal, 10);
        feed("b", internal, 10);
        // Four 10-byte files, two per feed.
        for (String name : new String[] {"a.m3u8", "a.m3u8_0_9", "b.m3u8", "b.m3u8_0_9"}) file(internal + name, 10);
        Intent move = new Intent(app, AnaCacheService.class).setAction("com.akamai.anaina.ACTION_MOVE_CACHE")
                .putExtra("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION", internal)
                .putExtra("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION", onCard);
        AnaCacheService.enqueueWork(app, move);
        // The helper stops once -2 arrives. The expected sequence here is 0, 50, 100, then -2.
        assertEquals(Arrays.asList(0, 50, 100, -2), runServiceAndCollectProgress());
        assertEquals(4, new File(onCard).list().length);
        // After a full move the source folder itself is gone.
        assertFalse(new File(internal).exists());
        assertEquals(onCard, column("a", "sourcePath"));
        assertEquals(onCard, column("b", "sourcePath"));
    }

    @Test
    public void aMoveToAFolderThatCannotBeMadeFailsAndKeepsTheCache() throws Exception {
        String nowhere = new File(app.getFilesDir(), "missing/media").getPath() + "/";
        SdkTestSupport.start();
        feed("a", internal, 10);
        file(internal + "a.m3u8", 10);
        Intent move = new Intent(app, AnaCacheService.class).setAction("com.akamai.anaina.ACTION_MOVE_CACHE")
                .putExtra("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION", internal)
                .putExtra("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION", nowhere);
        AnaCacheService.enqueueWork(app, move);
        // A failed move reports -1 before the closing -2, and the source file and row stay where
        // they were.
        assertEquals(Arrays.asList(-1, -2), runServiceAndCollectProgress());
        assertTrue(new File(internal + "a.m3u8").exists());
        assertEquals(internal, column("a", "sourcePath"));
    }

    @Test
    public void interruptedMoveResumesAtTheNextServiceStart() throws Exception {
        volume("card");
        String onCard = AnaDiskUtils.getRemovableStoragePath(app, true);
        SdkTestSupport.start();
        feed("a", internal, 10);
        for (String name : new String[] {"a.m3u8", "a.m3u8_0_9", "b.m3u8", "b.m3u8_0_9"}) file(internal + name, 10);
        // The card already holds a's two files, as if the earlier move stopped halfway.
        for (String name : new String[] {"a.m3u8", "a.m3u8_0_9"}) file(onCard + name, 10);
        VocUtils.persistPendingMoveState(app, true, internal, onCard);
        // The power-connected broadcast is what starts the service that finds the pending move.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The progress starts at 50, not 0, because part of the move was already done.
        assertEquals(Arrays.asList(50, 100, -2), runServiceAndCollectProgress());
        assertFalse(VocUtils.isPendingMoveState(app));
        assertEquals(4, new File(onCard).list().length);
        assertEquals(onCard, column("a", "sourcePath"));
    }

    @Test
    public void removingTheMediaCardResetsTheMediaPathButAnotherVolumeLeavesIt() throws Exception {
        File card = volume("card");
        File usb = volume("usb");
        String onCard = filesDir(card);
        // Makes the card folder the configured media path.
        new VocConfigBuilder(app).mediaPath(onCard);
        feed("a", onCard, 10);
        // Removing a volume that is not the media path leaves the path alone and reports false.
        unmount(usb);
        assertEquals(onCard, VocUtils.getMediaPath(app, null));
        assertEquals(Arrays.asList("removed false"), told);
        unmount(card);
        // Removing the card that holds the media path sends the path back to internal storage. The
        // observer is told true, and the row loses its source path and gets state 4.
        assertEquals(internal, VocUtils.getMediaPath(app, null));
        assertEquals(Arrays.asList("removed false", "removed true"), told);
        assertEquals("", column("a", "sourcePath"));
        assertEquals("4", column("a", "downloadState"));
    }

    @Test
    public void unregisteredObserverIsToldNothing() throws Exception {
        List<String> heard = new ArrayList<>();
        AnaRemovableStorgeActionObserver gone = recorder(heard);
        AnaRemovableStorageHandler.getInstance().register(gone);
        AnaRemovableStorageHandler.getInstance().unregister(gone);
        File card = volume("card");
        broadcast(Intent.ACTION_MEDIA_MOUNTED, card);
        unmount(card);
        // The card is not the media path here, so its removal reports false.
        assertEquals(Arrays.asList("added", "removed false"), told);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void anObserverThatUnregistersWhenToldLeavesTheOthersTold() throws Exception {
        List<String> heard = new ArrayList<>();
        AnaRemovableStorageHandler.getInstance().register(new AnaRemovableStorgeActionObserver() {
            // Unregisters itself during the added notification.
            public void removableStorageAdded() { AnaRemovableStorageHandler.getInstance().unregister(this); }
            public void removableStorageRemoved(boolean enabledStorage) { }
        });
        AnaRemovableStorageHandler.getInstance().register(recorder(heard));
        broadcast(Intent.ACTION_MEDIA_MOUNTED, volume("card"));
        assertEquals(Arrays.asList("added"), told);
        // The recorder registered after it is still told.
        assertEquals(Arrays.asList("added"), heard);
    }

    @Test
    public void startWithTheStoredCardGoneHandlesItsRemoval() throws Exception {
        File card = volume("card");
        String onCard = AnaDiskUtils.getRemovableStoragePath(app, true);
        new VocConfigBuilder(app).mediaPath(onCard);
        feed("a", onCard, 10);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        SdkTestSupport.start();
        // Handled off the test thread, so the test polls until the notification arrives.
        SdkTestSupport.await(() -> told.contains("removed true"));
        assertEquals("", column("a", "sourcePath"));
        assertEquals(internal, VocUtils.getMediaPath(app, null));
        assertEquals(Arrays.asList("removed true"), told);
    }

    @Test
    public void bootWithTheStoredCardGoneHandlesItsRemoval() throws Exception {
        File card = volume("card");
        String onCard = AnaDiskUtils.getRemovableStoragePath(app, true);
        feed("a", onCard, 10);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is handled once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", column("a", "sourcePath"));
        assertEquals("", AnaUtils.getSDKSharedPreferences(app).getString("sdcardAvailable", null));
    }

    // ---- helpers ----

    private static AnaRemovableStorgeActionObserver recorder(final List<String> into) {
        return new AnaRemovableStorgeActionObserver() {
            public void removableStorageAdded() { into.add("added"); }
            public void removableStorageRemoved(boolean enabledStorage) { into.add("removed " + enabledStorage); }
        };
    }

    private static File volume(String name) {
        // addExternalDir creates the volume root, which is then marked mounted so the Volumes
        // shadow reports its folder.
        File root = ShadowEnvironment.addExternalDir(name);
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        return root;
    }

    private String filesDir(File root) {
        // Same layout as the folder the Volumes shadow returns for the volume. The trailing slash
        // lets callers append file names directly.
        File dir = new File(root, "Android/data/" + app.getPackageName() + "/files");
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    private void unmount(File root) {
        // The state is changed before the broadcast, so the receiver already sees the volume as
        // gone.
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_REMOVED);
        broadcast(Intent.ACTION_MEDIA_UNMOUNTED, root);
    }

    /** Robolectric drops the file scheme of the manifest filter, so the volume broadcast is handed to the receiver. */
    private void broadcast(String action, File root) {
        new AnaBroadcastReceiver().onReceive(app, new Intent(action, Uri.fromFile(root)));
    }

    private static void file(String path, int size) throws IOException {
        // Writes size zero bytes, so only the file length matters to the code under test.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[size]);
        }
    }

    private void feed(String id, String sourcePath, long size) {
        // Only these five columns are set. A row is found by its id, and its files are named from
        // videofile.
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("videofile", id + ".m3u8");
        v.put("thumbfile", "");
        v.put("sourcePath", sourcePath);
        v.put("size", size);
        app.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDS, v);
    }

    private String column(String id, String name) {
        try (Cursor c = app.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                new String[] {name}, "_id=?", new String[] {id}, null)) {
            // Returns null when no row matches. Values are read as strings, which is why states
            // are compared as "3" and "4".
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Runs the service intent the code started and returns the move progress it broadcast. */
    private List<Integer> runServiceAndCollectProgress() throws Exception {
        Intent work = shadowOf(app).getNextStartedService();
        // Runs the started move intent. The move may continue off the test thread, so the
        // broadcasts are polled afterwards.
        Robolectric.buildService(AnaCacheService.class, work).create().startCommand(0, 1);
        List<Integer> progress = new ArrayList<>();
        SdkTestSupport.await(() -> {
            progress.clear();
            // Iterates over a copy of the recorded broadcasts and rebuilds the progress list on
            // each poll, until the closing -2 is present.
            for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
                if (i.hasExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE"))
                    progress.add(i.getIntExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE", 0));
            return progress.contains(-2);
        });
        return progress;
    }

}
