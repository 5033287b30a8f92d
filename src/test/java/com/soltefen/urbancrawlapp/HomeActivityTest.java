package com.soltefen.urbancrawlapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import backend.UrbanCrawlBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private UrbanCrawlBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void listsTheBackendsCities() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.cities_list);
        TestBackend.idleUntil(() -> list.getAdapter() != null);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Paris, France", list.getAdapter().getItem(0));
        assertEquals("Kyoto, Japan", list.getAdapter().getItem(2));
        assertEquals(View.GONE, home.findViewById(R.id.cities_error).getVisibility());
    }

    @Test
    public void showsTheErrorWhenTheBackendIsDown() throws Exception {
        backend.stop();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View error = home.findViewById(R.id.cities_error);
        TestBackend.idleUntil(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void aboutItemOpensAbout() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_about);

        assertEquals(AboutActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
