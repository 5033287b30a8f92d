/*
 * Static helpers shared across the SDK: they read and write settings, inspect connectivity,
 * battery, telephony, location and storage, and track per-feed download progress. Nearly all
 * setting getters go through getSDKSharedPreferences. It reads from the PCD preferences file, or
 * from the default preferences when copySharedPrefFileOnUpgrade has recorded a failed copy, so the
 * copy must run before settings are read for the switch to apply. Progress reported through
 * sendDownloadData is kept in the static feedDownloadStatuses map, and getDownloadStatus serves it
 * back until the feed is resource-ready or has no bytes left. Feed lookups and updates go through
 * the content provider URIs in AnaProviderContract.
 */
package com.akamai.android.sdk.util;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.akamai.android.amplite.media.AnaMediaJniWrapper;
import com.akamai.android.amplite.media.AnaMediaPlayer;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocDownloadStatusReceiver;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaConstants;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.internal.AnaRemovableStorageActionObservable;
import com.akamai.android.sdk.internal.AnaRemovableStorageHandler;
import com.akamai.android.sdk.internal.DownloadStatusUpdater;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.model.AnaFeedDownloadStatus;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.net.VocAccelerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static; the private constructor below keeps the class from being instantiated.
 */
public class AnaUtils {

    /**
     * Returned by getBuildVersion and written to the "sdk_version" preference by loadDefaultPrefs.
     */
    public static final String SDK_VERSION = "18.4.2";

    /**
     * Host and port handed to the native DRM setup in setupVmx.
     */
    public static final String VERIMATRIX_SERVER = "public-ott-nodrm.verimatrix.com:80";

    /**
     * Key material shared by encryptString and decryptString, so text encrypted with one key value
     * only decrypts with the same value.
     */
    private static String encryptionKey = "CHANGE_ME_KEY";

    private AnaUtils() {}

    /**
     * Splits a second count into hours, minutes and seconds and drops any zero part; 3725 gives
     * hours 1, remainder 125, minutes 2, remainder 5, so "1h 2m 5s", and 0 gives an empty string.
     */
    public static String formatIntoMMSS(long durationInSeconds) {
        long hours = TimeUnit.SECONDS.toHours(durationInSeconds);
        durationInSeconds = durationInSeconds % 3600;
        long mins = TimeUnit.SECONDS.toMinutes(durationInSeconds);
        durationInSeconds = durationInSeconds % 60;
        long secs = TimeUnit.SECONDS.toSeconds(durationInSeconds);

        String dateFormat = "";
        dateFormat += hours > 0 ? hours + "h " : "";
        dateFormat += mins > 0 ? mins + "m " : "";
        dateFormat += secs > 0 ? secs + "s" : "";
        return dateFormat;
    }

    /**
     *
     * @param unixtime : unix timestamp, i.e. a timestamp in seconds from epoch
     *                 Java's timestamps are represented in milliseconds, so we need to
     *                 divide the timestamp by 1000 before calling this Function
     * @return "n (hr|day|min) ago" String showing a user readable relative time
     */
    public static String getTimeAgo(long unixtime) {
        // Converted to seconds so it can be compared directly with the unix-seconds argument.
        long now = System.currentTimeMillis() / 1000;
        // A timestamp in the future is reported as "just now" rather than as a negative age.
        if (unixtime > now) {
            return "just now";
        } else if (unixtime <= 0) {
            return null;
        }

        // Buckets the age in seconds; for example diff 7300 is past the two-hour mark but under a
        // day, so 7300 / 3600 gives "2 hr ago".
        long diff = now - unixtime;
        if (diff < 60) {
            return "just now";
        } else if (diff < 120) {
            return "1 min ago";
        } else if (diff < 60 * 60) {
            return diff / 60 + " min ago";
        } else if (diff < 120 * 60) {
            return "1 hr ago";
        } else if (diff < 24 * 3600) {
            return diff / 3600 + " hr ago";
        } else if (diff < 2 * 24 * 3600) {
            return "1 day ago";
        } else {
            return diff / 86400 + " days ago";
        }
    }

    public static String getVocId(Context context) {
        // An absent ID and a stored empty string both yield "", never null.
        String vocID = getSDKSharedPreferences(context).getString("voc_id", "");
        if (TextUtils.isEmpty(vocID)) {
            return "";
        }
        return vocID;
    }

    public static String getTodPolicy(Context context) {

        String todPolicy = getSDKSharedPreferences(context).getString("tod_policy", "");
        if (todPolicy == null || todPolicy.isEmpty()) {
            return "";
        }
        return todPolicy;
    }

    /**
     * The stored limit is a string in megabytes; the default "100" gives 100 * ONE_MB bytes, and
     * "Unlimited" removes the cap. A non-numeric value other than "Unlimited" throws
     * NumberFormatException to the caller.
     */
    public static long getIndividualFileLimit(Context context) {
        String fileLimit = getSDKSharedPreferences(context).getString("file_limit", "100");
        if (!fileLimit.equals("Unlimited")) {
            return Long.valueOf(fileLimit) * AnaConstants.ONE_MB;
        } else {
            return Long.MAX_VALUE;
        }
    }

    public static boolean isNotificationsEnabled(Context context) {
        return getSDKSharedPreferences(context).getBoolean("notification_state", true);
    }

    public static boolean isAutoPlayEnabled(Context context) {
        return getSDKSharedPreferences(context).getBoolean("auto_play", true);
    }

    public static boolean isCongestionControlEnabled() {
        // Read from the accelerator's secure preferences rather than the SDK preference file.
        return VocAccelerator.getInstance().getSecurePreferenceBoolean("congestion_control", false);
    }

    /**
     * The result is the same server string that getVocServer builds.
     */
    public static String getCongestionControlServer(Context context) {
        getSDKSharedPreferences(context);
        return getVocServer(context);
    }

    /**
     * True if either the local Wi-Fi flag or the secure congestion-control flag is set.
     */
    public static boolean isCongestionControlEnabledWifi(Context context) {
        return ((getSDKSharedPreferences(context).getBoolean("congestion_control_wifi", false))
                ||(isCongestionControlEnabled())
        );
    }

    /**
     * A stored port that is not a valid integer falls back to the default constant rather than
     * failing.
     */
    public static int getCongestionControlPort(Context context) {
        String port = getSDKSharedPreferences(context)
                .getString("congestion_server_port", AnaConstants.DEFAULT_CONGESTION_SERVER_PORT);
        int iport = -1;
        try {
            iport = Integer.parseInt(port);
        } catch (NumberFormatException ex) {
            iport = Integer.parseInt(AnaConstants.DEFAULT_CONGESTION_SERVER_PORT);
        }
        return iport;
    }

    /**
     * Same parse-or-default pattern as the port: unparsable values fall back to the default
     * threshold.
     */
    public static int getCongestionControlHighThreshold(Context context) {
        String high = getSDKSharedPreferences(context)
                .getString("congestion_control_high_threshold",
                        AnaConstants.DEFAULT_CONGESTION_CONTROL_HIGH_THRESHOLD);
        int ihigh = -1;
        try {
            ihigh = Integer.parseInt(high);
        } catch (NumberFormatException ex) {
            ihigh = Integer.parseInt(AnaConstants.DEFAULT_CONGESTION_CONTROL_HIGH_THRESHOLD);
        }
        return ihigh;
    }

    /**
     * Unparsable values fall back to the default low threshold.
     */
    public static int getCongestionControlLowThreshold(Context context) {
        String low = getSDKSharedPreferences(context).
                getString("congestion_control_low_threshold",
                        AnaConstants.DEFAULT_CONGESTION_CONTROL_LOW_THRESHOLD);
        int ilow = -1;
        try {
            ilow = Integer.parseInt(low);
        } catch (NumberFormatException ex) {
            ilow = Integer.parseInt(AnaConstants.DEFAULT_CONGESTION_CONTROL_LOW_THRESHOLD);
        }
        return ilow;
    }

    /**
     * Parsed as a long; unparsable values fall back to the default interval.
     */
    public static long getCongestionControlRetryInterval(Context context) {
        String interval = getSDKSharedPreferences(context)
                .getString("congestion_control_retry_interval",
                        AnaConstants.DEFAULT_CONGESTION_CONTROL_RETRY_INTERVAL);
        long iinterval = -1;
        try {
            iinterval = Long.parseLong(interval);
        } catch (NumberFormatException ex) {
            iinterval = Long.parseLong(AnaConstants.DEFAULT_CONGESTION_CONTROL_RETRY_INTERVAL);
        }
        return iinterval;
    }

    public static boolean isBatteryChargingNeededForPreFetch(Context context) {
        return getSDKSharedPreferences(context).getBoolean("prefetch_battery_charging", false);
    }

