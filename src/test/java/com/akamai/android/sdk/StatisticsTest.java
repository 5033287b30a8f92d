/*
 * Checks the statistics VocService and DownloadStatsUpdater record. Consumption and ad stats are
 * written per feed and checked by counting matching rows, a cancelled download is checked against
 * the user download counters, and events are checked in the user events and event log tables. Each
 * test starts a fresh service and loads a feed when it needs one.
 */
package com.akamai.android.sdk;

import static com.akamai.android.sdk.internal.SdkTestSupport.count;
import static com.akamai.android.sdk.internal.SdkTestSupport.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.DownloadStatsUpdater;
import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.util.VocUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private VocService service;

    @Before
    public void start() throws Exception {
        service = SdkTestSupport.start();
    }

    @Test
    public void consumptionAndAdStatsAreRecordedForTheFeed() throws Exception {
        SdkTestSupport.loadManifest(feed("f1", "c1", ""));
        // Milliseconds; the consumption row stores it in seconds, 1700000000.
        long watchedAt = 1700000000000L;
        // 90500 ms is stored as durationend 90 (whole seconds), while the feed's viewbookmark
        // keeps 90500.
        assertTrue(service.updateFeedConsumptionStats("f1", watchedAt, 90500).isSuccess());
        assertEquals(1, count(AnaProviderContract.CONSUMPTION_STATS_URI,
                "itemid=? AND whenwatched=? AND durationend=90", "f1", "1700000000"));
        assertEquals(1, count(AnaProviderContract.CONTENT_URI_FEEDS, "_id=? AND viewbookmark=90500", "f1"));
        SdkTestSupport.drainAccelerator();
        // Read after draining the accelerator, and expected to equal watchedAt in milliseconds.
        assertEquals(watchedAt, VocUtils.getFeedItemById(RuntimeEnvironment.getApplication(), "f1").getAccessTs());

        // Durations of 2999 and 5000 ms are stored as 2 and 5 whole seconds.
        assertTrue(service.updateFeedAdConsumptionStats("f1", "http://127.0.0.1:9/ad", 2999, watchedAt, 5000, "no")
                .isSuccess());
        assertEquals(1, count(AnaProviderContract.ADS_CONSUMPTION_STATS_URI,
                "itemid=? AND duration=2 AND durationend=5 AND urlclicked=?", "f1", "no"));
        // Both calls report an unknown feed with the same message.
        assertEquals("Id not found", service.updateFeedConsumptionStats("nope", watchedAt, 1).getErrorMessage());
        assertEquals("Id not found",
                service.updateFeedAdConsumptionStats("nope", "", 1, watchedAt, 1, "").getErrorMessage());
    }

    @Test
    public void cancelingADownloadThatWasNeitherPausedNorFailedCountsOnlyTheCancel() throws Exception {
        SdkTestSupport.loadManifest(feed("f1", "c1", ""));
        // as a started download stands: initiated, no failure recorded
        ContentValues started = new ContentValues();
        // An initiation time together with failure code -1 matches a download that has started and
        // has not failed.
        started.put("downloadInitiatedTimestamp", 1700000000000L);
        started.put("downloadFailureErrorCode", -1);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS + "/f1"), started, null, null);
        DownloadStatsUpdater stats = DownloadStatsUpdater.getInstance(RuntimeEnvironment.getApplication());
        stats.onDownloadCanceled("f1");
        // Only the cancel counter moves: pause and fail stay at 0 and cancel reaches 1.
        assertEquals(0, stats.getUserDownloadStats().getInt("pause"));
        assertEquals(0, stats.getUserDownloadStats().getInt("fail"));
        assertEquals(1, stats.getUserDownloadStats().getInt("cancel"));
    }

    @Test
    public void eventsAreStoredWhenStoppedOrLogged() throws Exception {
        service.startEvent("play");
        service.stopEvent("play");
        // Stopping an event that was never started adds no row, so only "play" is counted.
        service.stopEvent("never-started");
        service.logEvent("open");
        SdkTestSupport.drainAccelerator();
        assertEquals(1, count(AnaProviderContract.USER_EVENTS_URI, null));
        assertEquals(1, count(AnaProviderContract.USER_EVENTS_URI, "name=? AND stoptime>=starttime", "play"));
        // logEvent writes to the event log table rather than to user events.
        assertEquals(1, count(AnaProviderContract.EVENT_LOG_URI, "name=?", "open"));
    }
}
