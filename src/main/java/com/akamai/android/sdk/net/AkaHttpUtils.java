package com.akamai.android.sdk.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 *<p>
 * HTTP helper utilities.
 *</p>
 */
public class AkaHttpUtils {
	
	/**
	 * Create a URL object given a String URL. When the protocol handlers are
	 * initialized, the Accelerator handlers are attached. Otherwise the default
	 * URL behavior is used.
	 * 
	 * @param url
	 * @param useSSL
	 * @return
	 * @throws MalformedURLException
	 */
	static URL toUrl(String url, boolean useSSL) throws MalformedURLException {
		// Before the protocol handlers are set up, the platform's default handler is used.
		if (!ProtocolInitializer.initialized) {
			return new URL(url);
		} else {
			return new URL(null, url, useSSL ? ProtocolInitializer.httpsHandler : ProtocolInitializer.httpHandler);
		}
	}
	
	/**
	 * Determines whether the URI path is a JPEG.
	 * 
	 * @param uri
	 * @return true if is an image with a .jpg or .jpeg extension
	 */
	static boolean isImagePath(URI uri) {
		boolean isImage = false;
		String path = uri.getPath();
		
		if (!TextUtils.isEmpty(path)) {
			int strlen = path.length();

			// find the dot position and extract the extension
			int dotpos = path.lastIndexOf('.') + 1;

			// make sure the URI doesn't have a dot in the directory part
			// (e.g. foo.com/foo.dir/image)
			if (dotpos > path.lastIndexOf('/')) {
				String ext = "";
				try {
					// A trailing dot gives an empty extension, which is not an image.
					ext = path.substring(dotpos, strlen);
				} catch (Exception e) {
				}
				
				if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
					isImage = true;
				}
			}
		}
		
