package com.akamai.android.sdk.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;

/**
 * This class routes requests for {@link org.apache.http.client.HttpClient}
 * through the custom URLConnection, i.e. {@link AkaURLConnection}.
 */
public final class AkaHttpClient implements HttpClient {
	/**
	 * Delegate connection
	 */
	private AkaURLConnection connection;
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.http.client.HttpClient#getConnectionManager()
	 */
	/*
	 * No connection manager is provided.
	 */
	@Deprecated
	public ClientConnectionManager getConnectionManager() {
		// Callers get null, so any code expecting a connection manager from this client must
		// handle its absence.
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.http.client.HttpClient#getParams()
	 */
	/*
	 * No params are provided.
	 */
	@Deprecated
	public HttpParams getParams() {
		// Callers get null; settings such as timeouts are fixed inside prepareRequest instead of
		// read from params.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.http.client.HttpClient#execute(org.apache.http.client.methods.HttpUriRequest)
	 */
	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException,
			ClientProtocolException {
		// The context is ignored by every overload, so passing null loses nothing.
		return execute(request, (HttpContext)null);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.http.client.HttpClient#execute(org.apache.http.client.methods.HttpUriRequest, org.apache.http.protocol.HttpContext)
	 */
	public HttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		// set up a target URL first, and prepare a HttpRequest
		prepareRequest(request, request.getURI().toString());
		
		// readResponse relies on the connection field that prepareRequest just replaced, so these
		// two calls must stay in this order.
		return readResponse(request);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.http.client.HttpClient#execute(org.apache.http.HttpHost, org.apache.http.HttpRequest)
	 */
	public HttpResponse execute(HttpHost target, HttpRequest request)
			throws IOException, ClientProtocolException {
		return execute(target, request, (HttpContext)null);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.http.client.HttpClient#execute(org.apache.http.HttpHost, org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)
	 */
	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException, ClientProtocolException {
		// prepare a URI and prepare a HttpRequest
		prepareRequest(request, URI.create(target.toURI()).resolve(request.getRequestLine().getUri()).toString());
		
		// The target's URI supplies the address; the request's own path is resolved against it.
		return readResponse(request);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.http.client.HttpClient#execute(org.apache.http.client.methods.HttpUriRequest, org.apache.http.client.ResponseHandler)
	 */
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return execute(request, responseHandler, (HttpContext)null);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.http.client.HttpClient#execute(org.apache.http.client.methods.HttpUriRequest, org.apache.http.client.ResponseHandler, org.apache.http.protocol.HttpContext)
	 */
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		// Checked before any network work so a null handler never opens a connection.
		if(responseHandler == null) {
			throw new IllegalArgumentException("Response handler must not be null.");
		}
		
		// prepare a URI and prepare a HttpRequest
		prepareRequest(request, request.getURI().toString());
		
		// The handler receives a live stream entity; it must consume it before the connection is
		// closed.
		return responseHandler.handleResponse(readResponse(request));
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.http.client.HttpClient#execute(org.apache.http.HttpHost, org.apache.http.HttpRequest, org.apache.http.client.ResponseHandler)
	 */
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return execute(target, request, responseHandler, (HttpContext)null);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.http.client.HttpClient#execute(org.apache.http.HttpHost, org.apache.http.HttpRequest, org.apache.http.client.ResponseHandler, org.apache.http.protocol.HttpContext)
	 */
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		if(responseHandler == null) {
			// Checked before any network work so a null handler never opens a connection.
			throw new IllegalArgumentException("Response handler must not be null.");
		}

		// prepare a URI and prepare a HttpRequest
		prepareRequest(request, URI.create(target.toURI()).resolve(request.getRequestLine().getUri()).toString());

		return responseHandler.handleResponse(readResponse(request));
	}
	
	/**
	 * Initialize internal {@link AkaURLConnection} with the appropriate setup, 
	 * and prepare the outbound request.
	 * @param request
	 * @param url
	 * @throws IOException
	 */
	protected void prepareRequest(HttpRequest request, String url) throws IOException {
		// The custom stream handler forces openConnection to yield an AkaURLConnection, which the
		// cast below depends on.
		URL targetUrl;
		
		{
			AkaURLStreamHandler handler = new AkaURLStreamHandler();
			targetUrl = new URL(null, url, handler);
		}
		
		// Each call replaces the field, so one instance serves a single request at a time and
		// close affects only the latest one.
		connection = (AkaURLConnection)targetUrl.openConnection();
		connection.setConnectTimeout(15 * 1000); // 15 seconds
		connection.setReadTimeout(20 * 1000); // 20 seconds
		
		String strMethod = request.getRequestLine().getMethod();
		// An empty method leaves the connection's own default in place.
		if (strMethod == null || strMethod.isEmpty()) {
			// use GET by default
			strMethod = "GET";
		} else {
			connection.setRequestMethod(strMethod);
		}
		
		// setup the connection
		{
			// support input for all methods
			connection.setDoInput(true);
			
			// set request headers as necessary
			Header[] headers = request.getAllHeaders();
			// Headers are copied one by one, so a repeated header name keeps only its last value.
			for(Header header : headers) {
				connection.setRequestProperty(header.getName(), header.getValue());
			}
			
			// enable output for requests that enclose a body (POST, PUT, ...)
			HttpEntity entity = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest)request).getEntity() : null;
			if(entity != null) {
				// A length of -1 means unknown; the cast to int truncates bodies of 2 GB or more.
				long contentLength = entity.getContentLength();
				if(contentLength != -1) {
					connection.setFixedLengthStreamingMode((int)contentLength);
					connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
				} else {
					// Unknown length falls back to chunked transfer so the body can stream without
					// buffering.
					connection.setChunkedStreamingMode(4096); // 4K chunk size
				}
				
				// enable output and write out request body
				connection.setDoOutput(true);
				// Writing the body here sends it before readResponse asks for the status.
				entity.writeTo(connection.getOutputStream());
			}
		}
	}
	
	/**
	 * Read response from the outbound request
	 * @param request
	 * @return
	 * @throws IOException
	 */
	protected HttpResponse readResponse(HttpRequest request) throws IOException {
		// Status 400 and above has its body on the error stream, which is why the stream is chosen
		// by status below.
		int statusCode = connection.getResponseCode();
		String statusMsg = connection.getResponseMessage();
		// An empty message keeps BasicHttpResponse from receiving null.
		if(statusMsg == null) {
			statusMsg = "";
		}

		// content type and byte size of the streaming data, if possible
		String ctype = connection.getContentType();
		// -1 when the length is unknown; it is passed on as the entity length unchanged.
		int csize = connection.getContentLength();
		InputStream istream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		
		// read response headers
		Map<String, String> headers = connection.getResponseHeaders(true);
		// we typically have a few, so use array here
		List<Header> hdrs = new ArrayList<Header>();
		for(Map.Entry<String, String> hdr : headers.entrySet()) {
			String key = hdr.getKey();
			String val = hdr.getValue();

			// keep multiple cookie values in the same way
			if(key.equalsIgnoreCase("set-cookie") || key.equalsIgnoreCase("set-cookie2")) {
				// JSONArray form, go ahead and parse
				try {
					// Cookie headers arrive as a JSON array string, one header is added per
					// element; a parse failure drops all cookies for that key.
					JSONArray jcookies = new JSONArray(val);
					for(int i = 0; i < jcookies.length(); i++) {
						hdrs.add(new BasicHeader(key, jcookies.getString(i)));
					}
				} catch (Exception ex) {
					// ignore
				}
			} else {
				hdrs.add(new BasicHeader(key, val));
			}
		}
		
		// finally, wrap everything into a HttpResponse
		HttpEntity entity = new InputStreamEntity(istream != null ? istream : new ByteArrayInputStream(new byte[0]), csize);
		// The status line reuses the request's protocol version rather than what the server
		// reported.
		HttpResponse resp = new BasicHttpResponse(request.getProtocolVersion(), statusCode, statusMsg);
		resp.setEntity(entity);
		Header[] h = new Header[hdrs.size()];
		hdrs.toArray(h);
		resp.setHeaders(h);
		
		return resp;
	}
	
	/**
	 * Close the current connection
	 */
	public void close() {
		// Only the most recent connection is disconnected.
		if(connection != null) {
			connection.disconnect();
		}
	}
}
