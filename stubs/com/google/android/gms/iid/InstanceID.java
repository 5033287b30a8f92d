// Stand-in for play-services-iid's com.google.android.gms.iid.InstanceID (not served by any registry
// here): there is no push service on this build, so no token can be issued.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {

    private static final InstanceID INSTANCE = new InstanceID();

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("push service unavailable");
    }
}
