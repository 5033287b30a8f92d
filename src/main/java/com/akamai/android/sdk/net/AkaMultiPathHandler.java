package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.AnaNetworkQualityStatus;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class AkaMultiPathHandler {
	private Context context;
	private SharedPreferences prefs;
	private CopyOnWriteArrayList<Pattern> patterns;
	/**
	 * Holds the last raw list so initPatterns rebuilds only when the preference changes.
	 */
	private String lastUrlList = "";
	private ConcurrentHashMap<String, WinnerEntry> winners;

	// Actions used to select a specific multi-path method.
	public static final int METHOD_CANCEL_LOSER = 0;
	public static final int METHOD_DOWNLD_ALL = 1;
	public static final int METHOD_USE_WINNING_IP = 2;
	public static final int METHOD_GHOST_ABORT = 3;
	public static final int METHOD_NO_DISTINCT_IP = 4;

	private class WinnerEntry {
		String ip;
		long expiry;

		WinnerEntry(String ip, long expiry) {
			this.ip = ip;
			this.expiry = expiry;
		}
	}

    public AkaMultiPathHandler(Context context) {
        this.context    = context.getApplicationContext();
        this.prefs      = AnaUtils.getSDKSharedPreferences(this.context);

        patterns = new CopyOnWriteArrayList<Pattern>();
        winners = new ConcurrentHashMap<String, WinnerEntry>();

        initPatterns();
    }

	/**
	 * Build a list of compiled URL patterns for later reference.
	 */
	synchronized public void initPatterns() {
		String list = prefs.getString("url_list", "");

		// An unchanged list skips recompiling; an invalid JSON list leaves the old patterns in
		// place.
		if (!list.equals(lastUrlList)) {
			lastUrlList = list;

			try {
				// Rebuild the patterns
				JSONArray listptr = new JSONArray(list);
				patterns.clear();

				for (int ix = 0; ix < listptr.length(); ix++) {
					String p = "";
					try {
						p = listptr.getString(ix);
						// One bad pattern is logged and skipped without dropping the rest.
						patterns.add(Pattern.compile(p));
					} catch (Exception e) {
						// Describe the pattern that failed to be built.
                        Logger.e("MPathHandler: Invalid pattern: " + p, e);
					}
				}
			} catch (Exception e) {
                Logger.e("MPathHandler: initPattern", e);
			}
		}
	}

	/**
	 * @return Returns a debug String representation of the URL pattern list
	 */
	public String getCompiledPatternList() {
		if (patterns != null) {
			return patterns.toString();
		}

		return "";
	}

	/**
	 * Add an IP address to be used as the 'known best'.
	 * 
	 * @param host
	 * @param validIp
	 */
	protected void addWinner(String host, String validIp) {
		int stickyTime = prefs.getInt("stickyTime", 0);

		// A sticky time of zero or less turns off recording of winners.
		if (stickyTime > 0) {
			// Expire the IP mapping at a set time into the future.
			winners.put(host, new WinnerEntry(validIp, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(stickyTime)));
		}
	}

	/**
	 * Return the best IP previously recorded for the host (if any)
	 * 
	 * @param host
	 * @return
	 */
	protected String getWinningIp(String host) {
		WinnerEntry entry = winners.get(host);

		// Expired entries are never removed here, only ignored; an empty string means no winner.
		if (entry != null && entry.expiry >= System.currentTimeMillis()) {
			return entry.ip;
		}

		return "";
	}
	
	protected void clearWinnerIps() {
		winners.clear();
	}

	/**
	 * Removes the cached IP entry
	 * 
	 * @param host
	 */
	protected void removeWinningIp(String host) {
		winners.remove(host);
	}

	/**
	 * Checks whether a URL matches one of the configured patterns.
	 * 
	 * @param str
	 *            The URL to match
	 * @return true if the URL matches a pattern
	 */
	protected boolean match(String str) {
		if (!patterns.isEmpty()) {
			for (Pattern p : patterns) {
				Matcher m = p.matcher(str);

				// find() matches anywhere in the URL, so patterns need anchors to match the whole
				// string.
				if (m.find()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Select the multi-path method based on the current network quality
	 * status.
	 * 
	 * @return
	 */
	protected int selectMethod() {
		AnaNetworkQualityStatus status = AnaServiceUtil.getNetworkQuality(context);

		// Any non-zero quality uses the cancel-loser method.
		if (status.networkQuality == 0) {
			if ((status.networkType == 0)
					&& ((status.networkSubType == 0) || !AnaUtils.is3GAndAbove(context, status.networkSubType))) {
				// The cellular service type could not be determined, or it's 2G:
				// use the cancel loser method.
				return METHOD_CANCEL_LOSER;
			}
			// Any other network type, or cellular 3G and above: download all.
			return METHOD_DOWNLD_ALL;
		}

		return METHOD_CANCEL_LOSER;
	}
}
