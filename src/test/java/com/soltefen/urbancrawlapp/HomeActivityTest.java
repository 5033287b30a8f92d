/*
 * Robolectric tests that drive HomeActivity against a local HTTP server that is started fresh
 * before each test and stopped after it. Each activity is built through its whole lifecycle with
 * setup(). Network results arrive on real threads, so each test polls with TestSupport.idleUntil,
 * which sleeps 25 ms and drains the main looper up to 400 times (about 10 s) until a condition
 * holds. The tests then check the city list, the error view, the stored preferences and the
 * activity that gets started.
 */
package com.soltefen.urbancrawlapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.UrbanCrawlBackend;

import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.util.AnaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private UrbanCrawlBackend backend;

    @Before
    public void startBackend() throws Exception {
        // The server listens on TestSupport.PORT, which TestSupport wrote into the
        // urbancrawl.base_url system property, so the activity's requests reach this server and
        // get answers from stubs/backend/data.json.
        backend = TestSupport.start();
    }

    @After
    public void stopBackend() {
        // Releases the port so that the next test's server can bind the same PORT again.
        backend.stop();
    }

    @Test
    public void listsTheBackendsCities() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.cities_list);
        // The adapter is only set once the background request has returned. idleUntil gives up
        // without an error after its 400 rounds, so a timeout surfaces as a NullPointerException
        // on getAdapter() below.
        TestSupport.idleUntil(() -> list.getAdapter() != null);

        // These counts and texts depend on the cities in stubs/backend/data.json and on their
        // order there, so editing that file changes these expectations.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Paris, France", list.getAdapter().getItem(0));
        assertEquals("Kyoto, Japan", list.getAdapter().getItem(2));
        assertEquals(View.GONE, home.findViewById(R.id.cities_error).getVisibility());
    }

    @Test
    public void showsTheErrorWhenTheBackendIsDown() throws Exception {
        // Stopping the server before the activity exists makes its first request fail, so the
        // error path is taken.
        backend.stop();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View error = home.findViewById(R.id.cities_error);
        TestSupport.idleUntil(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void planItemStoresTheLocationAsSegment() throws Exception {
        SdkTestSupport.start();
        Application app = RuntimeEnvironment.getApplication();
        AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(app, "reg-1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Robolectric's shadow dispatches the menu item as if it were chosen, and the dialog it
        // opens is then fetched as the latest dialog shown.
        shadowOf(home).clickMenuItem(R.id.action_plan_travel);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Rome");
        // shadowOf(dialog).getView() is cast straight to EditText, so this only works while the
        // dialog's custom view is the text field itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(app);
        // The preference is written off the main thread, so the test waits for the key before
        // reading it.
        TestSupport.idleUntil(() -> prefs.contains("segments_not_send"));

        // The stored value must be exactly the text typed into the dialog.
        assertEquals("Rome", prefs.getString("segments_not_send", null));
    }

    @Test
    public void aboutItemOpensAbout() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_about);

        // Robolectric records the started intent instead of launching the activity.
        // getNextStartedActivity gives null if nothing was started, which would fail here with a
        // NullPointerException.
        assertEquals(AboutActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
