// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (not served by any registry here):
// there is no crash-reporting service, so a non-fatal exception is written to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
