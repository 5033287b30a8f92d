package com.soltefen.urbancrawlapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Host that starts the app under Robolectric from its launcher activity, against the backend at
 * urbancrawl.base_url (default the stand-in on 127.0.0.1:8080), and prints what the home screen
 * shows. Not part of the suite; the README runs it with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        // A base URL passed on the command line wins. The default is only set when none is given.
        if (System.getProperty("urbancrawl.base_url") == null)
            System.setProperty("urbancrawl.base_url", "http://127.0.0.1:8080/");
        Context app = RuntimeEnvironment.getApplication();
        // Starts whichever activity the manifest names as launcher, not a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        ListView list = home.findViewById(R.id.cities_list);
        TextView error = home.findViewById(R.id.cities_error);
        // Waits for whichever comes first, the list or the error. After about 10 s it returns
        // without failing and prints the current state.
        TestSupport.idleUntil(() -> list.getAdapter() != null || error.getVisibility() == View.VISIBLE);

        System.out.println(home.getTitle() + " (" + home.getLocalClassName() + ", backend "
                + System.getProperty("urbancrawl.base_url") + "):");
        ListAdapter cities = list.getAdapter();
        if (error.getVisibility() == View.VISIBLE) System.out.println("  " + error.getText());
        // cities stays null when the error is shown or the wait ran out.
        for (int i = 0; cities != null && i < cities.getCount(); i++)
            System.out.println("  " + cities.getItem(i));
    }
}
