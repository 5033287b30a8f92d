package com.akamai.authentication.URLToken;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes signed URLs. The token added to the URL is "<expiry>_<hash>": the expiry in epoch seconds
 * (start time plus window), then the HMAC-SHA256, keyed with the salt, of the URL as given, the
 * expiry and the extract value, in lower-case hex.
 */
public class URLTokenFactory {

	/**
	 * Only returned by getVersion; it is not part of the token.
	 */
	private static final String VERSION = "1.0";
	private static final String DEFAULT_PARAM = "__gda__";

	public static String getVersion() {
		return VERSION;
	}

	public String generateURL(String url, String param, long window, String salt, long time) {
		return generateURL(url, param, window, salt, null, time, false);
	}

	public String generateURL(String url, String param, long window, String salt, String extract, long time) {
		return generateURL(url, param, window, salt, extract, time, false);
	}

	/**
	 * @param url          the URL or path to sign; an existing query string is kept and signed too
	 * @param param        the query parameter that carries the token; null or empty means __gda__
	 * @param window       seconds the token stays valid
	 * @param salt         the secret the hash is keyed with
	 * @param extract      an optional value, such as a client address, bound into the token
	 * @param time         the creation time in epoch seconds; 0 means now
	 * @param extensionFix repeats the file's extension at the end of the URL, for clients that
	 *                     judge the content type by how the URL ends
	 */
	public String generateURL(String url, String param, long window, String salt, String extract, long time,
							  boolean extensionFix) {
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("URL is required");
		}
		if (salt == null || salt.isEmpty()) {
			throw new IllegalArgumentException("Salt is required");
		}
		if (param == null || param.isEmpty()) {
			param = DEFAULT_PARAM;
		}
		if (time == 0) {
			// Example: time 1000 with window 300 gives expiry 1300 and the token "1300_" followed
			// by 64 hex digits.
			time = System.currentTimeMillis() / 1000;
		}
		long expiry = time + window;
		// A verifier rebuilding the hash needs exactly this string, fields in this order and
		// joined by newlines. A null extract leaves an empty last field.
		String signed = url + "\n" + expiry + "\n" + (extract == null ? "" : extract);

		StringBuilder result = new StringBuilder(url);
		// The token joins an existing query with '&'.
		result.append(url.indexOf('?') < 0 ? '?' : '&');
		result.append(param).append('=').append(expiry).append('_').append(hmacHex(salt, signed));
		if (extensionFix) {
			String path = url.split("\\?", 2)[0];
			int dot = path.lastIndexOf('.');
			// Only a dot after the last '/' counts: "/v/clip.mp4?x=1" adds "&ext=.mp4", and
			// "/v.1/clip" adds nothing.
			if (dot > path.lastIndexOf('/')) {
				result.append("&ext=").append(path.substring(dot));
			}
		}
		return result.toString();
	}

	private static String hmacHex(String key, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
				// %02x prints a negative byte as its unsigned value, so each byte gives exactly
				// two digits.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("HmacSHA256 not available", e);
		}
	}
}
