package com.soltefen.urbancrawlapp;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * In-app web viewer for the given URL.
 */
public class WebViewerActivity extends AppCompatActivity {

    public static Intent getInstance(Context context, String url) {
        throw new UnsupportedOperationException("[app]");
    }
}