    /**
     * Counts as Wi-Fi only when the Wi-Fi network is connected, is the active network and is not
     * metered. Otherwise an active, connected Ethernet network also counts. Any exception is
     * logged and reported as false.
     */
    public static boolean isWifiConnected(Context context) {
        boolean isWifiConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_WIFI);
            NetworkInfo ethernetInfo = null;
            // The Ethernet type constant is only queried on API 13 and later; earlier devices
            // check Wi-Fi alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                ethernetInfo = getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_ETHERNET);
            }
            if ((wifiInfo != null) && wifiInfo.isConnected()
                    && !isActiveNetworkMetered(connectivityManager)
                    && isActiveNetworkType(connectivityManager, wifiInfo)) {
                isWifiConnected = true;
            } else if ((ethernetInfo != null) && ethernetInfo.isConnected()
                    && isActiveNetworkType(connectivityManager, ethernetInfo)) {
                isWifiConnected = true;
            }
        } catch (Exception ex) {
            Logger.e("Unable to get wifi info " + ex);
        }
        return isWifiConnected;
    }

    /**
     * Returns the ASU level of the first registered cell of a known radio type, or -1 when no such
     * cell exists, the API level is 17 or lower, or the query throws.
     */
    public static int getSignalStrength(Context context) {
        int rssi = -1;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT > 17) {
                List<CellInfo> cellInfoList = tm.getAllCellInfo();
                if (cellInfoList != null && cellInfoList.size() > 0) {
                    for (CellInfo cellInfo : cellInfoList) {
                        // Unregistered cells are skipped, so neighbouring towers do not supply the
                        // value.
                        if (cellInfo.isRegistered()) {
                            if (cellInfo instanceof CellInfoGsm) {
                                CellSignalStrengthGsm gsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                                rssi = gsm.getAsuLevel();
                                break;
                            } else if (cellInfo instanceof CellInfoLte) {
                                CellSignalStrengthLte lte = ((CellInfoLte) cellInfo).getCellSignalStrength();
                                rssi = lte.getAsuLevel();
                                break;
                            } else if (cellInfo instanceof CellInfoCdma) {
                                CellSignalStrengthCdma cdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                                rssi = cdma.getAsuLevel();
                                break;
                            } else if (cellInfo instanceof CellInfoWcdma) {
                                CellSignalStrengthWcdma wcdma = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                                rssi = wcdma.getAsuLevel();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Do nothing
        }
        return rssi;
    }

    /**
     * Before Lollipop the type-based lookup is used; from Lollipop on, all networks are scanned
     * and the first whose type matches is returned. The result is null when none matches or the
     * call throws.
     */
    public static NetworkInfo getNetworkInfo(ConnectivityManager connectivityManager, int networkType) {
        NetworkInfo networkInfo = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                networkInfo = connectivityManager.getNetworkInfo(networkType);
            } else {
                Network[] allNetworks = connectivityManager.getAllNetworks();
                if (allNetworks != null) {
                    for (Network network : allNetworks) {
                        NetworkInfo ni = connectivityManager.getNetworkInfo(network);
                        if (ni != null && ni.getType() == networkType) {
                            networkInfo = ni;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.e("Unable to get network info " + ex);
        }
        return networkInfo;
    }

    /**
     * Compares only network types, so any active network of the same type counts as a match; a
     * null on either side gives false.
     */
    private static boolean isActiveNetworkType(ConnectivityManager cm, NetworkInfo networkInfo) {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && networkInfo != null) {
            return activeNetwork.getType() == networkInfo.getType();
        }
        return false;
    }

    /**
     * Before Jelly Bean the metered flag is unavailable, so every network is treated as unmetered.
     */
    private static boolean isActiveNetworkMetered(ConnectivityManager cm) {
        boolean metered = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            metered = cm.isActiveNetworkMetered();
        }
        return metered;
    }

    /**
     * Treated as cellular when the active network is mobile, or when it is Wi-Fi but metered. This
     * mirrors isWifiConnected, which rejects metered Wi-Fi, so a metered Wi-Fi link counts as
     * cellular and not as Wi-Fi.
     */
    public static boolean isCellularConnected(Context context) {
        boolean isCellularConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_WIFI);
            if ((mobile != null) && mobile.isConnected()
                    && isActiveNetworkType(connectivityManager, mobile)) {
                isCellularConnected = true;
            } else if ((wifiInfo != null) && wifiInfo.isConnected()
                    && isActiveNetworkMetered(connectivityManager)) {
                if (isActiveNetworkType(connectivityManager, wifiInfo)) {
                    isCellularConnected = true;
                }
            }
        } catch (Exception ex) {
            Logger.e("Unable to get cell info " + ex);
        }
        return isCellularConnected;
    }

    /**
     * Wi-Fi takes precedence over mobile. For mobile the subtype name (for example "LTE") is
     * returned instead of the type name.
     */
    public static String getCurrentNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifinetworkInfo = getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_WIFI);
        if (wifinetworkInfo != null && wifinetworkInfo.isConnected()) {
            return wifinetworkInfo.getTypeName();
        }

        NetworkInfo mobileNetworkInfo = getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_MOBILE);
        if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
            return mobileNetworkInfo.getSubtypeName();
        }

        return "No Network";
    }

    /**
     * Returns "WIFI", "MOBILE:" plus a subtype label, or "" when neither Wi-Fi nor mobile is
     * connected.
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifinetworkInfo = getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_WIFI);
        if (wifinetworkInfo != null && wifinetworkInfo.isConnected()) {
            return "WIFI";
        }

        NetworkInfo mobileNetworkInfo = getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_MOBILE);
        if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
            return getMobileNetworkTypeName(mobileNetworkInfo.getSubtype());
        }

        return "";
    }

    /**
     * Subtypes not listed here leave the label empty, so the result is just "MOBILE:".
     */
    private static String getMobileNetworkTypeName(int type) {
        String typeStr = "";
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                typeStr = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                typeStr = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                typeStr = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                typeStr = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                typeStr = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                typeStr = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                typeStr = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                typeStr = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                typeStr = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                typeStr = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                typeStr = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                typeStr = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                typeStr = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                typeStr = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                typeStr = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                typeStr = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                typeStr = "IWLAN";
                break;
        }
        return "MOBILE:" + typeStr;
    }

    /**
     * A type of 0 means the caller has no subtype, so the current mobile subtype is looked up. If
     * mobile is not connected, type stays 0 and the result is false.
     */
    public static boolean is3GAndAbove(Context context, int type) {
        boolean is3GAndAbove = false;
        if (type == 0) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isConnected()) {
                type = mobileInfo.getSubtype();
            }
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UMTS:         //3G Networks
            case TelephonyManager.NETWORK_TYPE_EVDO_0:     //3G Networks
            case TelephonyManager.NETWORK_TYPE_EVDO_A:     //3G Networks
            case TelephonyManager.NETWORK_TYPE_HSDPA:      //3G Networks (3.6Mbps)
            case TelephonyManager.NETWORK_TYPE_HSPA:       //3G Networks
            case TelephonyManager.NETWORK_TYPE_HSUPA:      //3G Networks
            case TelephonyManager.NETWORK_TYPE_EVDO_B:     //3G Networks
            case TelephonyManager.NETWORK_TYPE_HSPAP:      //3G Networks >=(14 mbps)
            case TelephonyManager.NETWORK_TYPE_EHRPD:      //3G Networks
            case TelephonyManager.NETWORK_TYPE_LTE:        //4G - The downside is, it requires LTE hardware support
                is3GAndAbove = true;
                break;
        }

        return is3GAndAbove;
    }

    /**
     * Result is in bytes: the "prefetch_storage_limit" setting in GB minus the media folder's used
     * space, which AnaDiskUtils reports in GB. For example a limit of "3" and 1.5 used gives 1.5 *
     * ONE_GB. The result goes negative once usage exceeds the limit.
     */
    public static float cacheAvailable(Context context) {
        float cache_available = 0f;

        String mediaPath = VocUtils.getMediaPath(context, null);

        float cache_used = AnaDiskUtils.usedMemory(mediaPath);

        SharedPreferences mPrefs = getSDKSharedPreferences(context);

        String cache_limit_String = mPrefs.getString("prefetch_storage_limit", "0");


        // A non-numeric stored limit throws NumberFormatException to the caller.
        float cache_limit = Float.parseFloat(cache_limit_String) * AnaConstants.ONE_GB;

        float cache_used_bytes = cache_used * AnaConstants.ONE_GB;

        cache_available = cache_limit - cache_used_bytes;
        return cache_available;
    }

    /**
     * Registering a null receiver for the sticky battery intent returns the last broadcast without
     * subscribing. Both charging and full count as charging, and any failure counts as not
     * charging.
     */
    public static boolean isBatteryCharging(Context context) {
        try {
            // Are we charging / charged?
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent == null) //e.g. tablet does not have battery
            {
                return false;
            }
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Scales the raw level to a percentage, so level 45 with scale 100 gives 45 and level 150 with
     * scale 200 gives 75.
     */
    public static int getBatteryLevel(Context context) {
        try {
            Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent == null) {
                // No battery intent is reported as 0%.
                return 0;
            }
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

            // Avoid division by zero.
            if (level == 0 || scale == 0) {
                return 0;
            }

            return level * 100 / scale;
        } catch (Exception ex) {
            // A failed read is reported as full, so battery-level checks do not block on an error.
            return 100;
        }
    }

    /**
     * Scans the last known fix of every provider. A fix replaces the current best only if it is
     * both newer and more accurate, so a newer but less accurate fix is ignored. Any exception,
     * such as a SecurityException without location permission, returns whatever was found so far,
     * possibly null.
     */
    public static Location getLocation(Context context) {
        Location bestLocation = null;
        try {
            float bestAccuracy = Float.MAX_VALUE;
            long bestTime = 0;

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> matchingProviders = locationManager.getAllProviders();
            for (String provider : matchingProviders) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();
                    if (time > bestTime && accuracy < bestAccuracy) {
                        bestLocation = location;
                        bestAccuracy = accuracy;
                        bestTime = time;
                    }
                }
            }
        } catch (Exception ex) {}
        return bestLocation;
    }

    /**
     * The host app's versionName is appended to a fixed prefix. If the package lookup fails, the
     * prefix is returned alone with its trailing space.
     */
    public static String getUserAgentString(Context context) {
        String userAgent = "com.akamai.anaina ";
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            userAgent = userAgent + versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("AnaUtils: Cannot find package info");
        }
        return userAgent;
    }

    public static String getOldBuildVersion(Context context) {
        return getSDKSharedPreferences(context).getString("sdk_version_old",
                "Unknown");
    }

    public static String getBuildVersion() {
        return SDK_VERSION;
    }

    /**
     * Returns "" when the package info cannot be read.
     */
    public static String getHostAppVersion(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.e("AnaUtils: Cannot find package info");
        }
        return versionName;
    }

    public static boolean isTablet(Context context) {
        // Large and extra-large screen layouts both count as tablets, because the size bits are
        // compared with >=.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Builds a feed-filter content URI from the search bundle. Without a "search_text" key the
     * result is "", even if a category or tag is present. The text is sent as both the title and
     * summary parameters.
     */
    public static String getSearchUri(Bundle searchBundle, Context context) {
        String url = "";
        if (searchBundle.containsKey("search_text")) {
            Uri.Builder uriBuilder = AnaProviderContract.CONTENT_URI_FEEDS_FILTER.buildUpon();

            // Exclude feed items which are not resource ready based on filter
            if (!isDisplayInProgressVideosEnabled(context)) {
                uriBuilder.appendQueryParameter("resourceready", "true");
            }
            if (searchBundle.containsKey("search_category")) {
                String searchCategory = (String) searchBundle.get("search_category");
                if (searchCategory != null && !searchCategory.isEmpty()) {
                    uriBuilder.appendQueryParameter("categories", searchCategory);
                }
            }
            if (searchBundle.containsKey("search_text")) {
                String searchText = (String) searchBundle.get("search_text");
                // The value is not null-checked, so a null search text under the key throws
                // NullPointerException.
                if (!searchText.isEmpty()) {
                    uriBuilder.appendQueryParameter("title", searchText);
                    uriBuilder.appendQueryParameter("summary", searchText);
                }
            }
            if (searchBundle.containsKey("search_tag")) {
                String searchTag = (String) searchBundle.get("search_tag");
                if (searchTag != null && !searchTag.isEmpty()) {
                    uriBuilder.appendQueryParameter("tags", searchTag);
                }
            }

            url = uriBuilder.build().toString();
        }
        return url;
    }

    /*
     * Gets the country code and concatenates it in MCC<>,MNC<>. For mcc=235, mnc=02
     * the returned string is MCC235,MNC02
     */
    public static String getMccMnc(Context context) {
        String mcc_mnc = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator string is the MCC in its first three characters followed by the MNC.
        String networkOperator = tm.getSimOperator();
        if (networkOperator != null && !networkOperator.isEmpty()) {
            try {
                // A non-empty operator shorter than three characters makes substring throw; the
                // exception is logged and "" is returned.
                mcc_mnc = "MCC" + networkOperator.substring(0, 3) + "," + "MNC" + networkOperator.substring(3);
            } catch (Exception e) {
                Logger.d("AnaUtils: Exception getting mnc/mcc", e);
            }
        }
        return mcc_mnc;
    }

    /*
     * Gets the country code and concatenates it as <mcc>-<mnc>. For mcc=235, mnc=02
     * the returned string is 235-02
     */
    public static String getServerPrefix(Context context) {
        String mcc_mnc = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getSimOperator();
        if (networkOperator != null && !networkOperator.isEmpty()) {
            try {
                // Same split as getMccMnc, joined with a hyphen; "23502" gives "235-02", and
                // getVocServer uses this form as a host prefix.
                mcc_mnc = networkOperator.substring(0, 3) + "-" + networkOperator.substring(3);
            } catch (Exception e) {
                Logger.d("AnaUtils: Exception getting mnc/mcc", e);
            }
        }
        return mcc_mnc;
    }

    /**
     * Stored unencrypted under the key "tg" and applied asynchronously, so a read straight after
     * may still see the old value in another process.
     */
    public static void storeGoogleToken(Context context, String token) {
        SharedPreferences.Editor editor = getSDKSharedPreferences(context).edit();
        editor.putString("tg", token);
        editor.apply();
    }

    public static String getGoogleToken(Context context) {
        return getSDKSharedPreferences(context).getString("tg", "");
    }

    public static String getProductFlavor(Context context) {
        SharedPreferences pref = getSDKSharedPreferences(context);
        return pref.getString("product_flavor", "");
    }

    /**
     * Encrypts the UTF-8 bytes with DES using the encryptionKey field and returns Base64 text. Any
     * failure is logged and yields "".
     */
    public static String encryptString(String unencryptedString) {
        String encryptedString = "";
        try {
            // DESKeySpec uses only the first 8 bytes of the key and throws if fewer are available.
            DESKeySpec desKeySpec = new DESKeySpec(encryptionKey.getBytes("UTF8"));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            byte[] cleartext = unencryptedString.getBytes("UTF8");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            encryptedString = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);
        } catch (Exception e) {
            Logger.d("AnaUtils: Exception encryptString", e);
        }

        return encryptedString;
    }

    /**
     * Reverses encryptString: Base64-decodes, then decrypts with the same key. Any failure,
     * including input not produced with that key, yields "".
     */
    public static String decryptString(String encryptedString) {
        String decryptedString = "";
        try {
            DESKeySpec desKeySpec = new DESKeySpec(encryptionKey.getBytes("UTF8"));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            byte[] encrypedPwdBytes = Base64.decode(encryptedString, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] plainTextPwdBytes = (cipher.doFinal(encrypedPwdBytes));
            // The plaintext is decoded with the platform default charset, while encryptString
            // encoded with UTF-8.
            decryptedString = new String(plainTextPwdBytes);
        } catch (Exception e) {
            Logger.d("AnaUtils: Exception decryptString", e);
        }
        return decryptedString;
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d("AnaUtils: Could not get package name:", e);
            return 0;
        }
    }

    public static boolean checkVersionChange(Context context) {
        // The stored "appVersion" defaults to Integer.MIN_VALUE, so before any version has been
        // stored this always reports a change.
        return !(getSDKSharedPreferences(context).getInt("appVersion", Integer.MIN_VALUE) == getAppVersion(context));
    }

    /**
     * Byte copy in 1024-byte chunks. A target that already exists is overwritten, and failures are
     * only logged.
     */
    public static void copyFile(File sourceLocation, File targetLocation) {
        try {
            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            Logger.d("AnaUtils: Could not copy file " + sourceLocation.getAbsolutePath() + " to " + targetLocation.getAbsolutePath());
        }
    }

    /**
     * When the stored server is the default host and the edit mode is not "lookup", the MCC-MNC
     * prefix (or "default" when none is stored) is prepended. For example prefix "235-02" gives
     * "235-02." plus the host. Any other server address is returned unchanged.
     */
    public static String getVocServer(Context context) {
        StringBuilder server = new StringBuilder("");

        SharedPreferences pref = getSDKSharedPreferences(context);
        String serverIp = pref.getString("server_ip_address", "");
        String prefix = pref.getString("server_prefix", "");
        String serverEdit = pref.getString("server_edit", "");
        if (serverIp.equals("voc-server.example")) {
            if (!serverEdit.equals("lookup")) {
                if (!prefix.isEmpty()) {
                    server.append(prefix).append(".");
                } else {
                    server.append("default").append(".");
                }
            }
        }
        server.append(serverIp);

        return server.toString();
    }

    /**
     * Writes a snapshot of settings, storage, quota and memory figures to the debug log. The quota
     * keys logged depend on "use_new_quota_values". Nothing is changed.
     */
    public static void logCurrentState(Context context) {
        String mediaPath = VocUtils.getMediaPath(context, null);
        SharedPreferences pref = getSDKSharedPreferences(context);
        boolean isNewQuotaValuesEnabled = pref.getBoolean("use_new_quota_values",
                false);
        Logger.d("AnaUtils: MCC-MNC " + getMccMnc(context));
        Logger.d("AnaUtils: Version " + getUserAgentString(context));
        Logger.d("AnaUtils: TOD " + getTodPolicy(context));
        Logger.d("AnaUtils: VocId " + getVocId(context));
        Logger.d("AnaUtils: Battery Level " + getBatteryLevel(context));
        Logger.d("AnaUtils: Total Memory  " + AnaDiskUtils.totalMemory(mediaPath) + " GB");
        Logger.d("AnaUtils: Used Memory  " + AnaDiskUtils.usedMemory(mediaPath) + " GB");
        Logger.d("AnaUtils: Free Memory  " + AnaDiskUtils.freeMemory(mediaPath) + " GB");
        Logger.d("AnaUtils: Android id " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        Logger.d("AnaUtils: Device Type " + Build.MODEL);
        Logger.d("AnaUtils: OS Version " + Build.VERSION.RELEASE);
        Logger.d("AnaUtils: Wifi Status " + isWifiConnected(context));
        Logger.d("AnaUtils: VoC Server  " + getServerIpAddress(context));
        Logger.d("AnaUtils: Server setting " + pref.getString("server_ip_address", ""));
        Logger.d("AnaUtils: Server Prefix  " + pref.getString("server_prefix", ""));
        Logger.d("AnaUtils: Aborted notification " + pref.getBoolean("abortedNotification", false));
        Logger.d("AnaUtils: Pending sync " + pref.getBoolean("pending_sync", false));
        if (!isNewQuotaValuesEnabled) {
            Logger.d("AnaUtils: Daily quota limit  " + pref.getLong("daily_download_quota", -1));
            Logger.d("AnaUtils: Daily quota type  " + pref.getString("daily_quota_type", ""));
            Logger.d("AnaUtils: Daily quota usage  " + pref.getLong("daily_quota_usage", 0));
        } else {
            Logger.d("AnaUtils: Daily quota limit WiFi " + pref.getLong("daily_wifi_quota", -1));
            Logger.d("AnaUtils: Daily quota usage WiFi " + pref.getLong("daily_quota_usage_wifi", 0));
            Logger.d("AnaUtils: Daily quota limit Cellular " + pref.getLong("daily_cellular_quota", -1));
            Logger.d("AnaUtils: Daily quota usage Cellular " + pref.getLong("daily_quota_usage_cellular", 0));
        }
        Logger.d("AnaUtils: Daily quota timestamp " + pref.getLong("daily_quota_ts", 0));
        Logger.d("AnaUtils: Gcm notification timestamp " + pref.getLong("gcm_recv_ts", 0));
        Logger.d("AnaUtils: Gcm subscribed topics " + pref.getString("gcm_subscribed_topics", ""));
        Logger.d("AnaUtils: Network preference  " + pref.getString("network_preference", "0"));
        Logger.d("AnaUtils: Auto play setting  " + pref.getBoolean("auto_play", false));
        Logger.d("AnaUtils: Battery level policy  " + pref.getString("prefetch_battery_level", "0"));
        Logger.d("AnaUtils: Prefetch storage limit  " + pref.getString("prefetch_storage_limit", "0"));
        Logger.d("AnaUtils: cache fill  " + pref.getLong("last_cache_fill", 0));
        Logger.d("AnaUtils: exp " + pref.getLong("token_expiry", 0));
        Logger.d("AnaUtils: Current server ssl certificate " + pref.getString("sslCertificate", ""));

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // PSS and dirty-page totals for this process, as reported by the platform memory API.
        Debug.MemoryInfo[] memInfoArray = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        if (memInfoArray != null && memInfoArray.length > 0) {
            Logger.d("AnaUtils: Misc " + memInfoArray[0].getTotalPss() + " , "
                    + memInfoArray[0].getTotalPrivateDirty() + " , "
                    + memInfoArray[0].getTotalSharedDirty());
        }

        Logger.d("AnaUtils: id  " + AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context));
    }

    /**
     * Returns the raw stored server setting without the prefix that getVocServer may add.
     */
    public static String getServerIpAddress(Context context) {
        SharedPreferences pref = getSDKSharedPreferences(context);
        String serverIp = pref.getString("server_ip_address", "");
        return "" + serverIp;
    }

    public static String getLookupServerUrl() {
        if ("production".toLowerCase().contains("production")) {
            return "prod-lookup.voc-server.example";
        } else {
            return "lookup.voc-server.example";
        }
    }

    /**
     * Uses the stored thumbnail file if present; otherwise extracts the frame at 5,000,000
     * microseconds (5 seconds) from the local video. Returns null if neither is possible.
     */
    public static Bitmap getVideoThumbnail(AnaFeedItem anaFeed) {
        Bitmap thumbnailImage;
        File thumb_file = new File(AnaConstants.MEDIA_PATH + anaFeed.getThumbFileName());
        if (thumb_file.exists()) {
            thumbnailImage = BitmapFactory.decodeFile(thumb_file.getAbsolutePath());
        } else {
            thumbnailImage = null;
            // The frame extraction path requires API 10 or newer.
            if (isGingerbread_10_OrNewer()) {
                File videoFile = new File(AnaConstants.MEDIA_PATH + anaFeed.getVideoFileName());
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                if (videoFile.exists()) {
                    try {
                        retriever.setDataSource(videoFile.getAbsolutePath());
                        thumbnailImage = retriever.getFrameAtTime(5000000);
                    } catch (Exception e) {
                        Logger.d("AnaUtils: MediaMetadataRetriever got exception:" + e);
                    }
                }
            }
        }
        return thumbnailImage;
    }

    /**
     * Parse-or-default like the other congestion settings: an unparsable string falls back to the
     * default threshold.
     */
    public static long getCongestionResponseThreshold(Context context) {
        String threshold = getSDKSharedPreferences(context)
                .getString("congestion_control_response_threshold",
                        AnaConstants.DEFAULT_SETTINGS_CONGESTION_CONTROL_RESP_THRESHOLD);
        long ithreshold = -1;
        try {
            ithreshold = Long.parseLong(threshold);
        } catch (NumberFormatException ex) {
            ithreshold = Long.parseLong(AnaConstants.DEFAULT_SETTINGS_CONGESTION_CONTROL_RESP_THRESHOLD);
        }
        return ithreshold;
    }

    /**
     * Unparsable values fall back to the default poll interval.
     */
    public static long getCongestionPollInterval(Context context) {
        String interval = getSDKSharedPreferences(context)
                .getString("congestion_control_interval",
                        AnaConstants.DEFAULT_SETTINGS_CONGESTION_CONTROL_INTERVAL);
        long iinterval = -1;
        try {
            iinterval = Long.parseLong(interval);
        } catch (NumberFormatException ex) {
            iinterval = Long.parseLong(AnaConstants.DEFAULT_SETTINGS_CONGESTION_CONTROL_INTERVAL);
        }
        return iinterval;
    }

    /**
     * animType is an animation resource ID; the loaded animation's duration is overridden with the
     * given value.
     */
    public static Animation getAnimationByType(Context context, int animType, long duration) {
        Animation anim = AnimationUtils.loadAnimation(context, animType);
        anim.setDuration(duration);
        return anim;
    }

    /**
     * Stored with apply(), so the write finishes asynchronously.
     */
    public static void setSubscriptionchanged(Context context, boolean changed) {
        SharedPreferences.Editor edit = getSDKSharedPreferences(context).edit();
        edit.putBoolean("subscription_changed", changed);
        edit.apply();
    }

    public static boolean isSubscriptionchanged(Context context) {
        return getSDKSharedPreferences(context).getBoolean("subscription_changed", false);
    }

    public static void setTopicSubscriptionchanged(Context context, boolean changed) {
        SharedPreferences.Editor edit = getSDKSharedPreferences(context).edit();
        edit.putBoolean("topic_subscription_changed", changed);
        edit.apply();
    }

    public static boolean isTopicSubscriptionchanged(Context context) {
        return getSDKSharedPreferences(context).getBoolean("topic_subscription_changed", false);
    }

    /**
     * Prefetch is allowed unless the setting is explicitly false.
     */
    public static boolean isPrefetchAllowed(Context context) {
        return getSDKSharedPreferences(context).getBoolean("prefetch_enabled", true);
    }

    /**
     * "token_expiry" is in seconds and is scaled to milliseconds. A refresh is due once less than
     * an hour (3,600,000 ms) remains, including when the token has already expired. A zero or
     * missing expiry never triggers a refresh.
     */
    public static boolean tokenRefresh(Context context) {
        boolean bRefresh = false;
        long currentTimeInUtc;

        SharedPreferences pref = getSDKSharedPreferences(context);

        long tokenExpiry = pref.getLong("token_expiry", 0);
        if ((tokenExpiry > 0) && (tokenExpiry * 1000L - (currentTimeInUtc = Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis()) < 3600000L)) {
            bRefresh = true;
        }
        return bRefresh;
    }

    public static long getCurrentUTCTimeInMillis() {
        return Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis();
    }

    /**
     * Defaults are in bytes: 3072 KB high and 512 KB low. storeCongestionThresholds overwrites
     * them from server config.
     */
    public static long getLTECongHighThreshold(Context context) {
        return getSDKSharedPreferences(context).getLong("cong_lte_high_threshold", 1024L * 3072L);
    }

    public static long getLTECongLowThreshold(Context context) {
        return getSDKSharedPreferences(context).getLong("cong_lte_low_threshold", 1024L * 512L);
    }

    /**
     * 1,048,576 is 1024 KB and 524,288 is 512 KB.
     */
    public static long get3GCongHighThreshold(Context context) {
        return getSDKSharedPreferences(context).getLong("cong_3g_high_threshold", 1048576L);
    }

    public static long get3GCongLowThreshold(Context context) {
        return getSDKSharedPreferences(context).getLong("cong_3g_low_threshold", 524288L);
    }

    public static long getHSPACongHighThreshold(Context context) {
        return getSDKSharedPreferences(context).getLong("cong_hspa_high_threshold", 1048576L);
    }

    public static long getHSPACongLowThreshold(Context context) {
        return getSDKSharedPreferences(context).getLong("cong_hspa_low_threshold", 524288L);
    }

    /**
     * Used for the "2G" radio entry in storeCongestionThresholds.
     */
    public static long getEDGECongHighThreshold(Context context) {
        return getSDKSharedPreferences(context).getLong("cong_edge_high_threshold", 1024L * 512L);
    }

    public static long getEDGECongLowThreshold(Context context) {
        return getSDKSharedPreferences(context).getLong("cong_edge_low_threshold", 1024L * 256L);
    }

    public static boolean isChromeBook() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("chromium");
    }

    /**
     * Manufacturer match plus a model of exactly "aft" followed by one of s, m or b, because
     * matches() needs the whole lowercased model to match.
     */
    public static boolean isAmazonTv() {
        return ((Build.MANUFACTURER != null) && Build.MANUFACTURER.equalsIgnoreCase("amazon")
                && (Build.MODEL != null) && (Build.MODEL.toLowerCase().matches("aft[smb]")));
    }

    public static boolean isRunningOnTelevision(Context context) {
        return (((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).
                getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /**
     * True for a DRM-protected, resource-ready item whose offline key is not stored, meaning its
     * key must be fetched online.
     */
    public static boolean isOnlineDrmKeyContent(AnaFeedItem anaFeedItem) {
        return (anaFeedItem.getDrmType() != AnaFeedItem.DRM_TYPE_NONE) &&
                anaFeedItem.isResourceReady() &&
                !anaFeedItem.getOfflineDrmKeyStatus();
    }

    /**
     * Maps each radio entry in the config array to its preference keys, multiplying high and low
     * thresholds by 1000. For example highThreshold 3072 is stored as 3,072,000. The changes are
     * applied once after the loop. A malformed entry throws out of the loop, so apply() is skipped
     * and none of the edits are saved.
     */
    public static void storeCongestionThresholds(JSONArray thresholds, SharedPreferences.Editor editor) {

        if (thresholds != null) {
            try {
                // Parse the Thresholds config to fetch different radios
                for (int i = 0; i < thresholds.length(); i++) {
                    // Fetch the Radio
                    JSONObject threshold = thresholds.getJSONObject(i);
                    String radio = threshold.getString("radio");

                    int highThreshold = threshold.getInt("highThreshold");
                    highThreshold = highThreshold * 1000;
                    int lowThreshold = threshold.getInt("lowThreshold");
                    lowThreshold = lowThreshold * 1000;
                    // A missing timeout stays -1, so the stored timeout for that radio is left
                    // unchanged.
                    int radioTimeout = -1;
                    if (threshold.has("timeout")) {
                        radioTimeout = threshold.getInt("timeout");
                    }

                    // Entries with a non-positive threshold are skipped entirely, including their
                    // timeout.
                    if ((lowThreshold <= 0) || (highThreshold <= 0)) {
                        continue;
                    }

                    // Store the values in a shared preference
                    if (radio.equals("2G")) {
                        editor.putLong("cong_edge_low_threshold", lowThreshold);
                        editor.putLong("cong_edge_high_threshold", highThreshold);
                        if (radioTimeout > 0) {
                            editor.putInt("network_quality_2g_timeout", radioTimeout);
                        }
                    }
                    if (radio.equals("3G")) {
                        editor.putLong("cong_3g_low_threshold", lowThreshold);
                        editor.putLong("cong_3g_high_threshold", highThreshold);
                        if (radioTimeout > 0) {
                            editor.putInt("network_quality_3g_timeout", radioTimeout);
                        }
                    } else if (radio.equals("3.5G")) {
                        editor.putLong("cong_hspa_low_threshold", lowThreshold);
                        editor.putLong("cong_hspa_high_threshold", highThreshold);
                        if (radioTimeout > 0) {
                            editor.putInt("network_quality_3_5g_timeout", radioTimeout);
                        }
                    } else if (radio.equals("4G")) {
                        editor.putLong("cong_lte_low_threshold", lowThreshold);
                        editor.putLong("cong_lte_high_threshold", highThreshold);
                        if (radioTimeout > 0) {
                            editor.putInt("network_quality_4g_timeout", radioTimeout);
                        }
                    }
                }
                editor.apply();
            } catch (Exception ex) {
                Logger.e("AnaUtils: storeCongestionThresholds ", ex);
            }
        }
    }

    /**
     * Initialises the native DRM client with the device's Android ID, the server constant and the
     * SDK data path. The returned status is also recorded on the JNI wrapper.
     */
    public static int setupVmx(Context context) {
        int status;
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String dataPath = VocUtils.getDataPath(context);
        AnaMediaJniWrapper ami = AnaMediaJniWrapper.getInstance();
        status = ami.setupVmx(androidId, VERIMATRIX_SERVER, dataPath);
        ami.setVmxInitialized(status);
        return status;
    }

    public static String getNetworkQualityMethod(Context context) {
        return getSDKSharedPreferences(context).getString("network_quality_method",
                "https");
    }

    public static String getNetworkQualityUri(Context context) {
        return getSDKSharedPreferences(context).getString("network_quality_uri",
                "network-quality.example/mobile/v1/network-quality-test");
    }

    public static int getNetworkQualityPingCount(Context context) {
        return getSDKSharedPreferences(context).getInt("network_quality_ping_count",
                AnaConstants.SETTINGS_NETWORK_QUALITY_DEFAULT_PING_COUNT);
    }

    public static int getNetworkQualityPingFrequency(Context context) {
        return getSDKSharedPreferences(context).getInt("network_quality_ping_frequency",
                AnaConstants.SETTINGS_NETWORK_QUALITY_DEFAULT_PING_FREQUENCY);
    }

    public static int getNetworkQualityDuration(Context context) {
        return getSDKSharedPreferences(context).getInt("network_quality_duration",
                AnaConstants.SETTINGS_NETWORK_QUALITY_DEFAULT_DURATION);
    }

    public static int getNetworkQualityFrequency(Context context) {
        return getSDKSharedPreferences(context).getInt("network_quality_frequency",
                AnaConstants.SETTINGS_NETWORK_QUALITY_DEFAULT_FREQUENCY);
    }

    /**
     * Per-radio timeouts default to 1200, 800, 800 and 600. storeCongestionThresholds overwrites
     * them when the config gives a positive timeout.
     */
    public static int get2GTestTimeout(Context context) {
        return getSDKSharedPreferences(context).getInt("network_quality_2g_timeout",
                1200);
    }

    public static int get3GTestTimeout(Context context) {
        return getSDKSharedPreferences(context).getInt("network_quality_3g_timeout",
                800);
    }

    public static int get3_5GTestTimeout(Context context) {
        return getSDKSharedPreferences(context).getInt("network_quality_3_5g_timeout",
                800);
    }

    public static int get4GTestTimeout(Context context) {
        return getSDKSharedPreferences(context).getInt("network_quality_4g_timeout",
                600);
    }

    /**
     * Stored as a string; a non-numeric value throws NumberFormatException to the caller.
     */
    public static int getVideoQualityPreference(Context context) {
        return Integer.parseInt(getSDKSharedPreferences(context).getString("video_quality_preference",
                AnaConstants.SETTINGS_MEDIUM_RESOLUTION));
    }

    /**
     * The default of 0 is what getMaxDurationToCache returns when no feed row overrides it.
     */
    public static int getMaxContentDuration(Context context) {
        return getSDKSharedPreferences(context).getInt("max_content_duration",
                0);
    }

    /**
     * Produces the same radio labels that storeCongestionThresholds reads. Any subtype not listed,
     * including unknown, is treated as "4G".
     */
    public static String getNetworkGen(int networkType) {
        String networkGen;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkGen = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkGen = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkGen = "3.5G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkGen = "4G";
                break;
            default:
                networkGen = "4G";
                break;
        }
        return networkGen;
    }

    /**
     * Returns "" if the telephony service call throws.
     */
    public static String getCarrier(Context context) {
        String carrierName = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = manager.getNetworkOperatorName();
        } catch (Exception e) {
            Logger.e("AnaUtils: Unable to get carrier info: " + e);
        }
        return carrierName;
    }

    /**
     * Falls back to the default shared preferences when copying them to the SDK prefs file failed.
     */
    public static SharedPreferences getSDKSharedPreferences(Context context) {
        SharedPreferences sdkPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sdkPrefs.getBoolean("prefsCopyFailedOnUpgrade", false)) {
            return sdkPrefs;
        }
        return context.getSharedPreferences("com.akamai.android.sdk.PCDPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Runs only when the SDK preference file does not exist yet. It copies the host app's default
     * preference XML into it byte for byte, then records in the default preferences whether the
     * copy succeeded, which getSDKSharedPreferences checks on every call.
     */
    public static void copySharedPrefFileOnUpgrade(Context context) {
        String destPath = VocUtils.getDataPath(context);
        File dest = new File(destPath + "shared_prefs/com.akamai.android.sdk.PCDPreferences.xml");
        if (!dest.exists()) {
            String hostFilename = context.getPackageName() + "_preferences.xml";
            File src = new File(destPath + "shared_prefs/" + hostFilename);
            FileChannel source = null;
            FileChannel destination = null;
            try {
                // The empty destination is created before the copy. After a failed copy it remains
                // on disk, so later calls skip the copy and the failure flag stays set.
                dest.createNewFile();
                source = new FileInputStream(src).getChannel();
                destination = new FileOutputStream(dest).getChannel();
                destination.transferFrom(source, 0, source.size());
                // Copy succeeded, so the prefs are read from the SDK prefs file.
                PreferenceManager.getDefaultSharedPreferences(context).edit().
                        putBoolean("prefsCopyFailedOnUpgrade", false).apply();
            } catch (Exception e) {
                // Copy failed, so the prefs keep being read from the default prefs file.
                PreferenceManager.getDefaultSharedPreferences(context).edit().
                        putBoolean("prefsCopyFailedOnUpgrade", true).apply();
                Logger.e("AnaUtils: Cannot make a copy of default preference file : " + e);
            } finally {
                try {
                    if (source != null) {
                        source.close();
                    }
                    if (destination != null) {
                        destination.close();
                    }
                } catch (Exception exception) {
                    // no need to handle
                }
            }
        }
    }

    /**
     * Moves every file whose name contains "_key" from the media folder to the app downloads
     * folder. A source is deleted only after a non-zero transfer. The result is stored as
     * "hlsKeysCopyFailedOnUpgrade", which is false when there is no folder or nothing to read, and
     * stays true if an exception interrupts the loop.
     */
    public static void moveHLSKeysToAppFolder(Context context) {
        boolean hlsKeysCopyFailed = true;
        try {
            String mediaPath = VocUtils.getMediaPath(context, null);
            File mediaPathFolder = new File(mediaPath);
            if (mediaPathFolder.exists() && mediaPathFolder.isDirectory()) {
                String appDataPath = getAppDownloadPath(context);
                File[] files = mediaPathFolder.listFiles();
                if (files != null) {
                    boolean copyFailed = false;
                    for (File hlsFile : files) {
                        if (hlsFile.getName().contains("_key")) {
                            File dest = new File(appDataPath + hlsFile.getName());
                            FileChannel source = new FileInputStream(hlsFile).getChannel();
                            FileChannel destination = new FileOutputStream(dest).getChannel();
                            long bytesTransferred = source.transferTo(0, source.size(), destination);
                            if (bytesTransferred > 0) {
                                hlsFile.delete();
                            } else {
                                copyFailed = true;
                            }
                        }
                    }
                    hlsKeysCopyFailed = copyFailed;
                } else {
                    hlsKeysCopyFailed = false;
                }
            } else {
                hlsKeysCopyFailed = false;
            }
        } catch (Exception ex) {
            Logger.e("AnaUtils HLS keys copy failed " + ex);
        }
        getSDKSharedPreferences(context).edit().putBoolean("hlsKeysCopyFailedOnUpgrade",
                hlsKeysCopyFailed).apply();
    }

    /**
     * Returns an SQL ORDER BY clause. With prefetch disabled, status is sorted descending and then
     * by mark time. Otherwise the stored order picks newest-first or priority-then-newest. An
     * unrecognised stored value returns null.
     */
    public static String getDownloadOrderClause(Context context) {
        if (!AnaUtils.isPrefetchAllowed(context)) {
            return "status" + " DESC, " +
                    "markForDownloadTimestamp" + " ASC ";
        }
        String downloadOrder =
                getSDKSharedPreferences(context).getString("downloadOrder", "timestampOrder");

        switch (downloadOrder) {
            case "timestampOrder":
                return "timestamp" + " DESC";
            case "priorityOrder":
                return "priority" + " ASC, " +
                        "timestamp" + " DESC";
        }

        return null;
    }

    /**
     * Defaults to least-frequently-used when nothing is stored.
     */
    public static AkaEvictionStrategy getEvictionStrategy(Context context) {
        String strategy = getSDKSharedPreferences(context).getString("eviction_strategy",
                AkaEvictionStrategy.Least_Frequently_Used.getShortName());

        return AkaEvictionStrategy.get(strategy);
    }

    /**
     * Creates the folder on demand, so callers can write into the returned path directly. The path
     * ends with a slash, so file names are appended without a separator.
     */
    public static String getAppDownloadPath(Context context) {
        String appDownloadsPath = VocUtils.getDataPath(context) + "app_downloads/";
        File folder = new File(appDownloadsPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return appDownloadsPath;
    }

    /**
     * A null feed type throws NullPointerException.
     */
    public static boolean isFeedTypeHLSOrDASH(String feedType) {
        return (feedType.equals("m3u8")
                || feedType.equals("mpd"));
    }

    /**
     * Starts from the global maximum content duration. A feed's own value replaces it only while
     * that feed's row has STATUS_MARKED_FOR_DOWNLOAD. An empty ID or a missing row keeps the
     * global value.
     */
    public static int getMaxDurationToCache(Context context, String feedId) {
        int maxDurationToCache = getMaxContentDuration(context);
        if (!TextUtils.isEmpty(feedId)) {
            String[] projection = {"maxdurationtocache", "status"};
            String[] selectionArgs = {feedId};
            Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                    projection, "_id" + "=?",
                    selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(1);
                    if (status == AnaFeedItem.STATUS_MARKED_FOR_DOWNLOAD) {
                        maxDurationToCache = cursor.getInt(0);
                    }
                }
                cursor.close();
            }
        }
        return maxDurationToCache;
    }

    /**
     * The stored list is comma-separated, so "a,b" gives two paths and a missing or empty value
     * gives an empty list.
     */
    public static ArrayList<String> getAllContentPaths(Context context) {
        String contentPaths = getSDKSharedPreferences(context).
                getString("contentPaths", null);
        ArrayList<String> contentPathList = new ArrayList<>();
        if (!TextUtils.isEmpty(contentPaths)) {
            String[] paths = contentPaths.split(",");
            for (String path : paths) {
                contentPathList.add(path);
            }
        }
        return contentPathList;
    }

    /**
     * From Lollipop on, reads the buffer sizes from the LinkProperties of the first connected
     * network of the same type, using reflection. On API 15 to 20 it reads the matching system
     * property instead. Returns "" when the network is not connected or nothing can be read.
     */
    public static String getTcpBuffSizes(ConnectivityManager connectivityManager,
                                         Context context, NetworkInfo networkInfo) {
        String tcpBuffSizes = "";
        if (networkInfo != null && networkInfo.isConnected()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] allnetworks = connectivityManager.getAllNetworks();
                for (Network network : allnetworks) {
                    NetworkInfo netinfo = connectivityManager.getNetworkInfo(network);
                    if ((netinfo != null) && (netinfo.getType() == networkInfo.getType()) &&
                            netinfo.isConnected()) {
                        LinkProperties lp = connectivityManager.getLinkProperties(network);
                        try {
                            // Reflection is used because getTcpBufferSizes is not part of the
                            // public SDK surface; failures are logged and leave the result empty.
                            Method m = lp.getClass().getMethod("getTcpBufferSizes",
                                    new Class<?>[0]);
                            tcpBuffSizes = (String) m.invoke(lp, new Object[0]);
                        } catch (Exception ex) {
                            Logger.d("AnaUtils: getTcpBuffSizes(): " + ex);
                        }
                        break;
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                String tcpBufProperty = "";
                if (AnaUtils.isWifiConnected(context)) {
                    tcpBufProperty = "net.tcp.buffersize.wifi";
                } else if (AnaUtils.isCellularConnected(context) && (networkInfo != null)) {
                    tcpBufProperty = getTcpBufferProperty(networkInfo.getSubtype());
                }
                if (!TextUtils.isEmpty(tcpBufProperty)) {
                    try {
                        tcpBuffSizes = getProperty(tcpBufProperty);
                    } catch (Exception ex) {
                        Logger.d("AnaUtils: getTcpBufferSize(): " + ex);
                    }
                }
            }
        }
        return tcpBuffSizes;
    }

    /**
     * Runs getprop and returns all output lines, each followed by "\n", so a single value comes
     * back with a trailing newline. Errors yield what was read so far or "". The process is
     * destroyed in every case.
     */
    public static String getProperty(String property) {
        String netTcpProperty = "";
        Process prop = null;
        try {
            prop = Runtime.getRuntime().exec("/system/bin/getprop " + property);
            BufferedReader bufferedReader =
                    new BufferedReader(new InputStreamReader(prop.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line = null;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
            } catch (IOException e) {
                Logger.d("AnaUtils: getProperty " + e);
            }
            Logger.dd("AnaUtils: getProperty(): " + builder);
            netTcpProperty = builder.toString();
        } catch (Exception e) {
            Logger.d("AnaUtils: getProperty " + e);
        } finally {
            if (prop != null) {
                try {
                    prop.destroy();
                } catch (Exception exception) {
                    // no need to handle
                }
            }
        }
        return netTcpProperty;
    }

    /**
     * UMTS and LTE share the UMTS property. Subtypes not listed return "", and getTcpBuffSizes
     * then skips the lookup.
     */
    public static String getTcpBufferProperty(int subtype) {
        String netTcpProperty = "";
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
                netTcpProperty = "net.tcp.buffersize.edge";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                netTcpProperty = "net.tcp.buffersize.evdo";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                netTcpProperty = "net.tcp.buffersize.gprs";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                netTcpProperty = "net.tcp.buffersize.hsdpa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                netTcpProperty = "net.tcp.buffersize.hspa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                netTcpProperty = "net.tcp.buffersize.hsupa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                netTcpProperty = "net.tcp.buffersize.hspap";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_LTE:
                netTcpProperty = "net.tcp.buffersize.umts";
                break;
        }
        return netTcpProperty;
    }

    /**
     * Integer codes for storage; getDrmType is its inverse, and any unlisted type maps to 0.
     */
    public static int getDrmStatus(AnaMediaPlayer.DRM_TYPE drmType) {
        int status = 0;
        switch (drmType) {
            case VERIMATRIX:
                status = 1;
                break;
            case DRM_ADOBE:
                status = 2;
                break;
            case DRM_OTHER:
                status = 3;
                break;
        }
        return status;
    }

    /**
     * Codes other than 1 to 3 map to DRM_NONE.
     */
    public static AnaMediaPlayer.DRM_TYPE getDrmType(int status) {
        AnaMediaPlayer.DRM_TYPE drmType = AnaMediaPlayer.DRM_TYPE.DRM_NONE;
        switch (status) {
            case 1:
                drmType = AnaMediaPlayer.DRM_TYPE.VERIMATRIX;
                break;
            case 2:
                drmType = AnaMediaPlayer.DRM_TYPE.DRM_ADOBE;
                break;
            case 3:
                drmType = AnaMediaPlayer.DRM_TYPE.DRM_OTHER;
                break;

        }
        return drmType;
    }

    public static boolean isGingerbread_10_OrNewer(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1);
    }

    public static boolean isHoneycomb_11_OrNewer(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    public static boolean isIceCreamSandwich_14_OrNewer () {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    /**
     * Cached progress keyed by feed ID and shared between sendDownloadData and getDownloadStatus.
     * An entry is removed once the feed is ready or has no bytes left.
     */
    private static Map<String, AnaFeedDownloadStatus> feedDownloadStatuses = new HashMap<>();

    private static final String[] carrierMccMncCodes = {
            "235-02","234-30", "234-31", "234-32", "234-33", "234-34"
    };

    /**
     * Updates the cached progress for a feed and forwards it to DownloadStatusUpdater, at most
     * once per status interval while a download is under way. The ETA is secs * bytesRemaining /
     * (1000 * downloadedBytes). For example secs 20,000, remaining 30,000,000 and downloaded
     * 10,000,000 give 60; with nothing downloaded the ETA is 0.
     */
    public static void sendDownloadData(Context context, String feedId, long downloadedBytes, long secs) {
        boolean isCallBackEnabled;
        AnaFeedItem anaFeedItem = AnaFeedController.getAnaFeedItem(context, feedId);
        long bytesRemaining = anaFeedItem.getSize() - downloadedBytes;
        // Clamped because the downloaded count can exceed the item's recorded size.
        if (bytesRemaining < 0) {
            bytesRemaining = 0;
        }
        long eta = downloadedBytes > 0 ? (secs * bytesRemaining) / (1000 * downloadedBytes) : 0;
        AnaFeedDownloadStatus feedDownloadStatus = feedDownloadStatuses.get(anaFeedItem.getId());
        if (feedDownloadStatus == null) {
            feedDownloadStatus = new AnaFeedDownloadStatus();
        }
        long timeStamp = feedDownloadStatus.getRefreshTimeStamp();

        long now = System.currentTimeMillis();

        feedDownloadStatus.setBytesDownloaded(downloadedBytes);
        feedDownloadStatus.setBytesRemaining(bytesRemaining);
        feedDownloadStatus.setEta(eta);

        // Only unfinished downloads stay cached, so getDownloadStatus falls back to the finished
        // state afterwards.
        if (bytesRemaining != 0 && !anaFeedItem.isResourceReady()) {
            feedDownloadStatuses.put(anaFeedItem.getId(), feedDownloadStatus);
        } else {
            feedDownloadStatuses.remove(anaFeedItem.getId());
        }

        // Throttles callbacks. The first update, completion, an unknown size and a resource-ready
        // item are always delivered; other updates wait until the interval since the last delivery
        // has passed.
        if (anaFeedItem.getBytesDownloaded() > 0 && bytesRemaining != 0 && anaFeedItem.getSize() > 0
                && (((now - timeStamp) < VocUtils.getDownloadStatusInterval())
                && !anaFeedItem.isResourceReady())) {
            return;
        }

        // Call back should be sent only if client is not gfntv.
        isCallBackEnabled = AnaUtils.getSDKContext(context.getApplicationContext())
                != AnaConstants.SDK_CTX_WEBEX_SDK;
        if (isCallBackEnabled) {
            // The delivery time is written to the status object, which stays in the map for
            // unfinished downloads, so the next call can measure the interval.
            feedDownloadStatus.setRefreshTimeStamp(now);
            DownloadStatusUpdater.onFeedDownloadStatus(context, anaFeedItem.getId(), downloadedBytes,bytesRemaining,eta);
        }
    }

    /**
     * A null item yields an empty status. A ready item is reported complete with its on-disk size.
     * Otherwise the cached status is returned if present, or one is computed from disk with ETA -1
     * and then cached.
     */
    public static AnaFeedDownloadStatus getDownloadStatus(Context context, AnaFeedItem anaFeedItem) {
        AnaFeedDownloadStatus feedDownloadStatus = new AnaFeedDownloadStatus();

        if (anaFeedItem != null) {
            if (anaFeedItem.isResourceReady()) {
                feedDownloadStatus.setBytesDownloaded(getBytesDownloaded(context, anaFeedItem));
                feedDownloadStatus.setBytesRemaining(0);
                feedDownloadStatus.setEta(0);
                feedDownloadStatus.setDownloadComplete(true);
            } else {
                if (feedDownloadStatuses.containsKey(anaFeedItem.getId())) {
                    return feedDownloadStatuses.get(anaFeedItem.getId());
                }

                long bytesDownloaded = getBytesDownloaded(context, anaFeedItem);
                long bytesRemaining = anaFeedItem.getSize() - bytesDownloaded;
                if (bytesRemaining < 0) {
                    bytesRemaining = 0;
                }

                long eta = -1;

                feedDownloadStatus.setBytesDownloaded(bytesDownloaded);
                feedDownloadStatus.setBytesRemaining(bytesRemaining);
                feedDownloadStatus.setEta(eta);
                feedDownloadStatuses.put(anaFeedItem.getId(), feedDownloadStatus);
            }
        }

        return feedDownloadStatus;
    }

    /**
     * HLS and DASH content is spread over several files, so their sizes are summed; other types
     * use the single video file.
     */
    public static long getBytesDownloaded(Context context, AnaFeedItem anaFeedItem) {
        long bytesDownloaded = 0;
        if (anaFeedItem.getType().equals("m3u8")) {
            bytesDownloaded = getCachedFeedSizeHls(context, anaFeedItem);
        } else if (anaFeedItem.getType().equals("mpd")) {
            bytesDownloaded = getCachedFeedSizeDash(context, anaFeedItem);
        } else {
            File videoFile = new File(getVideoFilePath(context, anaFeedItem));
            if (videoFile.exists()) {
                bytesDownloaded = videoFile.length();
            }
        }
        return bytesDownloaded;
    }

    public static String getVideoFilePath(Context context, AnaFeedItem anaFeedItem) {
        return (new File(VocUtils.getMediaPath(context, anaFeedItem) + anaFeedItem.getVideoFileName())).getPath();
    }

    public static long getCachedFeedSizeHls(Context context, AnaFeedItem anaFeedItem) {
        if (anaFeedItem == null) {
            return 0;
        }
        String cachedFilePath = VocUtils.getMediaPath(context, anaFeedItem);
        long cachedFeedLengthHLS = 0;
        File mediaPathFolder = new File(cachedFilePath);
        if (mediaPathFolder.exists()) {
            File[] files = mediaPathFolder.listFiles();
            if (files != null) {
                for (File hlsFile : files) {
                    // Any file whose name contains the video file name counts, so segment files
                    // named after it are included.
                    if (hlsFile.getName().contains(anaFeedItem.getVideoFileName())) {
                        cachedFeedLengthHLS = cachedFeedLengthHLS + hlsFile.length();
                    }
                }
            }
        }
        return cachedFeedLengthHLS;
    }

    public static long getCachedFeedSizeDash(Context context, AnaFeedItem anaFeedItem) {
        if (anaFeedItem == null) {
            return 0;
        }
        String cachedFilePath = VocUtils.getMediaPath(context, anaFeedItem);
        long cachedFeedLengthDash = 0;
        File mediaPathFolder = new File(cachedFilePath);
        if (mediaPathFolder.exists()) {
            File[] files = mediaPathFolder.listFiles();
            if (files != null) {
                for (File dashFile : files) {
                    // DASH uses a prefix match, so only files whose names start with the video
                    // file name count.
                    if (dashFile.getName().startsWith(anaFeedItem.getVideoFileName())) {
                        cachedFeedLengthDash = cachedFeedLengthDash + dashFile.length();
                    }
                }
            }
        }
        return cachedFeedLengthDash;
    }

    public static boolean isWatchNow(Context context) {
        return context.getPackageName().equals("com.akamai.anaina");
    }

    /**
     * Chooses and records the storage path for a feed download, or returns null when the required
     * storage has no room. A feed already in progress stays where it is if space allows. Otherwise
     * the path follows the feed's storage preference. With the default preference the path is
     * picked by size, and partial files are deleted if the feed moves.
     */
    @Nullable
    public static String getSourcePathForfeedItem(Context context, AnaFeedItem anaFeedItem,
                                                  long cacheFileSize) {
        boolean checkAvailableStorage = false;

        String intOrExtSDPath = AnaDiskUtils.getInternalStoragePath(context);
        String feedSourcePath = anaFeedItem.getSourcePath();

        // Under the excluded SDK context none of this selection runs, and the internal storage
        // path is used.
        if (AnaUtils.getSDKContext(context) != AnaConstants.SDK_CTX_WEBEX_SDK) {
            StoragePreference storagePreference = anaFeedItem.getStoragePreference();
            // If a feed item is already downloading,
            // continue from existing source path only if there is enough storage
            if (!TextUtils.isEmpty(feedSourcePath)) {
                File videoFile = new File(feedSourcePath + anaFeedItem.getVideoFileName());
                File tempVideoFile = new File(feedSourcePath + anaFeedItem.getVideoFileName() + "_temp");
                if (videoFile.exists() || tempVideoFile.exists()) {
                    if (AnaDiskUtils.isCacheStorageAvailable(cacheFileSize,
                            feedSourcePath, context, feedSourcePath.equals(intOrExtSDPath))) {
                        return feedSourcePath;
                    } else {
                        // Only the default preference may relocate; explicit internal or external
                        // choices fall through to their own checks below.
                        if(storagePreference == StoragePreference.PCD_DEFAULT)
                            checkAvailableStorage = true;
                    }
                }
            }

            if (storagePreference == StoragePreference.EXTERNAL) {
                intOrExtSDPath = AnaDiskUtils.getRemovableStoragePath(context, true);
                if (TextUtils.isEmpty(intOrExtSDPath) || !AnaDiskUtils.isCacheStorageAvailable(cacheFileSize,
                        intOrExtSDPath, context, false)) {
                    return null;
                }
            } else if (storagePreference == StoragePreference.INTERNAL) {
                if (!AnaDiskUtils.isCacheStorageAvailable(cacheFileSize,
                        intOrExtSDPath, context, true)) {
                    return null;
                }
            } else {
                if (checkAvailableStorage) {
                    // Include the data the feed has already downloaded
                    long downloaded_bytes = getBytesDownloaded(context, anaFeedItem);
                    intOrExtSDPath = AnaDiskUtils.getIntOrExtSDPathBySize(context,
                            cacheFileSize + downloaded_bytes);
                } else {
                    intOrExtSDPath = AnaDiskUtils.getIntOrExtSDPathBySize(context, cacheFileSize);
                }

                // Delete the partially downloaded files if the feed item moves to another storage.
                if (checkAvailableStorage && intOrExtSDPath != null && (!intOrExtSDPath.equals(feedSourcePath))) {
                    AnaFeedController.deleteFeedInFileSystem(context, anaFeedItem, true, false);
                }
            }
        }

        // The new path is saved on both the item and its provider row, so later calls see it as
        // the existing source path.
        if (((intOrExtSDPath != null) && (!anaFeedItem.getSourcePath().equals(intOrExtSDPath)))) {
            // Set the new sourcePath for downloading the feed item.
            anaFeedItem.setSourcePath(intOrExtSDPath);
            ContentValues values = new ContentValues();
            values.put("sourcePath", intOrExtSDPath);
            context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + anaFeedItem.getId()),
                    values, null, null);
        }

        return intOrExtSDPath;
    }

    /**
     * Handles removal of the storage that holds content. For an active registration it marks the
     * removal as pending, clears any pending move, and then either clears and resyncs or resets
     * the affected feeds. Observers are notified of the removal even when the registration is not
     * active.
     */
    public static void handleBadStorageRemoval(Context context, String contentPaths) {
        Logger.d("AnaUtils: handleBadStorageRemoval");
        VocService vocService = VocService.createVocService(context);
        VocConfigBuilder vocConfigBuilder = new VocConfigBuilder(context);
        try {
            if (vocService.getRegistrationStatus().isActive()) {
                vocConfigBuilder.mediaPath(null);

                // The Watch Now app clears and resyncs; other apps reset the feeds on the removed storage.
                VocUtils.pendingSdCardRemoveHandle(context, true);
                VocUtils.persistPendingMoveState(context, false, "", "");
                if (context.getPackageName().equalsIgnoreCase("com.akamai.anaina")) {
                    VocUtils.clearAndSync(context);
                } else {
                    resetFeedsAfterStorageRemoval(context, contentPaths);
                }
            }

            AnaRemovableStorageHandler.getInstance().
                    notifyObservers(AnaRemovableStorageActionObservable.
                            AnaRemovableStorageActions.ENABLED_STORAGE_REMOVED);
        } catch (Exception e) {
            Logger.e("VocContentScheduler: Exception triggering cache fill", e);
        }
    }

    /**
     * Resets every feed row whose sourcePath equals contentPaths exactly to a paused, failed,
     * not-ready state with no source path and the default storage preference. It also clears the
     * "sdcardAvailable" setting.
     */
    private static void resetFeedsAfterStorageRemoval (Context context, String contentPaths) {
        AnaUtils.getSDKSharedPreferences(context).edit().putString("sdcardAvailable", "").apply();
        ContentValues contentValues = new ContentValues();
        // The whole contentPaths string is one selection argument, so a comma-separated list
        // matches only a row storing that exact string.
        String[] sourcePath = {contentPaths};
        contentValues.put("status", AnaFeedItem.STATUS_DEFAULT);
        contentValues.put("paused", true);
        contentValues.put("resourceready", false);
        contentValues.put("downloadState", VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_FAILED);
        contentValues.put("bytesDownloaded", 0);
        contentValues.put("downloadFailureErrorCode", VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED);
        contentValues.put("downloadCompletionTimestamp", 0);
        contentValues.put("sourcePath", "");
        contentValues.put("storagePreference", StoragePreference.PCD_DEFAULT.name());
        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
                contentValues, "sourcePath" + "=?", sourcePath);
    }

    /**
     * Picks the stream whose preferred bitrate is closest to the measured bandwidth, breaking ties
     * by highest quality. For example, with bandwidth 1,000,000, streams at 800,000 and 1,200,000
     * are both 200,000 away, so the higher-quality one wins. Streams lacking a type, a URL or a
     * known size are skipped. Each stream's type is normalised in place.
     */
    public static AnaFeedStream getSelectedStream(ArrayList<AnaFeedStream> anaFeedStreams, long lastJittredBw) {
        AnaFeedStream anaFeedStream = null;
        if (anaFeedStreams != null && anaFeedStreams.size() > 0) {
            TreeMap<Long, ArrayList<AnaFeedStream>> qualityToBandwidthMap =
                    new TreeMap<>();
            for (AnaFeedStream feedStream : anaFeedStreams) {
                try {
                    if ((!TextUtils.isEmpty(feedStream.getType()) && !TextUtils.isEmpty(feedStream.getUrl())) && feedStream.getSize() != -1) {
                        String feedType = null;

                        if (feedStream.getType().contains("m3u8")) {
                            feedType = "m3u8";
                            if (feedStream.getPreferredBitrate() == -1) {
                                // HLS and DASH streams with an unknown bitrate get 1,048,576;
                                // plain streams keep -1, which ranks them by a distance of
                                // bandwidth + 1.
                                feedStream.setPreferredBitrate(1048576);
                            }
                        } else if (feedStream.getType().contains("mpd")) {
                            feedType = "mpd";
                            if (feedStream.getPreferredBitrate() == -1) {
                                feedStream.setPreferredBitrate(1048576);
                            }
                        } else {
                            feedType = "mp4";
                        }
                        feedStream.setType(feedType);
                        // after the default bitrate above, so an unknown (-1) one is ranked by it
                        long preferredBandwidth = Math.abs(feedStream.getPreferredBitrate() - lastJittredBw);

                        if (qualityToBandwidthMap.containsKey(preferredBandwidth)) {
                            ArrayList<AnaFeedStream> anaFeedStreamArrList = qualityToBandwidthMap.get(preferredBandwidth);
                            anaFeedStreamArrList.add(feedStream);
                            qualityToBandwidthMap.put(preferredBandwidth, anaFeedStreamArrList);
                        } else {
                            ArrayList<AnaFeedStream> anaFeedStreamArrList = new ArrayList<>();
                            anaFeedStreamArrList.add(feedStream);
                            qualityToBandwidthMap.put(preferredBandwidth, anaFeedStreamArrList);
                        }
                    }
                } catch (Exception ex) {
                    Logger.d("AnaUtils: getSelectedStream: " + ex);
                }
            }

            // TreeMap keys are in ascending order, so the first key is the smallest bandwidth
            // distance.
            Iterator it = qualityToBandwidthMap.keySet().iterator();
            ArrayList<AnaFeedStream> anaFeedStreamArrList;

            if (it.hasNext()) {
                anaFeedStreamArrList = qualityToBandwidthMap.get(it.next());
                int highestQuality = Integer.MIN_VALUE;
                Iterator<AnaFeedStream> streamIt = anaFeedStreamArrList.iterator();
                while (streamIt.hasNext()) {
                    AnaFeedStream feedStream = streamIt.next();
                    if (feedStream.getQuality() > highestQuality) {
                        highestQuality = feedStream.getQuality();
                        anaFeedStream = feedStream;
                    }
                }
            }
        }

        return anaFeedStream;
    }

    /**
     * On first run, detected by the absence of "server_ip_address", it seeds the default settings.
     * Later runs only add "sdk_version" if it is missing, so user-changed values are never
     * overwritten.
     */
    public static void loadDefaultPrefs(Context context) {
        SharedPreferences pref = getSDKSharedPreferences(context);
        // Load the default prefs only if no server address is stored yet
        if (!pref.contains("server_ip_address")) {
            Logger.d("AnaUtils: loading default prefs");
            // Save the default value
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("server_ip_address", "voc-server.example");
            edit.putString("network_preference", "2");
            edit.putString("prefetch_battery_level", "30");
            edit.putString("content_relevance", "3");
            edit.putBoolean("prefetch_battery_charging", false);
            edit.putString("prefetch_storage_limit", "3");
            edit.putString("file_limit", "100");
            edit.putString("sdk_version", getBuildVersion());
            edit.apply();

        } else if (!pref.contains("sdk_version")) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("sdk_version", getBuildVersion());
            edit.apply();
        }
    }

    /**
     * Looks up the quality of the feed's stream whose preferred-stream column equals the item's
     * preferred bitrate. It falls back to medium resolution when the item is null or no row
     * matches.
     */
    public static int getPreferredQuality(Context context, AnaFeedItem anaFeedItem) {
        int quality = Integer.valueOf(AnaConstants.SETTINGS_MEDIUM_RESOLUTION);

        if (anaFeedItem != null) {
            String[] projection = {"quality"};
            Cursor cursor = context.getContentResolver().query(AnaProviderContract.FEED_STREAM_URI,
                    projection, "feedid" + " =? and " +
                            "preferredstream" + "=?",
                    new String[]{anaFeedItem.getId(), Integer.toString(anaFeedItem.getPreferredBitrate())},
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    quality = cursor.getInt(0);
                }
                cursor.close();
            }
        }

        return quality;
    }

    public static int getSDKContext(Context context) {
        // SDK_CTX_UNKNOWN is returned until a context has been stored.
        return getSDKSharedPreferences(context).getInt("sdk_ctx", AnaConstants.SDK_CTX_UNKNOWN);
    }

    /**
     * True only when the theme's assets and JSON are both downloaded, its URL and ID are
     * non-empty, and the ID matches a fixed theme name, ignoring case.
     */
    public static boolean isAppThemeGfntv(Context context) {
        SharedPreferences themeSharedPrefs = context.getSharedPreferences("themeSharedPrefs", Context.MODE_PRIVATE);
        boolean isThemeAssetsReady = themeSharedPrefs.getBoolean("areAssetsDownloaded", false) &&
                themeSharedPrefs.getBoolean("isJsonDownloaded", false);
        boolean isThemeReady = !themeSharedPrefs.getString("themeURL", "").isEmpty() &&
                !themeSharedPrefs.getString("themeID", "").isEmpty() && isThemeAssetsReady;
        return isThemeReady && themeSharedPrefs.getString("themeID", "").equalsIgnoreCase("gfntv");
    }

    /**
     * Parses the feed row's "billingheaders" JSON object into a header map. A missing row, a null
     * column or invalid JSON gives an empty map. Values are read as strings, so non-string JSON
     * values are converted to their text form.
     */
    public static HashMap<String, String> getBillingHeaders(Context context, String id) {
        HashMap<String, String> headers = new HashMap<String, String>();
        if (context != null && !TextUtils.isEmpty(id)) {
            String bh = "billingheaders";
            String[] projection = {bh};
            Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
            String selection = "_id" + "=?";
            String[] selectionArgs = {id};
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    int billingHeaderIndex = cursor.getColumnIndex(bh);
                    try {
                        String billingHeadersValue = cursor.getString(billingHeaderIndex);
                        if (billingHeadersValue != null) {
                            JSONObject billingHeadersjson = new JSONObject(billingHeadersValue);

                            Iterator<?> keys = billingHeadersjson.keys();

                            while( keys.hasNext() ) {
                                String key = (String)keys.next();
                                if (key != null && billingHeadersjson.getString(key) != null) {
                                    headers.put(key, billingHeadersjson.getString(key));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        //Do nothing
                    }
                }
                cursor.close();
            }
        }
        return headers;
    }

    public static boolean isDisplayInProgressVideosEnabled(Context context) {
        return getSDKSharedPreferences(context).getBoolean("display_in_progress_videos", true);
    }

    /**
     * Returns an empty object when nothing is stored or the stored text is not valid JSON, never
     * null.
     */
    public static JSONObject getServerState(Context context) {
        JSONObject serverState = new JSONObject();
        try {
            String jsonStrState =  getSDKSharedPreferences(context).getString("server_state","");
            if (!TextUtils.isEmpty(jsonStrState)) {
                serverState = new JSONObject(jsonStrState);
            }
        } catch (JSONException ex) {
            //Do nothing
        }
        return serverState;
    }

    /**
     * Both conditions must hold: registration is being delayed, and the last lookup is less than
     * ONE_DAY_IN_MS old. A lookup timestamp of 0 therefore never counts.
     */
    public static boolean isLookupDone(Context context) {
        SharedPreferences pref = getSDKSharedPreferences(context);
        boolean delayRegistration = pref.getBoolean("delay_registration", false);
        long lookupTimeStamp = pref.getLong("lookup_ts", 0);
        // A lookup is valid for one day
        return delayRegistration && System.currentTimeMillis() - lookupTimeStamp < AnaConstants.ONE_DAY_IN_MS;
    }

    /**
     * Logs the build fields, then matches them against known emulator fingerprints, models,
     * manufacturers, devices, products and brands. An exception, such as a null field, gives
     * false.
     */
    public static boolean isEmulator() {
        try {
            Logger.d("AnaUtilsPRODUCT:" + Build.PRODUCT);
            Logger.d("AnaUtilsMANUFACTURER :" + Build.MANUFACTURER);
            Logger.d("AnaUtilsBRAND :" + Build.BRAND);
            Logger.d("AnaUtilsDEVICE :" + Build.DEVICE);
            Logger.d("AnaUtilsMODEL :" + Build.MODEL);
            Logger.d("AnaUtilsFINGERPRINT :" + Build.FINGERPRINT);
            return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.MANUFACTURER.equals("unknown")
                || Build.DEVICE.startsWith("generic")
                || Build.DEVICE.equals("vbox86p")
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.equals("vbox86p")
                || Build.PRODUCT.equals("sdk_google_phone_x86")
                || Build.BRAND.contains("generic");
        } catch(Exception ex) {
            return false;
        }
    }
}
