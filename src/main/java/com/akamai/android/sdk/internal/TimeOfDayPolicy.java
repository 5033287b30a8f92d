package com.akamai.android.sdk.internal;

import android.content.Context;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.util.AnaUtils;

/**
 * Time-of-day gate for cellular downloads, read from the "tod_policy" setting.
 * <p>
 * The setting holds one or more UTC windows separated by ',' or ';', each "HH:mm-HH:mm" or
 * "H-H" (whole hours), for example "22:00-06:30,12-13". A window includes its start and excludes
 * its end; a start after the end wraps past midnight, and equal ends cover the whole day. An
 * empty setting, or one with no valid window, allows downloads at any time.
 */
class TimeOfDayPolicy {

    private static final int MINUTES_PER_DAY = 24 * 60;

    private Context context;

    TimeOfDayPolicy(Context context) {
        this.context = context;
    }

    boolean isDownloadTimeAllowed() {
        String policy = AnaUtils.getTodPolicy(context);
        if (TextUtils.isEmpty(policy)) {
            return true;
        }
        // Minute of the UTC day: 13:45 UTC gives 825.
        int now = (int) ((AnaUtils.getCurrentUTCTimeInMillis() / 60000L) % MINUTES_PER_DAY);
        return isAllowedAt(policy, now);
    }

    static boolean isAllowedAt(String policy, int minuteOfDay) {
        boolean anyWindow = false;
        for (String window : policy.split("[,;]")) {
            // "22-" or "1-2-3" do not split into two parts and are skipped.
            String[] ends = window.trim().split("-");
            if (ends.length != 2) {
                // Empty pieces from a trailing or doubled separator are skipped without a log.
                if (!window.trim().isEmpty()) {
                    Logger.e("TimeOfDayPolicy: invalid tod_policy window: " + window);
                }
                continue;
            }
            int start = parseMinuteOfDay(ends[0]);
            int end = parseMinuteOfDay(ends[1]);
            if (start < 0 || end < 0) {
                Logger.e("TimeOfDayPolicy: invalid tod_policy window: " + window);
                continue;
            }
            anyWindow = true;
            // Equal ends such as 0-24 or 8:00-8:00 allow every minute.
            if (start == end) {
                return true;
            }
            // For 22:00-06:30, that is 1320-390: minutes 1400 and 100 are inside, 600 is not.
            boolean inside = start < end
                    ? (minuteOfDay >= start && minuteOfDay < end)
                    : (minuteOfDay >= start || minuteOfDay < end);
            if (inside) {
                return true;
            }
        }
        // Allowed only when no window was valid; valid windows that all miss deny.
        return !anyWindow;
    }

    /**
     * @return minutes since midnight for "HH:mm" or "H", 24:00 included; -1 if malformed
     */
    private static int parseMinuteOfDay(String value) {
        String[] parts = value.trim().split(":");
        if (parts.length > 2) {
            return -1;
        }
        try {
            int hours = Integer.parseInt(parts[0].trim());
            int minutes = parts.length == 2 ? Integer.parseInt(parts[1].trim()) : 0;
            // 24:00 is accepted and becomes 0 through the modulo, so 22-24 is 1320-0 and ends at
            // midnight; 24:30 (1470) is rejected.
            if (hours < 0 || minutes < 0 || minutes > 59 || hours * 60 + minutes > MINUTES_PER_DAY) {
                return -1;
            }
            return (hours * 60 + minutes) % MINUTES_PER_DAY;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
