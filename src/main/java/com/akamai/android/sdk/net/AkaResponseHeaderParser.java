package com.akamai.android.sdk.net;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Reads the caching-relevant fields of a response: the headers worth persisting, the freshness
 * lifetime and whether the response may be stored. Header names are matched ignoring case.
 */
public class AkaResponseHeaderParser {

	/**
	 * Hop-by-hop headers and the platform's per-response timing headers describe one transfer,
	 * not the stored content.
	 */
	private static final Set<String> transferHeaders = new HashSet<String>(Arrays.asList(
			"connection", "keep-alive", "transfer-encoding"));

	/**
	 * Keys are lower-cased with Locale.US, so every lookup uses a lower-case name; null keys and
	 * values never get in.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	private boolean noStore;
	private boolean noCache;
	private int maxAge = -1;
	private int sMaxAge = -1;

	public AkaResponseHeaderParser(Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					// Locale.US keeps "I" mapping to "i" under any default locale. When two keys
					// differ only in case, whichever is iterated last wins.
					this.headers.put(entry.getKey().toLowerCase(Locale.US), entry.getValue());
				}
			}
		}
		String cacheControl = this.headers.get("cache-control");
		if (cacheControl != null) {
			// A directive that appears twice overwrites the earlier value.
			HeaderParser.parseCacheControl(cacheControl, new HeaderParser.CacheControlHandler() {
				@Override
				public void handle(String directive, String parameter) {
					if ("no-store".equalsIgnoreCase(directive)) {
						noStore = true;
					} else if ("no-cache".equalsIgnoreCase(directive)) {
						noCache = true;
					} else if ("max-age".equalsIgnoreCase(directive)) {
						maxAge = HeaderParser.parseSeconds(parameter);
					} else if ("s-maxage".equalsIgnoreCase(directive)) {
						sMaxAge = HeaderParser.parseSeconds(parameter);
					}
				}
			});
		}
	}

	/**
	 * Headers to persist, with lower-case keys and no null key or value.
	 */
	public Map<String, String> getBareHeaders() {
		Map<String, String> bare = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			// Keys are already lower-case here, so the prefix test needs no case folding.
			if (!transferHeaders.contains(entry.getKey()) && !entry.getKey().startsWith("x-android-")) {
				bare.put(entry.getKey(), entry.getValue());
			}
		}
		return bare;
	}

	/**
	 * Freshness lifetime in milliseconds, relative to now; 0 when none can be derived.
	 */
	public long getExpiry() {
		// no-cache returns 0 before max-age or s-maxage is looked at.
		if (noCache) {
			return 0;
		}
		// s-maxage wins over max-age. -1 means the directive was absent or not a number.
		int seconds = sMaxAge >= 0 ? sMaxAge : maxAge;
		if (seconds >= 0) {
			// Long arithmetic: max-age=3600 gives 3,600,000, and even Integer.MAX_VALUE seconds
			// cannot overflow.
			return seconds * 1000L;
		}
		Date date = parseDate(headers.get("date"));
		long served = date != null ? date.getTime() : System.currentTimeMillis();
		if (headers.containsKey("expires")) {
			// An Expires value that is not a date (e.g. "0") means already expired.
			Date expires = parseDate(headers.get("expires"));
			return expires != null ? Math.max(0, expires.getTime() - served) : 0;
		}
		Date lastModified = parseDate(headers.get("last-modified"));
		// Example: a Date ten days after Last-Modified gives one day of freshness.
		if (date != null && lastModified != null && date.after(lastModified)) {
			// Heuristic freshness: a tenth of the time since the last modification.
			return (date.getTime() - lastModified.getTime()) / 10;
		}
		return 0;
	}

	/**
	 * False when Cache-Control forbids storing the response (no-store).
	 */
	public boolean canDownload() {
		return !noStore;
	}

	public String getContentType() {
		return headers.get("content-type");
	}

	private static Date parseDate(String value) {
		if (value == null) {
			return null;
		}
		// A new format on each call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(value.trim());
		} catch (Exception e) {
			return null;
		}
	}

	public static final class HeaderParser {

		interface CacheControlHandler {
			void handle(String directive, String parameter);
		}

		/**
		 * Calls handler once per comma-separated directive; parameter is the token or unquoted
		 * string after '=', or null when absent.
		 */
		static void parseCacheControl(String value, CacheControlHandler handler) {
			// Example: max-age=60, private="a,b" calls the handler with ("max-age", "60") and then
			// ("private", "a,b"). A bare no-cache gets null.
			int pos = 0;
			while (pos < value.length()) {
				int start = pos;
				pos = skipUntil(value, pos, "=,;");
				String directive = value.substring(start, pos).trim();
				String parameter = null;
				if (pos < value.length() && value.charAt(pos) == '=') {
					pos++;
					while (pos < value.length() && value.charAt(pos) == ' ') {
						pos++;
					}
					if (pos < value.length() && value.charAt(pos) == '"') {
						start = ++pos;
						pos = skipUntil(value, pos, "\"");
						parameter = value.substring(start, pos);
						// skip the closing quote and anything up to the next separator
						pos = skipUntil(value, pos + 1, ",;");
					} else {
						start = pos;
						pos = skipUntil(value, pos, ",;");
						parameter = value.substring(start, pos).trim();
					}
				}
				// Steps over the separator, or past the end of the value.
				pos++;
				// Empty directives, such as the one between ",,", are skipped.
				if (!directive.isEmpty()) {
					handler.handle(directive, parameter);
				}
			}
		}

		private static int skipUntil(String value, int pos, String characters) {
			while (pos < value.length() && characters.indexOf(value.charAt(pos)) == -1) {
				pos++;
			}
			return Math.min(pos, value.length());
		}

		/**
		 * Seconds clamped to 0..Integer.MAX_VALUE; -1 when the value is not a number (or null).
		 */
		static int parseSeconds(String value) {
			try {
				// Long.parseLong(null) throws NumberFormatException, so a directive with no '='
				// yields -1.
				long seconds = Long.parseLong(value);
				if (seconds > Integer.MAX_VALUE) {
					return Integer.MAX_VALUE;
				}
				return seconds < 0 ? 0 : (int) seconds;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}
}