		return isImage;
	}
	
	/**
	 * Returns the max age of the item in seconds, capped by the configured
	 * content hold time (in days) when one is set.
	 * 
	 * @param feedItem
	 * @param sharedPref
	 * @return
	 */
	public static int getMaxAge(AnaFeedItem feedItem, SharedPreferences sharedPref) {
		if(sharedPref.contains("content_hold_time")) {
			// The default 1 is unused because the key is known to exist; zero or negative days
			// disables the cap.
			int contentHoldTimeDays = sharedPref.getInt("content_hold_time", 1);
			if(contentHoldTimeDays > 0) {
				// Example: 2 days is 172800 seconds, so an item max-age of 300000 becomes 172800.
				return Math.min((int)TimeUnit.DAYS.toSeconds(contentHoldTimeDays), getItemMaxAge(feedItem));
			}
		}
		
		return getItemMaxAge(feedItem);
	}
	
	/**
	 * UTILITY: Check and return max-age information for the specified item.
	 * @param feedItem
	 * @return maxAge
	 */
	static int getItemMaxAge(AnaFeedItem feedItem) {
		// A null item counts as max-age 0, and negative values are clamped to 0.
		int maxAge = feedItem != null ? feedItem.getMaxAge() : 0;
		
		// fix negative max-age
		return Math.max(0, maxAge);
	}
	
	/**
	 * Determines whether query parameters should be stripped from the URI and
	 * returns the URI.
	 * 
	 * @param url
	 * @param accelerator
	 * @return
	 */
	static String stripQuery(String url, VocAccelerator accelerator) {
		if (accelerator.getSecurePreferenceBoolean("ignore_query", false)) {
			int pos = url.indexOf('?');
			// A '?' at position 0 is left alone so the result is never an empty string.
			if (pos > 0) {
				url = url.substring(0, pos);
			}
		}
		
		return url;
	}
	
	/**
	 * Store headers of interest in the database
	 * 
	 * @param respHeaders
	 * @param reqHeaders
	 * @param context
	 * @param item
     */
	static void storeResponseHeaders(Map<String, String> respHeaders, Map<String, String> reqHeaders, final Context context, final AnaFeedItem item) {
		AkaResponseHeaderParser parser = new AkaResponseHeaderParser(respHeaders);
		
		// information to store
		Map<String, String> allHeaders = parser.getBareHeaders();
		// Response headers overwrite request headers with the same name, and the caller's
		// reqHeaders map is modified.
		for(String hf : allHeaders.keySet()) {
			reqHeaders.put(hf, allHeaders.get(hf));
		}
		// Example: an expiry of 3600500 ms is stored as 3600 s; the fraction is dropped.
		final long expiry = parser.getExpiry() / 1000L; // convert millis to secs
		final String headersString = convertToStringHeaders(reqHeaders);
		
		item.setRespHeaders(headersString);
		
		// request database update through worker thread
		VocAccelerator mgr = VocAccelerator.getInstance();
		// The database write runs later on a worker thread; the item already holds the new headers
		// string.
		mgr.submitTask(new Runnable() {
			@Override
			public void run() {
				ContentValues values = new ContentValues();
				
				values.put("responseheaders", headersString);
				values.put("maxage", Long.valueOf(expiry));
				values.put("refreshtimestamp", Long.valueOf(System.currentTimeMillis()));

				context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS + "/" + item.getId()), values, null, null);
			}
		});
	}
	
	/**
	 * Inverse of convertToStringHeaders.
	 * @param headersString
	 * @return
	 */
	public static Map<String, String> parseHeadersFromString(String headersString) {
		Map<String, String> map = new HashMap<String, String>();
		
		if(!TextUtils.isEmpty(headersString)) {
			// Pairs are joined by ";;" and keys from values by "=="; an entry with "==" inside its
			// value is skipped.
			String[] headerList = headersString.split(";;");
			for(String s : headerList) {
				String[] kv = s.split("==");
				if(kv.length == 2) {
					// Keys are lowercased so lookups such as hasValidator match regardless of the
					// server's casing.
					map.put(kv[0].toLowerCase(), kv[1]);
				}
			}
		}
		
		return map;
	}

    /**
     * Convert a collection of HTTP request headers into a single string the
     * SQLite database can store and return.
     *
     * @return
     */
	public static String convertToStringHeaders(Map<String, String> reqHeaders) {
		StringBuilder sb = new StringBuilder();

		if(reqHeaders != null && reqHeaders.size() > 0) {
			for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
				if (sb.length() > 0) {
					sb.append(";;");
				}

				// Keys and values are trimmed of one leading and trailing ';' so they don't merge
				// with the ";;" separator.
				sb.append(trimHeaderValue(entry.getKey()));
				sb.append("==");
				sb.append(trimHeaderValue(entry.getValue()));
			}
		}

		return sb.toString();
	}
	
	static String trimHeaderValue(String value) {
		// Throws on a null key or value.
		String trimmed = value.trim();
		
		if(trimmed.startsWith(";")) {
			trimmed = trimmed.substring(1);
		}
		
		if(trimmed.endsWith(";")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		
		return trimmed;
	}
	
	static boolean hasValidator(String respHeaders) {
		// Matches substrings of the stored string, which works because parseHeadersFromString
		// lowercases keys.
		return respHeaders.contains("last-modified") || respHeaders.contains("etag");
	}

	/**
     * Get connection type, such as wifi or cellular
     *
     * @param connManager
     * @return
     */
	public static String getConnectionType(ConnectivityManager connManager) {
        NetworkInfo healthyWifiInfo = AnaUtils.getNetworkInfo(connManager, ConnectivityManager.TYPE_WIFI);

        if (healthyWifiInfo != null && healthyWifiInfo.isConnected()) {
            return "wifi";
        }

        NetworkInfo healthyCellInfo = AnaUtils.getNetworkInfo(connManager, ConnectivityManager.TYPE_MOBILE);
        if (healthyCellInfo != null && healthyCellInfo.isConnected()) {

            // Append the cellular subtype name when known
            if(!TextUtils.isEmpty(healthyCellInfo.getSubtypeName())) {
                return "cellular/" + healthyCellInfo.getSubtypeName();
            } else {
                return "cellular";
            }
        }


        // An empty string means neither Wi-Fi nor cellular is connected.
        return "";
    }
	
	/**
     *	UTILITY: Get total length of the provided headers
	 */
	static long headerSize(Map<String, String> headers) {
		long size = 0;
		
		for(Map.Entry<String, String> me : headers.entrySet()) {
			if(me.getKey() != null && me.getValue() != null) {
				// Byte counts use the platform default charset; entries with a null key or value
				// are skipped.
				size += (me.getKey().getBytes().length + me.getValue().getBytes().length);
			}
		}
		
		return size;
	}

	static int signalStrength(VocAccelerator accelerator) {
		// Query signal strength only if enabled by application
		if(accelerator.getSecurePreferenceBoolean("get_sigstrength", false)) {
			return accelerator.getSignalStrength();
		}

		// -1 means the measurement is turned off.
		return -1;
	}
	
	static int batteryLevel(Context appContext) {
		return appContext != null ? AnaUtils.getBatteryLevel(appContext) : -1;
	}

	static boolean isBatteryCharging(Context appContext) {
		return appContext != null ? AnaUtils.isBatteryCharging(appContext) : false;
	}

	static String locationString(VocAccelerator accelerator) {
		boolean locationEnabled = accelerator.getSecurePreferenceBoolean("get_location", false);
		StringBuilder location = new StringBuilder();
		if(locationEnabled) {
			Location loc = AnaUtils.getLocation(accelerator.getAppContext());
			if(loc != null) {
				location.append(loc.getLatitude());
				location.append(",");
				location.append(loc.getLongitude());
			}
		}
		
		// Empty when location is off or unavailable; otherwise "latitude,longitude".
		return location.toString();
	}
	
	/**
	 * Quotes an entity tag for If-None-Match; values already quoted (strong or weak) are kept.
	 */
	public static String getQuotedString(String value) {
		if (TextUtils.isEmpty(value) || value.startsWith("\"") || value.startsWith("W/\"")) {
			return value;
		}
		return "\"" + value + "\"";
	}
	
	static class CacheControl {
		
		private boolean noCache;
		private boolean noStore;
		/**
		 * Integer.MIN_VALUE marks a directive that was absent, distinct from an explicit zero.
		 */
		private int maxStale = Integer.MIN_VALUE;
		private int maxAge = Integer.MIN_VALUE;

		CacheControl(String cacheControl) {
			AkaResponseHeaderParser.HeaderParser.CacheControlHandler handler = new AkaResponseHeaderParser.HeaderParser
					.CacheControlHandler() {

                @Override
                public void handle(String directive, String parameter) {
                    if ("no-cache".equalsIgnoreCase(directive)) {
                        noCache = true;

                    } else if ("max-stale".equalsIgnoreCase(directive)) {
                        maxStale = AkaResponseHeaderParser.HeaderParser.parseSeconds(parameter);

                    } else if ("max-age".equalsIgnoreCase(directive)) {
                        maxAge = AkaResponseHeaderParser.HeaderParser.parseSeconds(parameter);

                    } else if ("no-store".equalsIgnoreCase(directive)) {
                        noStore = true;
                    }
                }
            };

			if (!TextUtils.isEmpty(cacheControl)) {
				// Parse cache control and setup the class vars
				AkaResponseHeaderParser.HeaderParser.parseCacheControl(cacheControl, handler);
			}
		}

		public boolean getNoCache() {
			return noCache;
		}

		public boolean getNoStore() {
			return noStore;
		}

		public int getMaxAge() {
			return maxAge;
		}

		public int getMaxStale() {
			return maxStale;
		}
	}

	static public void addCookies(URLConnection connection, URL fromUrl, boolean reconnect) {
		CookieHandler cookieHandler = CookieHandler.getDefault();
		// Cookies are copied only when the connection moved to another URL, or on a forced
		// reconnect.
		if (cookieHandler != null && connection != null && (!connection.getURL().equals(fromUrl) || reconnect)) {
			try {
				URL dstUrl = connection.getURL();
				URI dstUri = dstUrl.toURI();
				final Map<String, List<String>> cookie = cookieHandler.get(dstUri, connection.getRequestProperties());
				// The original URL's cookies are used when the destination has none of its own, or
				// always on reconnect.
				if (cookie == null || cookie.isEmpty() || reconnect) {
					URI fromUri = fromUrl.toURI();
					final Map<String, List<String>> fromCookies = cookieHandler.get(fromUri, connection.getRequestProperties());
					if (fromCookies != null && !fromCookies.isEmpty()) {
						final List<String> cookieValues = fromCookies.get("Cookie");
						if (cookieValues != null && !cookieValues.isEmpty()) {
							// Multiple cookie values are joined with ';' into one header.
							connection.setRequestProperty("Cookie", TextUtils.join(";", cookieValues));
						}
					}
				}
			} catch (Exception e) {
                Logger.d("AkaHttpUtils: addCookies exception");
			}
		}
	}

	static public void setCookies(URLConnection connection, URL toUrl, boolean reconnect) {

		CookieHandler cookieHandler = CookieHandler.getDefault();
		// Response cookies are stored under the target URL only when it differs from the
		// connection URL or on reconnect.
		if (cookieHandler != null && connection != null && (!connection.getURL().equals(toUrl) || reconnect)) {
			try {
				URI toUri = toUrl.toURI();
				final Map<String, List<String>> responseHeaders = connection.getHeaderFields();
				cookieHandler.put(toUri, responseHeaders);
			} catch (Exception e) {
                Logger.d("AkaHttpUtils: setCookies exception");
			}
		}
	}
}
