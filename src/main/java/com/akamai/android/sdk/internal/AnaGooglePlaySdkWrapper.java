/*
 * Registers the device for push messages by getting a GCM token through the Play services
 * InstanceID API on a background thread. The token and the SIM's country and network codes are
 * added to the caller's request bundle, which is then handed to PushRegistrar. One process-wide
 * instance holds the InstanceID and a registrationInProgress flag. tryBeginRegistration lets a
 * registration start only when none is running and no registration ID is stored, and the
 * background thread clears the flag through resetRegInProgress after a failure.
 * storeRegistrationId writes the registration ID to the SDK's shared preferences and
 * getRegistrationId reads it.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.util.AnaUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class AnaGooglePlaySdkWrapper {
    /**
     * Sent with every token request; it is public and non-final, so it can be assigned before
     * register runs.
     */
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Changed only inside synchronized methods; volatile so that other threads read its latest
     * value.
     */
    private volatile boolean registrationInProgress = false;
    private InstanceID instanceId;

    private static AnaGooglePlaySdkWrapper instance;

    /**
     * Creates the shared instance lazily; synchronized so that two concurrent first calls cannot
     * create two instances.
     */
    public synchronized static AnaGooglePlaySdkWrapper getInstance() {
        if (instance == null) {
            instance = new AnaGooglePlaySdkWrapper();
        }
        return instance;
    }

    private synchronized boolean tryBeginRegistration(Context context) {
        if (!registrationInProgress) {
            // The flag is set to whether the stored ID is empty, so an already registered device
            // returns false without marking a registration as in progress.
            registrationInProgress = TextUtils.isEmpty(getRegistrationId(context));
            return registrationInProgress;
        }
        return false;
    }

    public synchronized void resetRegInProgress() {
        registrationInProgress = false;
    }

    /**
     * Returns true only when the background fetch was started; on refusal the handler receives -1
     * with an error_message.
     */
    public boolean register(Context context, Bundle request, VocService.VocAysncResponseHandler handler) {
        if (!tryBeginRegistration(context)) {
            Logger.d("AnaGooglePlaySdkWrapper: Registration in progress or active");
            Bundle bundle = new Bundle();
            bundle.putString("error_message", "Registration in progress or active");
            handler.send(-1, bundle);
            return false;
        }

        // Check device for Play Services APK. If check succeeds, obtain the
        //  InstanceID used for fetching the GCM token.
        if (checkPlayServices(context) && !AnaUtils.isChromeBook()) {
            instanceId = InstanceID.getInstance(context);
        } else {
            Logger.d("AnaGooglePlaySdkWrapper: No valid Google Play Services APK found.");
            request.putString("pushToken", "NA");
        }

        // An empty ID starts the fetch on a new thread, and register returns before the token
        // arrives.
        String registrationId = getRegistrationId(context.getApplicationContext());
        if (registrationId.isEmpty()) {
            registerInBackground(context, request, handler);
            return true;
        }
        return false;
    }


    /**
     * Check the device for a supported version of the Google Play Services APK.
     *
     * @return true if the APK is available, otherwise false.
     */
    public boolean checkPlayServices(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.getApplicationContext());
        // Every result other than SUCCESS returns false; resolvable errors differ only in that
        // nothing is logged.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                Logger.d("AnaGooglePlaySdkWrapper: This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the registration ID in the SharedPreferences
     *
     */
    public void storeRegistrationId(Context context, String regId) {

        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);

        // The app version code is stored next to the ID; getRegistrationId does not read or
        // compare it.
        int appVersion = getAppVersion(context);
        Logger.d("AnaGooglePlaySdkWrapper: Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);

        editor.apply();

    }

    public String fetchRegistrationId(Context context) {
        Logger.d("AnaGooglePlaySdkWrapper: Registering with GCM");
        // Returns null when the token request throws. The InstanceID is created under the instance
        // lock, so concurrent callers share one.
        String token = null;
        try {
            synchronized (this) {
                if (instanceId == null) {
                    instanceId = InstanceID.getInstance(context);
                }
            }
            token = instanceId.getToken(SENDER_ID, "GCM");
        } catch (Exception ex) {
            Logger.e("AnaGooglePlaySdkWrapper: " + ex.getMessage());
        }
        return token;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId(Context context) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);

        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            return "";
        }
        return registrationId;
    }

    private static int getAppVersion(Context context) {
        try {
            // The package name comes from the context, so a failed lookup is rethrown as an
            // unchecked exception.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Fetches the GCM token asynchronously and passes the registration
     * data on to the push registrar.
     */
    private void registerInBackground(final Context context,
                                      final Bundle request, final VocService.VocAysncResponseHandler handler) {

        Runnable gcmRegRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    PushRegistrar pushRegistrar = new PushRegistrar(context);
                    // Inside the Runnable, this is the Runnable itself rather than the wrapper, so
                    // this block does not serialize with the wrapper's synchronized methods.
                    synchronized (this) {
                        String registrationId = "";
                        int retry_count_gcm_token = 0;
                        if (instanceId != null) {
                            // Up to three attempts, stopping at the first non-empty token; an
                            // IOException is logged and the next attempt runs. If all three fail,
                            // pushToken is set to "NA". With no instanceId the loop is skipped and
                            // pushToken keeps any value set in register.
                            while (retry_count_gcm_token < 3
                                    && registrationId.isEmpty()) {
                                try {
                                    retry_count_gcm_token++;
                                    Logger.d("AnaGooglePlaySdkWrapper: Fetching gcm registration id, trial attempt #" + retry_count_gcm_token);
                                    registrationId = instanceId.getToken(SENDER_ID, "GCM");

                                    request.putString("pushToken", registrationId);
                                } catch (IOException ex) {
                                    Logger.e("AnaGooglePlaySdkWrapper: " + ex.getMessage());
                                }
                            }
                            if (registrationId.isEmpty()) {
                                request.putString("pushToken", "NA");
                            }
                        }

                        //get the country and operator provider strings
                        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

                        // The first three characters become the country code and the rest the
                        // network code, so "12345" splits into "123" and "45". A string shorter
                        // than three characters makes both substrings throw, leaving both codes
                        // empty.
                        String simOperator = telephonyManager.getSimOperator();
                        if (simOperator != null) {
                            String mobileCountryCode;
                            String mobileNetworkCode;
                            try {
                                mobileCountryCode = simOperator.substring(0, 3);
                            } catch (Exception e) {
                                mobileCountryCode = "";
                            }

                            try {
                                mobileNetworkCode = simOperator.substring(3);
                            } catch (Exception e) {
                                mobileNetworkCode = "";
                            }

                            request.putString("mobileCountryCode", mobileCountryCode);
                            request.putString("mobileNetworkCode", mobileNetworkCode);
                        }
                        // The request is sent even when pushToken is "NA".
                        pushRegistrar.sendRegistration(request, handler);
                    }
                } catch (Exception ex) {
                    // On any failure, the handler receives -1 and the in-progress flag is cleared
                    // so that a later register call can start again.
                    Logger.e("AnaGooglePlaySdkWrapper: " + ex.getMessage());
                    // If there is an error, don't just keep trying to register.
                    Bundle bundle = new Bundle();
                    bundle.putString("error_message", ex.getMessage());
                    handler.send(-1, bundle);
                    resetRegInProgress();
                }
            }
        };
        Thread gcmRegThread = new Thread(gcmRegRunnable);
        gcmRegThread.start();
    }
}
