package com.soltefen.urbancrawlapp.helpers;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

// Shared handling of the plan menu items
public class Helper {

    /**
     * Returns true when the item was consumed, false to let the activity handle it.
     */
    public boolean handleMenuClick(Activity activity, Toolbar toolbar, MenuItem item){
        throw new UnsupportedOperationException("[app]");
    }
}
