/*
 * Holds one snapshot of network quality (timestamp, quality level, round-trip time and connection
 * type) in public fields, and formats it as a one-line log string.
 */
package com.akamai.android.sdk.internal;

import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.akamai.android.sdk.VocNetworkQualityStatus;

public class AnaNetworkQualityStatus {
    public long timeStamp;
    public int  networkQuality;
    public long rtt;
    public int  networkType;
    public int  networkSubType;
    public String networkGen;

    public static final String version = "tpv1";

    /**
     * The defaults mark every value as unknown: quality NA, rtt and both type fields -1, and an
     * empty generation.
     */
    AnaNetworkQualityStatus() {
        timeStamp = 0;
        networkQuality = VocNetworkQualityStatus.NA;
        rtt = -1;
        networkSubType = -1;
        networkGen = "";
        networkType = -1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("ts: ").append(timeStamp).append(", ");
        sb.append("quality: ").append(VocNetworkQualityStatus.valueOf(networkQuality)).append(", ");
        sb.append("rtt: ").append(rtt).append(", ");
        sb.append("type: ");

        // Only Wi-Fi and mobile types are named, and the generation is shown only for mobile and
        // only when non-empty. Every other type, including the default -1, prints "n/a".
        if(networkType == ConnectivityManager.TYPE_WIFI) {
            sb.append("wifi");
        }
        else if(networkType == ConnectivityManager.TYPE_MOBILE) {
            sb.append("cell");

            if(!TextUtils.isEmpty(networkGen)) {
                sb.append(", subtype: ").append(networkGen);
            }
        }
        else {
            sb.append("n/a");
        }

        return sb.toString();
    }
}
