package com.akamai.android.sdk.net;

import java.util.Map;

/**
 * Reads the caching-relevant fields of a response: the headers worth persisting, the freshness
 * lifetime and whether the response may be stored. Header names are matched ignoring case.
 */
public class AkaResponseHeaderParser {

	public AkaResponseHeaderParser(Map<String, String> headers) {
		throw new UnsupportedOperationException("[net]");
	}

	/**
	 * Headers to persist, with lower-case keys and no null key or value.
	 */
	public Map<String, String> getBareHeaders() {
		throw new UnsupportedOperationException("[net]");
	}

	/**
	 * Freshness lifetime in milliseconds, relative to now; 0 when none can be derived.
	 */
	public long getExpiry() {
		throw new UnsupportedOperationException("[net]");
	}

	/**
	 * False when Cache-Control forbids storing the response (no-store).
	 */
	public boolean canDownload() {
		throw new UnsupportedOperationException("[net]");
	}

	public String getContentType() {
		throw new UnsupportedOperationException("[net]");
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
			throw new UnsupportedOperationException("[net]");
		}

		/**
		 * Seconds clamped to 0..Integer.MAX_VALUE; -1 when the value is not a number (or null).
		 */
		static int parseSeconds(String value) {
			throw new UnsupportedOperationException("[net]");
		}
	}
}
