/*
 * Prints a throwable's stack trace locally, then reports it to Crashlytics.
 */
package com.soltefen.urbancrawlapp.helpers;

import com.crashlytics.android.Crashlytics;

public class Logs {

    public static void logException(Throwable t){
        t.printStackTrace();
        Crashlytics.logException(t);
    }
}
