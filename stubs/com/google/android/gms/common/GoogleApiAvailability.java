// Stand-in for play-services-base's com.google.android.gms.common.GoogleApiAvailability (not served by
// any registry here): there is no push service on this build, so it is always reported missing and
// the user cannot resolve that.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    /**
     * Play services counts SERVICE_MISSING as user-resolvable; this stub never does.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
