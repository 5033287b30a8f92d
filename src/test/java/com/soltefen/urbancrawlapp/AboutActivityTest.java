/*
 * Robolectric tests for AboutActivity: its links open WebViewerActivity with the URL from string
 * resources, it shows the package version name, and opening it logs one analytics event. Each test
 * first starts the SDK through SdkTestSupport.
 */
package com.soltefen.urbancrawlapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSdk() throws Exception {
        SdkTestSupport.start();
    }

    /**
     * Clicks the view, takes the intent the activity started, builds WebViewerActivity from that
     * intent and returns the URL its WebView last loaded.
     */
    private String openedUrl(AboutActivity about, int link) {
        about.findViewById(link).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        // Fails unless the click started WebViewerActivity.
        assertEquals(WebViewerActivity.class.getName(), intent.getComponent().getClassName());
        WebViewerActivity viewer = Robolectric.buildActivity(WebViewerActivity.class, intent).setup().get();
        return shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void linksOpenTheirUrlsInTheWebViewer() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals(app.getString(R.string.dac_url), openedUrl(about, R.id.about_seller_val));
        assertEquals(app.getString(R.string.privacy_policy_url), openedUrl(about, R.id.about_privacy));
    }

    @Test
    public void showsTheManifestVersion() {
        // Sets the version name in the shadow package manager before the activity is built, so
        // onCreate reads "2.5".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("2.5", ((TextView) about.findViewById(R.id.about_version_val)).getText().toString());
    }

    @Test
    public void openingLogsItsAnalyticsEvent() throws Exception {
        Robolectric.buildActivity(AboutActivity.class).setup();
        // Lets the SDK finish its pending work so the event row is written before it is counted.
        SdkTestSupport.drainAccelerator();

        // Exactly one event-log row named "About Activity Opened" must exist, so opening the
        // screen once logs the event once.
        assertEquals(1, SdkTestSupport.count(AnaProviderContract.EVENT_LOG_URI, "name=?", "About Activity Opened"));
    }
}
