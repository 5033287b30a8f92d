// Stand-in for play-services-base's com.google.android.gms.common.ConnectionResult (not served by any
// registry here): the result codes of the push-service availability check.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
