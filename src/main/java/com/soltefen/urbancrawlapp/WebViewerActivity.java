/*
 * Loads one URL in an in-app WebView. Callers build the launch intent with getInstance, which
 * stores the URL under EXTRA_URL, and onCreate reads it back from that same key and loads it.
 */
package com.soltefen.urbancrawlapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app web viewer for the given URL.
 */
public class WebViewerActivity extends AppCompatActivity {

    /**
     * getInstance and onCreate must share this key, or the URL never reaches the page.
     */
    static final String EXTRA_URL = "url";

    public static Intent getInstance(Context context, String url) {
        return new Intent(context, WebViewerActivity.class).putExtra(EXTRA_URL, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_viewer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Links followed in the page stay in this viewer.
        WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
