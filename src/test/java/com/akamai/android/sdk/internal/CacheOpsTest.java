/*
 * Tests cache purges, provider sign-in tokens and the download-for-later queue on a started
 * VocService without any server. Feed rows come from SdkTestSupport.loadManifest with items built
 * by feed. Queued AnaCacheService work is then run with SdkTestSupport.runQueued for the named
 * action, after which feeds counts the rows left.
 */
package com.akamai.android.sdk.internal;

import static com.akamai.android.sdk.internal.SdkTestSupport.count;
import static com.akamai.android.sdk.internal.SdkTestSupport.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;

import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.VocVideoQualityPreference;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Purging the cache, provider sign-in, and the download-for-later queue. */
@RunWith(RobolectricTestRunner.class)
public class CacheOpsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(app);
    private VocService service;

    @Before
    public void setUp() throws Exception {
        service = SdkTestSupport.start();
    }

    private int feeds() {
        return count(AnaProviderContract.CONTENT_URI_FEEDS, null);
    }

    @Test
    public void signInTokensAreKeptAndAConnectedProviderIsPurged() throws Exception {
        SdkTestSupport.loadManifest(feed("f1", "c1", ""), feed("f2", "c2", ""),
                feed("f3", "c3", "").replace("'p1'", "'p2'"));
        service.updateSocialConnections("youtube", "g-token", 60, false);
        assertEquals("g-token", AnaUtils.getGoogleToken(app));
        // A youtube connection stores the Google token and starts no service, so nothing is
        // purged.
        assertNull(shadowOf(app).getNextStartedService());

        service.updateSocialConnections("p1", "p1-token", 60, false);
        assertEquals("p1-token", VocAccelerator.getInstance().getSecurePreferenceString("p1_access_token", ""));
        // The expiry is stored in seconds as now plus the given 60, with one second allowed for
        // elapsed time.
        assertTrue(prefs.getLong("p1_token_expiry", 0) >= System.currentTimeMillis() / 1000 + 59);
        // Connecting p1 queues a PURGE_CACHE that removes p1's two items.
        SdkTestSupport.runQueued("com.akamai.anaina.PURGE_CACHE");
        assertEquals(1, feeds());
        assertEquals(1, count(AnaProviderContract.CONTENT_URI_FEEDS, "provider='p2'"));
    }

    @Test
    public void identifierAndGlobalPurgesRemoveWhatTheyName() throws Exception {
        SdkTestSupport.loadManifest(feed("f1", "c1", ""), feed("f2", "c2", ""), feed("f3", "c3", ""));
        // Removes f1 and f3 by id, leaving f2.
        purge("identifierPurge", "f1", "f3");
        assertEquals(1, count(AnaProviderContract.CONTENT_URI_FEEDS, "_id='f2'"));
        assertEquals(1, feeds());
        // A provider or identifier purge without ids removes nothing.
        purge("providerPurge");
        assertEquals(1, feeds());
        // A global purge needs no ids and removes every row.
        purge("globalPurge");
        assertEquals(0, feeds());
    }

    private void purge(String type, String... ids) {
        // purgeId is always put as an ArrayList, an empty one when no ids are given.
        Intent intent = new Intent(app, AnaCacheService.class).setAction("com.akamai.anaina.PURGE_CACHE")
                .putExtra("purgeType", type).putExtra("purgeId", new ArrayList<>(Arrays.asList(ids)));
        // The intent is enqueued and then run straight away by runQueued.
        AnaCacheService.enqueueWork(app, intent);
        SdkTestSupport.runQueued("com.akamai.anaina.PURGE_CACHE");
    }

    /**
     * Builds a download-for-later request under provider p1; the tests expect the stored item id
     * to be p1_ followed by the content id.
     */
    private static AnaDownloadPrefs later(String contentId, long availability) {
        AnaDownloadPrefs prefs = new AnaDownloadPrefs();
        prefs.setContentId(contentId);
        prefs.setProvider("p1");
        prefs.setIsDownloadForLater(true);
        prefs.setAvailabilityTS(availability);
        prefs.setVideoQualityPreference(VocVideoQualityPreference.HIGHRES);
        prefs.setMaxDurationToCache(30);
        prefs.setStoragePreference(StoragePreference.INTERNAL);
        return prefs;
    }

    @Test
    public void downloadForLaterItemsAreQueuedUntilTheyExpireOrTheQueueIsFull() throws Exception {
        long later = System.currentTimeMillis() + 3600000;
        assertTrue(service.downloadFeeds(new ArrayList<>(Arrays.asList(later("c1", later)))).isSuccess());
        AnaFeedItem queued = VocUtils.getFeedItemById(app, "p1_c1");
        // The item is only queued, marked as pending a download-for-later sync.
        assertTrue(queued.isSyncPendingForDFL());
        assertEquals(later, queued.getAvailabilityTS());
        // HIGHRES is stored as preferred quality 10.
        assertEquals(10, queued.getPreferredQuality());
        assertEquals(30, queued.getMaxDurationToCache());
        assertEquals(StoragePreference.INTERNAL, queued.getStoragePreference());

        // With the queue limited to one item and that slot taken, a second request is refused and
        // nothing is stored for it.
        prefs.edit().putInt("max_dfl_q_size", 1).commit();
        VocServiceResult full = service.downloadFeeds(new ArrayList<>(Arrays.asList(later("c2", later))));
        assertEquals("Download for Later items exceeding Q size. Abort Download.", full.getErrorMessage());
        assertNull(VocUtils.getFeedItemById(app, "p1_c2"));

        // An item queued longer than max_persist_duration_dfl hours is dropped first.
        prefs.edit().putInt("max_persist_duration_dfl", 1).commit();
        ContentValues values = new ContentValues();
        // creationtimestamp is set two hours back, beyond the one-hour limit, so p1_c1 is dropped
        // and frees the slot for c2.
        values.put("creationtimestamp", System.currentTimeMillis() - 7200000);
        app.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, values, "_id='p1_c1'", null);
        assertTrue(service.downloadFeeds(new ArrayList<>(Arrays.asList(later("c2", later)))).isSuccess());
        assertNull(VocUtils.getFeedItemById(app, "p1_c1"));
        assertTrue(VocUtils.getFeedItemById(app, "p1_c2").isSyncPendingForDFL());
    }
}
