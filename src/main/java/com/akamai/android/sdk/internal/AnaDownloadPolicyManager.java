/*
 * Decides whether the SDK may prefetch media now, and whether a given object may be downloaded, by
 * combining stored preferences with live device state: connectivity, charging, battery level,
 * cache usage and the UTC clock. isDownloadPermitted gates on network preference, time of day and
 * battery, while isDownloadPermittedForSize gates one item on cache space, cellular priority and
 * the daily byte quota. updateDayUsage records bytes after a download, and verifyDayUsageTimestamp
 * zeroes the counters when the UTC day changes. Both share the same preference keys, and
 * use_new_quota_values chooses between one combined counter and separate Wi-Fi and cellular
 * counters.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class AnaDownloadPolicyManager {
    private static String TAG = AnaDownloadPolicyManager.class.getSimpleName();

    // policy result
    public static final int POLICY_OK = 0;
    /**
     * Non-zero codes say why a download is refused; getPolicyDescription turns each into log text.
     */
    public static final int POLICY_LOW_BATTERY = 1;
    public static final int POLICY_NO_WIFI = 2;
    public static final int POLICY_NOT_CHARGING = 3;
    public static final int POLICY_CACHE_FULL = 4;
    public static final int POLICY_NO_NETWORK = 5;
    public static final int POLICY_TOD_NOT_ALLOWED = 6;
    public static final int POLICY_DOWNLOAD_NOT_PERMITTED = 7;
    public static final int POLICY_DAY_LIMIT_REACHED = 8;
    public static final int POLICY_INVALID_PRIORITY_FOR_CELL = 9;
    public static final int POLICY_DAY_RESIDUAL_LIMIT_REACHED = 10;

    // prefetch defaults
    public static final int PREFETCH_LIMIT_DEFAULT = 3;

    /**
     * Values of the network_preference setting, matched by the switch in isDownloadPermitted; any
     * other value, including the stored default 0, allows every network type.
     */
    public static final int WIFI_ONLY = 1;
    public static final int WIFI_AND_CELLULAR = 2;
    public static final int WIFI_AND_CELLULAR_WHEN_CHARGING = 3;
    public static final int NO_DOWNLOAD = 4;
    public static final int WIFI_AND_3G = 5;
    public static final int CELLULAR_ONLY = 6;

    // content relevance buckets
    public static final int CONTENT_RELEVANCE_HIGH = 1;
    public static final int CONTENT_RELEVANCE_MEDIUM = 2;
    public static final int CONTENT_RELEVANCE_LOW = 3;

    /**
     * HIGH relevance accepts priorities up to 4 and MEDIUM up to 7; PRIORITY_LOW_MAX is also the
     * line above which isAllowedOnCellular restricts an item.
     */
    public static final int PRIORITY_HIGH_MAX = 4;
    public static final int PRIORITY_MED_MAX = 7;
    public static final int PRIORITY_LOW_MAX = 10;

    // if the cache usage is not above this threshold, cache is considered to be at safe limit
    public static final int CACHE_SAFE_LIMIT_PERCENTAGE = 50;

    // if the cache usage is at or above this threshold, cache is considered to be at threshold
    public static int CACHE_AT_THRESHOLD_PERCENTAGE = 80;
    /**
     * Not final on the line above because isCacheAtThreshold raises the threshold to 90 for the
     * trial flavor, and that value then holds for every instance in the process.
     */
    public static final int CACHE_FULL_PERCENTAGE = 99;

    /**
     * Time-of-day gate, consulted only when the device is on cellular without Wi-Fi.
     */
    private TimeOfDayPolicy downloadGate;
    private Context context;

    public AnaDownloadPolicyManager(Context context) {
        this.context = context;
        downloadGate = new TimeOfDayPolicy(this.context);
    }

    /**
     * is download permitted
     *
     * @return 0 if OK,
     * POLICY_LOW_BATTERY if battery life < prefetch_battery_level,
     * POLICY_NO_WIFI if no WiFi connected,
     * POLICY_NOT_CHARGING if not charging,
     * POLICY_NO_NETWORK if no network
     */
    public int isDownloadPermitted() {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);

        // The preference is stored as a string; the default "0" matches no case and falls to the
        // default branch, which allows the download.
        int network_pref = Integer.parseInt(sp.getString("network_preference", "0"));
        boolean skipPolicy = sp.getBoolean("skip_policy", false);

        // Starts as POLICY_NO_NETWORK so cases that find no suitable link leave it unchanged; for
        // example, WIFI_AND_CELLULAR with neither link up stays 5.
        int checkNetworkResult = POLICY_NO_NETWORK;
        if (isNetworkAvailable()) {
            switch (network_pref) {
                case WIFI_ONLY:
                    if (!AnaUtils.isWifiConnected(context))
                        checkNetworkResult = POLICY_NO_WIFI;
                    else
                        checkNetworkResult = POLICY_OK;
                    break;
                case WIFI_AND_CELLULAR:
                    if (AnaUtils.isCellularConnected(context) || AnaUtils.isWifiConnected(context))
                        checkNetworkResult = POLICY_OK;
                    break;
                case WIFI_AND_CELLULAR_WHEN_CHARGING:
                    // Charging is required first, so a plugged-out device reports
                    // POLICY_NOT_CHARGING even when a network is up.
                    if (!AnaUtils.isBatteryCharging(context))
                        checkNetworkResult = POLICY_NOT_CHARGING;
                    else if (!AnaUtils.isCellularConnected(context) && !AnaUtils.isWifiConnected(context))
                        checkNetworkResult = POLICY_NO_NETWORK;
                    else
                        checkNetworkResult = POLICY_OK;
                    break;
                case NO_DOWNLOAD:
                    checkNetworkResult = POLICY_DOWNLOAD_NOT_PERMITTED;
                    break;
                case WIFI_AND_3G:
                    if (AnaUtils.is3GAndAbove(context, 0) || AnaUtils.isWifiConnected(context))
                        checkNetworkResult = POLICY_OK;
                    break;
                case CELLULAR_ONLY:
                    // Passes only on cellular with Wi-Fi down; with Wi-Fi up the result stays
                    // POLICY_NO_NETWORK.
                    if (!AnaUtils.isWifiConnected(context)) {
                        if (AnaUtils.isCellularConnected(context)) {
                            checkNetworkResult = POLICY_OK;
                        }
                    }
                    break;
                default:
                    checkNetworkResult = POLICY_OK;
                    break;
            }

            /* cellular only connectivity check
             *  if download is permitted with a cellular only connection, it is also gated by the
             *  time of day check unless congestion control is on and the SDK context is not 2 */
            if ((checkNetworkResult == POLICY_OK) && !AnaUtils.isWifiConnected(context) && AnaUtils.isCellularConnected(context)
                    && !downloadGate.isDownloadTimeAllowed()
                    && (!AnaUtils.isCongestionControlEnabled() || AnaUtils.getSDKContext(context) == AnaConstants.SDK_CTX_WEBEX_SDK)) {
                // Only a result that was already OK is replaced, so earlier refusals keep their
                // own code.
                checkNetworkResult = POLICY_TOD_NOT_ALLOWED;
            }
        }

        // The battery rules run after the network check and overwrite its result, so a low battery
        // reports POLICY_LOW_BATTERY even when the network check already failed; while charging,
        // this block is skipped and the network result stands.
        if (!AnaUtils.isBatteryCharging(context)) {
            if (!AnaUtils.isBatteryChargingNeededForPreFetch(context)) {
                // not charging, but charging is not required for prefetch
                int prefetchBatteryLevel = Integer.parseInt(sp.getString("prefetch_battery_level", "0"));
                int batteryLevel = AnaUtils.getBatteryLevel(context);
                if (batteryLevel < prefetchBatteryLevel)
                    checkNetworkResult = POLICY_LOW_BATTERY;
            } else {
                checkNetworkResult = POLICY_NOT_CHARGING;
            }
        }

        // skip_policy overrides every check above, even a missing network.
        if (skipPolicy)
            checkNetworkResult = POLICY_OK;

        return checkNetworkResult;
    }

    /**
     * Checks cache space, then cellular eligibility for the item's priority, then the daily quota;
     * the first failing check's code is returned.
     */
    protected int isDownloadPermittedForSize(long objectSize, AnaFeedItem item, String mediaPath) {
        if (!AnaDiskUtils.isCacheStorageAvailable(objectSize, mediaPath, context, true))
            return POLICY_CACHE_FULL;
        if (!isAllowedOnCellular(item))
            return POLICY_INVALID_PRIORITY_FOR_CELL;
        return checkDailyQuota(objectSize, item);
    }

    protected boolean isAcceptedPriority(int priority) {

        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);

        // The default is LOW, which accepts every priority, so an unset preference filters
        // nothing.
        int content_relevance = Integer.parseInt(sp.getString("content_relevance",
                Integer.toString(CONTENT_RELEVANCE_LOW)));

        // Example: priority 6 passes under MEDIUM (6 <= 7) but fails under HIGH (6 > 4); a stored
        // relevance other than 1, 2 or 3 accepts no priority at all.
        if (content_relevance == CONTENT_RELEVANCE_HIGH)
            return (priority <= PRIORITY_HIGH_MAX) ? true : false;
        else if (content_relevance == CONTENT_RELEVANCE_MEDIUM)
            return (priority <= PRIORITY_MED_MAX) ? true : false;
        return (content_relevance == CONTENT_RELEVANCE_LOW) ? true : false;

    }

    protected boolean isCacheAtSafeLimit() {
        // Exactly 50% still counts as safe.
        return (getCacheUsagePercentage() <= CACHE_SAFE_LIMIT_PERCENTAGE);
    }

    /**
     * For example, 2.4 GB used of a 3 GB limit is 80%, so this returns true at the default
     * threshold.
     */
    public boolean isCacheAtThreshold() {
        if (AnaUtils.getProductFlavor(context).equalsIgnoreCase("qantas_trial")) // trial flavor uses a higher threshold
            CACHE_AT_THRESHOLD_PERCENTAGE = 90;
        return (getCacheUsagePercentage() >= CACHE_AT_THRESHOLD_PERCENTAGE);
    }

    private float getCacheUsagePercentage() {
        String path = VocUtils.getMediaPath(context, null);
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        // The limit is stored as a string in gigabytes, with a default of 3.
        float allowedSizeGB = Float.parseFloat(sp.getString("prefetch_storage_limit", Integer.toString(PREFETCH_LIMIT_DEFAULT)));

        float currentBytesUsed = AnaDiskUtils.usedMemory(path);
        // usedMemory gives gigabytes, like the limit, so the two scale factors cancel and this is
        // the used share of the limit in percent: 1.5 GB of the default 3 GB gives 50%.
        return (currentBytesUsed * 1.0737418E09F) / (allowedSizeGB * 1.0737418E09F) * 100.0f;
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses only the active network; it returns false when none exists or when it is not yet
        // connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return ((activeNetworkInfo != null) && activeNetworkInfo.isConnected());
    }

    /**
     * Adds the bytes of a finished download to the daily counters, after first clearing them if
     * the stored day has passed.
     */
    protected void updateDayUsage(long dlSizeInBytes) {

        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor spEditor = sp.edit();

        // The reset must come before usage is read; apply updates the in-memory preferences at
        // once, so the reads below see the zeroed counters.
        verifyDayUsageTimestamp();

        long timestamp = Calendar.getInstance(TimeZone.getTimeZone("utc")).
                getTimeInMillis();

        // Zero or negative sizes record nothing, but the day reset above has still run.
        if (dlSizeInBytes <= 0L) {
            return;
        }

        // Legacy mode keeps one counter whose scope comes from daily_quota_type; an empty type
        // means no quota, so nothing is recorded.
        if (!sp.getBoolean("use_new_quota_values", false)) {
            String quota_type = sp.getString("daily_quota_type", "");
            if (quota_type.length() <= 0) {
                return;
            }

            long usage = sp.getLong("daily_quota_usage", 0);

            // With APPLY_TO_CELLULAR_ONLY, bytes count only on cellular with Wi-Fi down; any
            // unrecognized type string records nothing.
            if (quota_type.equals("APPLY_TO_CELLULAR_ONLY")) {
                if (!AnaUtils.isWifiConnected(context) &&
                        AnaUtils.isCellularConnected(context)) {
                    spEditor.putLong("daily_quota_usage", usage + dlSizeInBytes);
                    spEditor.putLong("daily_quota_ts", timestamp);
                    spEditor.apply();
                }
            } else if (quota_type.equals("APPLY_TO_CELLULAR_AND_WIFI")) {
                spEditor.putLong("daily_quota_usage", usage + dlSizeInBytes);
                spEditor.putLong("daily_quota_ts", timestamp);
                spEditor.apply();
            }
        } else {
            // New mode splits usage by link, and Wi-Fi wins when both links are up; with neither
            // link up nothing is added, and apply commits an empty edit.
            if (AnaUtils.isWifiConnected(context)) {
                long wifiUsage = sp.getLong("daily_quota_usage_wifi", 0);
                spEditor.putLong("daily_quota_usage_wifi", wifiUsage + dlSizeInBytes);

                // this TS is used to reset the usage at the edge of the day
                spEditor.putLong("daily_quota_ts", timestamp);
            } else if (AnaUtils.isCellularConnected(context)) {
                long cellUsage = sp.getLong("daily_quota_usage_cellular", 0);
                spEditor.putLong("daily_quota_usage_cellular", cellUsage + dlSizeInBytes);

                // this TS is used to reset the usage at the edge of the day
                spEditor.putLong("daily_quota_ts", timestamp);
            }

            spEditor.apply();
        }
    }

    // check daily quota to see if file size fits
    private int checkDailyQuota(long objectSize, AnaFeedItem item) {

        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);

        // The flag picks per-link quota and usage keys; otherwise one quota is scoped by a type
        // string.
        boolean useNewQuotaValues = sp.getBoolean("use_new_quota_values", false);

        String quotaType = "";
        // -1 means no quota. In new mode it stays -1 when neither Wi-Fi nor cellular is connected,
        // so the download is allowed.
        long quota = -1L;
        long usage = 0L;
        int manifestCount = sp.getInt("daily_manifest_count", 0);

        if (useNewQuotaValues) {
            if (AnaUtils.isWifiConnected(context)) {
                quotaType = "wifi";
                quota = sp.getLong("daily_wifi_quota", -1);
                usage = sp.getLong("daily_quota_usage_wifi", 0);
            } else if (AnaUtils.isCellularConnected(context)) {
                quotaType = "cellular";
                quota = sp.getLong("daily_cellular_quota", -1);
                usage = sp.getLong("daily_quota_usage_cellular", 0);
            }
        } else {
            quotaType = sp.getString("daily_quota_type", "");
            quota = sp.getLong("daily_download_quota", -1);
            usage = sp.getLong("daily_quota_usage", 0);
        }

        int result = POLICY_OK;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The hour is read in UTC (0..23), matching the UTC day used to reset usage.
        int cal_hour = calendar.get(Calendar.HOUR_OF_DAY);

        boolean quotaSet = true;

        if (quota > -1L) {
            // The result starts as the refusal code and is replaced by POLICY_OK at the end only
            // if the download still fits.
            result = POLICY_DAY_LIMIT_REACHED;

            // During periodic sync with more than 3 manifests, only part of the quota is usable
            // early in the day: hours 0..8 allow a third, 9..16 two thirds and 17..23 all of it.
            // Example: a 900 MB quota at hour 10 becomes 600 MB, so 550 MB used plus a 60 MB file
            // (610 MB) is refused with POLICY_DAY_RESIDUAL_LIMIT_REACHED.
            if (AnaCacheService.isPeriodicSyncFlagSet()
                    && manifestCount > PREFETCH_LIMIT_DEFAULT) {
                // we divide the quota and limit the allotments for the first two time ranges of the day
                if (cal_hour <= 8) {
                    quota /= 3;
                    result = POLICY_DAY_RESIDUAL_LIMIT_REACHED;
                } else if (cal_hour <= 16) {
                    // Multiplying before dividing keeps the remainder: a quota of 11 becomes 22
                    // and then 7, where dividing first would give 3 and then 6.
                    quota *= 2;
                    quota /= 3;
                    result = POLICY_DAY_RESIDUAL_LIMIT_REACHED;
                }
            }

            if (!useNewQuotaValues) {
                if (quotaType.length() > 0) {
                    if (quotaType.equals("APPLY_TO_CELLULAR_AND_WIFI")) {
                        // Reaching the quota exactly also refuses, because usage plus size must
                        // stay strictly below it.
                        quotaSet = (usage + objectSize >= quota) ? false
                                : true;
                    } else if (quotaType.equals("APPLY_TO_CELLULAR_ONLY")) {
                        // Under a cellular-only quota, a Wi-Fi download leaves quotaSet true and
                        // passes.
                        if (!AnaUtils.isWifiConnected(context) &&
                                AnaUtils.isCellularConnected(context))
                            quotaSet = (usage + objectSize >= quota) ? false
                                    : true;
                    }
                }
            } else {
                quotaSet = (usage + objectSize >= quota) ? false
                        : true;
            }
        }

        // quotaSet stays true when no quota is set or the download fits, and then the result
        // becomes POLICY_OK.
        if (!quotaSet) {
            Logger.d(TAG + ": Daily quota " + quotaSet + " usage " + usage + " quota " + quota +
                    " type " + quotaType + " hr " + cal_hour);
        } else
            result = POLICY_OK;

        return result;
    }

    private boolean isAllowedOnCellular(AnaFeedItem item) {

        // Only priorities above 10 are restricted. In legacy mode with an
        // APPLY_TO_CELLULAR_AND_WIFI quota they are refused on any link; otherwise they are
        // refused on cellular with Wi-Fi down. Lower priorities always pass.
        if (item.getPriority() > PRIORITY_LOW_MAX) {
            SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);

            if (!sp.getBoolean("use_new_quota_values", false)) {
                String quotaType = sp.getString("daily_quota_type", "");
                if (quotaType.length() > 0 && quotaType.equals("APPLY_TO_CELLULAR_AND_WIFI"))
                    return false;
            }

            if (!AnaUtils.isWifiConnected(context) && AnaUtils.isCellularConnected(context))
                return false;
        }

        return true;
    }

    // check if we need to reset the daily quota on the day boundary
    protected void verifyDayUsageTimestamp() {

        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);

        long ts = sp.getLong("daily_quota_ts", 0);
        // A timestamp of 0 or less means no download has been recorded yet, so there is nothing to
        // reset.
        if (ts <= 0)
            return;

        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        // The year and the day of the year are compared, so a timestamp from any other UTC day,
        // such as the same date a month earlier, triggers a reset.
        int dayNow = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        // The same calendar is reused, which is why dayNow is read before its time is replaced.
        now.setTimeInMillis(ts);
        int dayLast = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);

        if (dayNow != dayLast) {
            // reset usage
            SharedPreferences.Editor spEditor = sp.edit();
            // Only the counters of the active mode are cleared; daily_quota_ts is kept until the
            // next recorded download rewrites it.
            if (!sp.getBoolean("use_new_quota_values", false))
                spEditor.putLong("daily_quota_usage", 0);
            else {
                spEditor.putLong("daily_quota_usage_wifi", 0);
                spEditor.putLong("daily_quota_usage_cellular", 0);
            }

            spEditor.apply();
        }
    }

    /**
     * Logs the quota counters and manifest count of the active mode and changes nothing.
     */
    protected void dailyUsagePrefs() {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);

        if (!sp.getBoolean("use_new_quota_values", false))
            Logger.d(TAG + ": Sync parms " + sp.getString("daily_quota_type", "") + " " +
                    sp.getLong("daily_quota_usage", 0) + " lastup " +
                    sp.getLong("daily_quota_ts", 0) + " count " +
                    sp.getInt("daily_manifest_count", 0));
        else
            Logger.d(TAG + ": Sync parms daily quota usage: wifi " +
                    sp.getLong("daily_quota_usage_wifi", 0) + ", cellular " +
                    sp.getLong("daily_quota_usage_cellular", 0) +
                    " lastup " +
                    sp.getLong("daily_quota_ts", 0) + " count " +
                    sp.getInt("daily_manifest_count", 0));
    }

    static String getPolicyDescription(int value) {
        switch (value) {
            case POLICY_OK: return "OK";
            case POLICY_LOW_BATTERY: return"Low Battery";
            case POLICY_NO_WIFI: return "No WiFi";
            case POLICY_NOT_CHARGING: return "Not Charging";
            case POLICY_CACHE_FULL: return "Cache Full";
            case POLICY_NO_NETWORK: return "No Network";
            case POLICY_TOD_NOT_ALLOWED: return "TOD Not Allowed";
            case POLICY_DOWNLOAD_NOT_PERMITTED: return "Download not permitted";
            case POLICY_DAY_LIMIT_REACHED: return "Day limit reached";
            case POLICY_INVALID_PRIORITY_FOR_CELL: return "Invalid Priority for Cell";
            case POLICY_DAY_RESIDUAL_LIMIT_REACHED: return "Day residual limit reached";
        }
        // Any unlisted code gives "UNKNOWN", so every integer can be logged.
        return "UNKNOWN";
    }
}
