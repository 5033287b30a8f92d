// Stand-in for play-services-iid's com.google.android.gms.iid.InstanceIDListenerService (not served by
// any registry here): a Service whose onTokenRefresh hook subclasses override; nothing calls it on
// this build, since there is no push service.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    public abstract void onTokenRefresh();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
