/*
 * Checks what SdkTestSupport.start leaves behind. The first test queries every provider table and
 * expects an empty cursor from each, a consumption timestamp in the SDK preferences, and no active
 * registration without a licence key. The second writes an sdk.properties file into the app's data
 * folder before starting and waits for its debug switch to raise the log level.
 */
package com.akamai.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void startServesEveryTableAndRegistersNothingWithoutLicenceKey() throws Exception {
        VocService service = SdkTestSupport.start();
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // A null cursor would mean the URI is not served; each assertion message names the URI
        // that failed.
        for (Uri uri : new Uri[]{AnaProviderContract.CONTENT_URI_FEEDS, AnaProviderContract.CONTENT_URI_SOURCES,
                AnaProviderContract.CONTENT_URI_FEEDCATEGORY, AnaProviderContract.FEED_TOPICS_URI,
                AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, AnaProviderContract.CONSUMPTION_STATS_URI,
                AnaProviderContract.ADS_CONSUMPTION_STATS_URI, AnaProviderContract.DOWNLOAD_STATS_URI,
                AnaProviderContract.RATING_STATS_URI, AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,
                AnaProviderContract.ACTIVITY_SESSION_STATS_URI, AnaProviderContract.USER_EVENTS_URI,
                AnaProviderContract.EVENT_LOG_URI}) {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            assertNotNull(uri.toString(), cursor);
            assertEquals(uri.toString(), 0, cursor.getCount());
            cursor.close();
        }
        // start writes this timestamp, so any positive value shows it ran.
        assertTrue(AnaUtils.getSDKSharedPreferences(context).getLong("feed_consumption_ts", 0) > 0);
        assertFalse(service.getRegistrationStatus().isActive());
    }

    @Test
    public void startRunsTheDebugSwitchesOfTheAppDataFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written before start, since the switch is read during start.
        try (FileWriter w = new FileWriter(new File(context.getApplicationInfo().dataDir, "sdk.properties"))) {
            w.write("setLogLevelDebug=true\n");
        }
        try {
            SdkTestSupport.start();
            // The level changes in the background, so the test waits for it.
            SdkTestSupport.await(() -> Logger.getCurrentLogLevel() == Logger.LEVEL.DEBUG);
        } finally {
            // Reset in finally so later tests don't log at debug level even when the wait fails.
            Logger.setLevel(Logger.LEVEL.ERROR);
        }
    }
}
