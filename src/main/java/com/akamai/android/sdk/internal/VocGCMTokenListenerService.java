/*
 * On an instance-ID token refresh, and only while the registration is active, stores the current
 * voc id under "registration_id" in the SDK's shared preferences. Nothing happens when the
 * registration is inactive.
 */
package com.akamai.android.sdk.internal;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.util.AnaUtils;
import com.google.android.gms.iid.InstanceIDListenerService;

public class VocGCMTokenListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        final VocService service = VocService.createVocService(getApplicationContext());
        if (service.getRegistrationStatus().isActive()) {
            Logger.d("VocGCMTokenListenerService onTokenRefresh called, gcm token expired/invalid, updating regID to voc id");

            String vocID = AnaUtils.getVocId(getApplicationContext());
            // apply() writes asynchronously, so a read straight afterwards may come from the
            // in-memory copy before the write reaches disk.
            AnaUtils.getSDKSharedPreferences(getApplicationContext()).edit().putString(
                    "registration_id", vocID).apply();
        }
    }
}
