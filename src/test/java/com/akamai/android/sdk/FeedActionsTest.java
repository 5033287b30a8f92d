/*
 * Drives VocService's per-feed actions against feeds loaded through SdkTestSupport in a
 * Robolectric app: ratings, read counts, saving, deleting, file removal, switching streams and
 * adding a feed again. Each test gets a fresh service from start() and reads feed state back
 * through item(). Deletes finish on a background worker, so those tests poll with await for the
 * worker's last write before ending, keeping it out of the next test.
 */
package com.akamai.android.sdk;

import static com.akamai.android.sdk.internal.SdkTestSupport.await;
import static com.akamai.android.sdk.internal.SdkTestSupport.count;
import static com.akamai.android.sdk.internal.SdkTestSupport.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VocService service;

    @Before
    public void start() throws Exception {
        // Runs before every test, so each one starts from its own service.
        service = SdkTestSupport.start();
    }

    private AnaFeedItem item(String id) {
        // Returns null once the feed's row is gone, which the delete tests wait for.
        return VocUtils.getFeedItemById(context, id);
    }

    @Test
    public void ratingReadAndSaveActionsUpdateTheFeed() throws Exception {
        SdkTestSupport.loadManifest(feed("f1", "c1", ""));
        assertTrue(service.likeFeed("f1").isSuccess());
        // A like sets the preference to 1 and a dislike to -1.
        assertEquals(1, item("f1").getPreference());
        assertTrue(service.disLikeFeed("f1").isSuccess());
        assertEquals(-1, item("f1").getPreference());
        // the rating row is replaced, not added to
        assertEquals(1, count(AnaProviderContract.RATING_STATS_URI, "_id=? AND userrating=-1", "f1"));
        // Clearing returns the preference to 0.
        assertTrue(service.clearPreference("f1").isSuccess());
        assertEquals(0, item("f1").getPreference());
        service.markFeedRead("f1");
        service.markFeedRead("f1");
        // Each markFeedRead adds one view, so two calls give 2.
        assertEquals(2, item("f1").getViewCount());
        service.saveFeed("f1");
        assertEquals(1, item("f1").getSavedStatus());
        service.unSaveFeed("f1");
        assertEquals(0, item("f1").getSavedStatus());
        // An unknown id gives a failed result with a message rather than an exception.
        VocServiceResult unknown = service.likeFeed("nope");
        assertFalse(unknown.isSuccess());
        assertEquals("Invalid Id", unknown.getErrorMessage());
    }

    @Test
    public void deleteFeedRemovesRowAndUnusedTagsAndKeepsRating() throws Exception {
        SdkTestSupport.loadManifest(
                // solo is listed last, so removing it is the worker's last write and the wait for
                // it leaves nothing of the delete to run into the next test
                feed("f1", "c1", "'tags':[{'id':'shared','score':3},{'id':'solo','score':5}]"),
                feed("f2", "c2", "'tags':[{'id':'shared','score':3}]"));
        // Liked first so the rating row kept after the delete can be checked.
        service.likeFeed("f1");
        assertTrue(service.deleteFeed("f1").isSuccess());
        await(() -> item("f1") == null);
        await(() -> count(AnaProviderContract.FEED_TAGS_URI, "_id=?", "solo") == 0);
        // shared is still used by f2, so exactly one row of it stays while solo, used only by f1,
        // is gone.
        assertEquals(1, count(AnaProviderContract.FEED_TAGS_URI, "_id=?", "shared"));
        assertEquals(1, count(AnaProviderContract.DELETED_FEEDS_URI, "_id=?", "f1"));
        // The delete keeps the like (userrating=1) and marks the row with evictioninfo=2.
        assertEquals(1, count(AnaProviderContract.RATING_STATS_URI, "_id=? AND userrating=1 AND evictioninfo=2", "f1"));
    }

    @Test
    public void aTagNoStoredFeedUsesIsStoredAgainForANewFeedThatUsesIt() throws Exception {
        SdkTestSupport.loadManifest(feed("f1", "c1", "'tags':[{'id':'harbour','score':3}]"));
        // Reloading f1 without tags leaves harbour used by no stored feed.
        SdkTestSupport.loadManifest(feed("f1", "c1", ""));
        SdkTestSupport.loadManifest(feed("f1", "c1", ""), feed("f2", "c2", "'tags':[{'id':'harbour','score':3}]"));
        assertEquals("harbour", item("f2").getTag());
        // After f2 brings harbour back it is stored exactly once, neither missing nor duplicated.
        assertEquals(1, count(AnaProviderContract.FEED_TAGS_URI, "_id=?", "harbour"));
    }

    @Test
    public void deletingAnHlsFeedLeavesTheOtherFeedsInItsMediaFolder() throws Exception {
        File media = new File(context.getFilesDir(), "videos");
        media.mkdirs();
        SdkTestSupport.loadManifest(
                feed("f1", "c1", "'streams':[{'type':'m3u8','url':'http://127.0.0.1:9/f1.m3u8','size':100}]"),
                feed("f2", "c2", "'streams':[{'type':'m3u8','url':'http://127.0.0.1:9/f2.m3u8','size':100}]"));
        ContentValues downloaded = new ContentValues();
        // Both feeds get the same folder as their sourcePath.
        downloaded.put("sourcePath", media.getPath() + "/");
        for (String id : new String[] {"f1", "f2"}) {
            context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, downloaded, "_id=?", new String[] {id});
            // createNewFile returns true only for a new file, so each feed ends up with its own
            // file in the shared folder.
            assertTrue(new File(media, item(id).getVideoFileName()).createNewFile());
        }
        assertTrue(service.deleteFeed("f1").isSuccess());
        await(() -> item("f1") == null);
        // The worker goes on after the row is gone and records the rating last; a write it made
        // after this test had ended would land in the next test's provider.
        await(() -> count(AnaProviderContract.RATING_STATS_URI, "_id=?", "f1") == 1);
        assertFalse(new File(media, "file_f1.m3u8").exists());
        // f2's file survives: the delete removes only the deleted feed's file, not the folder's
        // contents.
        assertTrue(new File(media, "file_f2.m3u8").exists());
    }

    @Test
    public void deleteFilesRemovesFilesAndKeepsMetadataAsAsked() throws Exception {
        AnaFeedItem kept = SdkTestSupport.addDownloaded(service, "c1", "");
        AnaFeedItem dropped = SdkTestSupport.addDownloaded(service, "c2", "");
        // Thumbnail paths are captured before deleteFiles, since the kept feed's sourcePath is
        // emptied afterwards.
        File keptThumb = new File(kept.getSourcePath(), kept.getThumbFileName());
        File droppedThumb = new File(dropped.getSourcePath(), dropped.getThumbFileName());
        // true keeps the thumbnail and metadata; false removes the thumbnail as well.
        service.deleteFiles(kept.getId(), true);
        service.deleteFiles(dropped.getId(), false);
        // File removal runs in the background, so the test waits until both feeds report no ready
        // resource.
        await(() -> !item(kept.getId()).isResourceReady() && !item(dropped.getId()).isResourceReady());
        assertFalse(new File(kept.getSourcePath(), "video.mp4").exists());
        assertFalse(new File(dropped.getSourcePath(), "video.mp4").exists());
        assertTrue(keptThumb.exists());
        assertFalse(droppedThumb.exists());
        assertEquals("", item(kept.getId()).getSourcePath());
    }

    @Test
    public void switchToNextFeedSourceTakesTheNextStream() throws Exception {
        SdkTestSupport.loadManifest(feed("f1", "c1",
                "'streams':[{'type':'mp4','url':'http://127.0.0.1:9/a.mp4','size':100,'quality':5},"
                        + "{'type':'mp4','url':'http://127.0.0.1:9/b.mp4','size':50,'quality':3}]"));
        // The feed starts on the first listed stream, a.mp4.
        assertEquals("http://127.0.0.1:9/a.mp4", item("f1").getUrl());
        assertTrue(service.switchToNextFeedSource("f1").isSuccess());
        assertEquals("http://127.0.0.1:9/b.mp4", item("f1").getUrl());
        // getSource reads 2 after the switch to the second stream.
        assertEquals(2, item("f1").getSource());
        // With only two streams a second switch fails.
        assertEquals("Next Feed stream not available", service.switchToNextFeedSource("f1").getErrorMessage());
        assertEquals("Invalid feedId", service.switchToNextFeedSource("nope").getErrorMessage());
        // An unknown id gives its own message, and no row is created for it.
        assertNull(item("nope"));
    }

    @Test
    public void addingAStoredFeedAgainFailsAndKeepsIt() throws Exception {
        AnaFeedItem stored = SdkTestSupport.addDownloaded(service, "c1", "");
        service.likeFeed(stored.getId());
        VocServiceResult again = service.addDownloadedItem(stored);
        assertFalse(again.isSuccess());
        // Adding a feed that is already stored fails with error code 1.
        assertEquals(1, again.getErrorCode());
        // The stored feed is left as it was, with its like still in place.
        assertEquals(1, item(stored.getId()).getPreference());
    }
}
