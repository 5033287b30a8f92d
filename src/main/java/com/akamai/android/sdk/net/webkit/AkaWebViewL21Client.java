/*
 * Intercepts WebView GET requests for resources whose MIME type can be found from the URL's file
 * extension, skipping HTML, audio and video, and serves them through an AkaURLConnection opened
 * with AkaURLStreamHandler. shouldInterceptRequest returns an InterceptedResponse whose getData
 * hands out a ResponseStream. That stream opens the connection lazily on its first read, then
 * fills in the response's MIME type, encoding and headers. The constructor installs an accept-all
 * CookieManager as the default CookieHandler, and InterceptedResponse reads that store to add a
 * Cookie header.
 */
package com.akamai.android.sdk.net.webkit;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AkaWebViewL21Client extends WebViewClient {

	/**
	 * Each new client makes its own manager the process-wide default CookieHandler, replacing
	 * whatever default was set before.
	 */
	CookieManager cookieManager = new CookieManager();

	public AkaWebViewL21Client() {
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view,
			WebResourceRequest request) {

		String method = request.getMethod();
		// A null or empty method counts as GET; any other method is left to the WebView.
		if (!TextUtils.isEmpty(method) && !method.equalsIgnoreCase("GET"))
			return null;

		String type = "";
		String urlString = request.getUrl().toString();
		// A path ending in app.js?v=2#top gives the extension js.
		String ext = getFileExtensionFromUrl(urlString);
		if (ext != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}

		if (TextUtils.isEmpty(type) && ext.equals("js")) {
			// fall back to a JavaScript MIME type when the map has none
			type = "application/x-javascript";
		}

		// Returning null lets the WebView load the resource itself, as it does for every type not
		// known here.
		if (TextUtils.isEmpty(type))
			return null;

		// Covers text/html and application/xhtml+xml alike.
		if (type.contains("html"))
			return null;

		if (type.startsWith("audio/") || type.startsWith("video/")) {
			return null;
		}

		return new InterceptedResponse(request, type);
	}

	/**
	 * Strips the fragment, then the query, then takes the text after the last dot of the last path
	 * segment. A segment without a dot gives an empty string, as does a dot found only in a
	 * directory, as in dir.v2/file. A '#' or '?' at index 0 is not stripped.
	 */
	public static String getFileExtensionFromUrl(String url) {
		String ext = "";
		try {
			if (!TextUtils.isEmpty(url)) {
				int hash = url.lastIndexOf('#');
				if (hash > 0) {
					url = url.substring(0, hash);
				}
				int query = url.lastIndexOf('?');
				if (query > 0) {
					url = url.substring(0, query);
				}
				int fileEnd = url.lastIndexOf('/');
				String filename = fileEnd >= 0 ? url.substring(fileEnd + 1) : url;
				if (!filename.isEmpty()) {
					int extDot = filename.lastIndexOf('.');
					if (extDot >= 0) {
						ext = filename.substring(extDot + 1);
					}
				}
			}
		} catch (Exception e) {
			Logger.e("AkaWebViewL21Client failed to get file ext for url: " + url, e);
		}

		return ext;
	}

	private class InterceptedResponse extends WebResourceResponse {

		private WebResourceRequest request;

		public InterceptedResponse(WebResourceRequest request, String mimeType) {
			super(mimeType, "UTF-8", null);
			this.request = request;
		}

		/**
		 * Each call builds a new stream, which opens its own connection on its first read.
		 */
		public InputStream getData() {
			return new ResponseStream(request, this);
		}

		public String getEncoding() {
			String encoding = super.getEncoding();
			if (TextUtils.isEmpty(encoding))
				encoding = "UTF-8";

			return encoding;
		}

		/**
		 * Adds a Cookie header built from this manager's unexpired cookies for the request URL; a
		 * malformed URL leaves the headers without it.
		 */
		public Map<String, String> getResponseHeaders() {
			Map<String, String> responseHeaders = super.getResponseHeaders();
			try {
				if (responseHeaders == null) {
					responseHeaders = new HashMap<String, String>();
				}
				URI uri = new URI(request.getUrl().toString());
				List<HttpCookie> list = cookieManager.getCookieStore().get(uri);
				// Every unexpired cookie is joined into the one Cookie header.
				StringBuilder cookies = new StringBuilder();
				for (HttpCookie cookie : list) {
					if (cookie.hasExpired())
						continue;
					// Cookies a=1 and b=2 yield "a=1; b=2; ", with a trailing separator.
					cookies.append(String.format("%s=%s; ", cookie.getName(), cookie.getValue()));
				}
				if (cookies.length() > 0)
					responseHeaders.put("Cookie", cookies.toString());
			} catch (URISyntaxException e) {
				Logger.d("AkaWebViewL21Client Failed to construct URI ", e);
			}

			return responseHeaders;
		}
	}

	private class ResponseStream extends InputStream {

		private WebResourceRequest request;
		private WebResourceResponse response;

		private boolean opened;
		private InputStream stream;

		public ResponseStream(WebResourceRequest request, WebResourceResponse response) {
			super();
			this.request = request;
			this.opened = false;
			this.response = response;
		}

		/**
		 * Opens the connection only once. Any exception other than IOException is dropped and
		 * opened stays false, so that read returns -1 and the next read tries again.
		 */
		private void openStream() throws IOException {
			try {
				if (!opened) {
					URL url = new URL(null, request
							.getUrl().toString(),
							new AkaURLStreamHandler());
					AkaURLConnection connection = (AkaURLConnection) url
							.openConnection();

					// copy over headers from request
					Map<String, String> headers = request.getRequestHeaders();
					for (Map.Entry<String, String> entry : headers
							.entrySet()) {

						connection.setRequestProperty(entry.getKey(),
								entry.getValue());
					}
					// Only here, at the first read, does the connection's data replace the MIME
					// type guessed from the extension and the UTF-8 encoding placeholder.
					response.setMimeType(connection.getContentType());
					response.setEncoding(connection.getContentEncoding());
					response.setResponseHeaders(connection.getResponseHeaders(false));
					// Initiate connection
					stream = connection.getInputStream();
					opened = true;
				}
			} catch (Exception e) {
				if (e instanceof IOException)
					throw (IOException) e;
			}
		}

		/**
		 * Before the stream is opened, mark, reset and close do nothing, so closing an unread
		 * stream opens no connection.
		 */
		public void mark(int readlimit) {
			if (opened && stream != null) {
				stream.mark(readlimit);
			}
		}

		public boolean markSupported() {
			if (opened && stream != null) {
				return stream.markSupported();
			} else {
				return super.markSupported();
			}
		}

		public int available() throws IOException {
			if (opened && stream != null) {
				return stream.available();
			} else {
				return super.available();
			}
		}

		public long skip(long byteCount) throws IOException {
			if (opened && stream != null) {
				return stream.skip(byteCount);
			} else {
				return super.skip(byteCount);
			}
		}

		public void close() throws IOException {
			if (opened && stream != null) {
				stream.close();
			}
		}

		public synchronized void reset() throws IOException {
			if (opened && stream != null) {
				stream.reset();
			}
		}

		public int read(@NonNull byte[] buffer) throws IOException {
			openStream();

			if (opened && stream != null) {
				return stream.read(buffer);
			} else {
				return -1;
			}
		}

		public int read(@NonNull byte[] buffer, int byteOffset, int byteCount)
				throws IOException {
			openStream();
			if (opened && stream != null) {
				return stream.read(buffer, byteOffset, byteCount);
			} else {
				return -1;
			}
		}

		public int read() throws IOException {
			openStream();
			if (opened && stream != null) {
				return stream.read();
			} else {
				return -1;
			}
		}
	}
}
