/*
 * Asks the system connectivity service afresh on each call, so the answer follows network changes
 * without any cached state.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the active network is connected.
 */
class ConnectivityChecker {

    private Context context;

    ConnectivityChecker(Context context) {
        this.context = context;
    }

    boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline rather than failing.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network at all returns false instead of throwing.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
