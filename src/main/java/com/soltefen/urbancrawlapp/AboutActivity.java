/*
 * Builds the About screen: a toolbar with its title hidden, an analytics event logged on each
 * creation, two underlined links that open the web viewer, and the installed version name. Each
 * link takes its text and its target URL from string resources and starts WebViewerActivity with
 * the intent that getInstance returns. Menu item taps go to the shared Helper first and reach the
 * default handling only when Helper does not consume them.
 */
package com.soltefen.urbancrawlapp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.soltefen.urbancrawlapp.helpers.Analytics;
import com.soltefen.urbancrawlapp.helpers.Helper;

public class AboutActivity extends AppCompatActivity {

    /**
     * Kept as a field so that onOptionsItemSelected can pass the same toolbar to
     * Helper.handleMenuClick.
     */
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Setup ToolBar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar was just installed as the action bar, so this hides its title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Analytics.logEvent(this, "About Activity Opened");

        // Handle Seller textView Click
        TextView sellerTv = findViewById(R.id.about_seller_val);
        SpannableString sellerText = new SpannableString(getString(R.string.akamai_developer));
        // The span runs from index 0 to the full length, so the whole label is underlined and
        // reads as a link.
        sellerText.setSpan(new UnderlineSpan(), 0, sellerText.length(), 0);
        sellerTv.setText(sellerText);
        sellerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(WebViewerActivity.getInstance(AboutActivity.this,
                        getString(R.string.dac_url)));
            }
        });

        // Handle PrivacyPolicy TextView click
        TextView privacyPolicyTv = findViewById(R.id.about_privacy);
        SpannableString privacyPolicyText = new SpannableString(getString(R.string.privacy_policy));
        privacyPolicyText.setSpan(new UnderlineSpan(), 0, privacyPolicyText.length(), 0);
        privacyPolicyTv.setText(privacyPolicyText);
        // Works like the seller link but opens the privacy policy URL.
        privacyPolicyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(WebViewerActivity.getInstance(AboutActivity.this,
                        getString(R.string.privacy_policy_url)));
            }
        });

        // Set App version
        String appVersion = "1.0";
        // If the package lookup throws NameNotFoundException, the stack trace is printed and the
        // screen shows the default "1.0".
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView appVerTv = findViewById(R.id.about_version_val);
        appVerTv.setText(appVersion);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_plan, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Helper helper = new Helper();
        // A true result means Helper has consumed the tap, so super is skipped.
        if (helper.handleMenuClick(this, toolbar, item)) return true;

        // Pass to super
        return super.onOptionsItemSelected(item);
    }
}
