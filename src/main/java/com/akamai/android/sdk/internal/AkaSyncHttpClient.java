/*
 * Sends an HTTP request synchronously for up to four attempts, waiting between attempts after a
 * 5xx status or an exception. It follows up to four 301 redirects without using up attempts, and
 * stores the new host when the Location path contains /Anaina/. A 2xx response is returned
 * directly. Any other final status is recorded with its URL in shared preferences and the response
 * is returned. Exceptions are retried and the last one is rethrown.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.http.HttpClient;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.net.URI;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;

public class AkaSyncHttpClient {
	private Context context;

	public AkaSyncHttpClient(Context context) {
		this.context = context;
	}

	public HttpResponse execute(HttpUriRequest request) throws Exception {
		HttpResponse response = null;
		Exception lastException = null;

		int attempt = 1;
		int redirectCount = 1;
		while (attempt <= 4) {

			// break nextAttempt jumps to the ++attempt below, skipping the rest of the attempt's
			// handling.
			nextAttempt: {
				try {
					// disable auto-redirection
					request.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
					// get a HTTP client
					response = HttpClientFactory.getHttpClient(context).execute(request);
					int status = response.getStatusLine().getStatusCode();

					// A 5xx on the fourth attempt is not retried; it falls through and is recorded
					// as a failure.
					if ((status >= 500) && status < 600 && attempt < 4) {
						// wait requires holding this object's monitor, hence the synchronized
						// block; if interrupted, the flag is restored and the 5xx response falls
						// through to failure handling.
						synchronized (this) {
							try {
								Logger.d("AkaSyncHttpClient: " + request.getURI().toString()
										+ " Request failed with " + status + "  Retrying: " + attempt);

								long waitTime = HttpClient.getRetryIntervalMillis(attempt);
								this.wait(waitTime);
								break nextAttempt;
							} catch (InterruptedException e1) {
								Thread.currentThread().interrupt();
							}
						}
					}

					// Check if we are getting response is redirection 301
					if (status == HttpStatus.SC_MOVED_PERMANENTLY) {
						Header locationHeader = response.getFirstHeader("Location");
						if (locationHeader != null && locationHeader.getValue() != null) {
							String newUrlString = locationHeader.getValue();
							if (newUrlString.contains("/Anaina/")) {
								String newHost = new URL(newUrlString).getHost();
								SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("server_ip_address", newHost);
								editor.apply();
							}

							Logger.d("HttpClient: Redirecting request from " + request.getURI().toString() + " to "
									+ newUrlString);
							// The new URI is applied only to HttpGet and HttpPost requests; any
							// other request is resent unchanged but still uses up a redirect.
							if (request.getMethod().equalsIgnoreCase("GET") && request instanceof HttpGet) {
								((HttpGet) request).setURI(new URI(newUrlString));
							} else if (request.getMethod().equalsIgnoreCase("POST") && request instanceof HttpPost) {
								((HttpPost) request).setURI(new URI(newUrlString));
							}
							// redirectCount starts at 1, so four redirects are followed; a fifth
							// 301 falls through, is not 2xx, and is recorded and returned as a
							// failure.
							if (redirectCount <= 4) {
								// redirect is successful, we want to retry but we
								// shouldn't increase the attempt number
								attempt--;
								redirectCount++;
								break nextAttempt;
							}
						} else {
							Logger.d("AkaSyncHttpClient: location parameter of the redirect response is empty or null");
						}
					}

					// We only need to consider 2xx responses as success
					// everything else is an error
					if ((status >= 200) && (status < 300)) {
						return response;
					}

					// save url which fails for this ctr
					SharedPreferences sp = VocAccelerator.getInstance().getSharedPreferences();
					SharedPreferences.Editor ve = sp.edit();
					ve.putString("last_ctr_path_fail_url", request.getURI().toString());
					ve.putInt("last_ctr_path_fail_ec", status);
					ve.apply();

					return response;
				} catch (Exception e) {
					lastException = e;
				}

				// do not wait if we have already retried max times, throw the
				// last exception instead
				if (attempt >= 4) {
					// By the fourth attempt no wait happens and the exception is rethrown
					// directly.
					throw lastException;
				}
				// wait on this thread for some time
				synchronized (this) {
					try {
						long waitTime = HttpClient.getRetryIntervalMillis(attempt);
						Logger.d("AkaSyncHttpClient: " + request.getURI().toString()
								+ " Cannot get connection, wait and attempt " + attempt);
						this.wait(waitTime);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
						// An interrupt during the wait ends retrying at once, rethrowing the last
						// exception with the interrupt flag restored.
						throw lastException;
					}
				}
			}
			++attempt;
		}
		return response;
	}
}
