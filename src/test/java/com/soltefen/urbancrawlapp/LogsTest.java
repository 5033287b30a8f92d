/*
 * Checks that Logs.logException writes the given exception to android.util.Log under the tag
 * "Crashlytics", where Robolectric's ShadowLog captures it.
 */
package com.soltefen.urbancrawlapp;

import static org.junit.Assert.assertSame;

import com.soltefen.urbancrawlapp.helpers.Logs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Test
    public void exceptionReachesCrashlytics() {
        Exception e = new IllegalStateException("boom");
        Logs.logException(e);

        // assertSame needs the very same instance, and get(0) assumes this is the first entry
        // logged under that tag.
        assertSame(e, ShadowLog.getLogsForTag("Crashlytics").get(0).throwable);
    }
}
