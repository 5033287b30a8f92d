/*
 * Sends HTTP requests with a shared set of headers and optional TLS settings, and does its own
 * retries and redirects. performRequest opens a connection, applies the stored headers, socket
 * factory and verifier, and writes a POST body from a RequestEntity. It makes up to four attempts
 * on 5xx codes or exceptions, waiting between them for a random time from getRetryIntervalMillis.
 * dispatchResponse follows a 301 by calling performRequest again with a higher redirect count, or
 * reads the body with readStream and reports to the AkaAsyncResponseHandler. Non-2xx responses,
 * and exhausted retries that have a handler, store the URL and status code in shared preferences.
 */
package com.akamai.android.sdk.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaSURLConnection;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public abstract class HttpClient {
    /**
     * Extra request headers sent on every attempt and redirect made by this instance, keyed by
     * header name.
     */
    private Map<String, String> headers;
    /**
     * When null, the connection keeps its default socket factory; the same applies to
     * hostnameVerifier below.
     */
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;

    public HttpClient() {
        headers = new HashMap<String, String>();
    }

    /**
     * Sets the custom user agent HTTP request header.
     * @param userAgent User agent header value.
     */
    public void setUserAgent(String userAgent) {
        // A null or empty agent is ignored, so an earlier User-Agent stays in place.
        if (!TextUtils.isEmpty(userAgent)) {
            setHeader("User-Agent", userAgent);
        }
    }

    /**
     * Sets the custom HTTP request header.
     * @param name Name of the header.
     * @param value The value of the header.
     */
    public void setHeader(String name, String value) {
        // Null or empty names or values are dropped; putting an existing name replaces its earlier
        // value.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            headers.put(name, value);
        }
    }

    /**
     * Sets the SSL socket factory.
     * @param sslSocketFactory SslSocketFactory instance.
     */
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Sets the HostNameVerifier.
     * @param hostnameVerifier HostnameVerifier.
     */
    public void setHostNameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Sends the request and reports the outcome to responseHandler, which may be null.
     * redirectRetry counts the nested 301 hops taken so far. Errors reach the caller only when no
     * handler is given, or when the thread is interrupted.
     */
    void performRequest(Context context, String requestUrl, String method, RequestEntity body,
                        AkaAsyncResponseHandler responseHandler, int redirectRetry)
            throws Exception {

        // The request is not sent once the count reaches 4. A handler then gets status -1, null
        // headers and the message bytes as the body, with no Throwable.
        if (redirectRetry == 4) {
            if (responseHandler != null) {
                String error = "Too Many Redirects";
                responseHandler.onFailure(-1, null, error.getBytes("UTF-8"), null);
            }
            return;
        }

        // Each pass is one attempt, so there are at most four. A continue or return still runs the
        // finally block, which disconnects.
        for (int loop = 1; loop <= 4; loop++) {
            // Reset on each attempt, so a failure report after the fourth attempt carries only
            // that attempt's values. responseCode stays 0 if the exception came before a status
            // was read.
            int responseCode = 0;
            byte[] responseBody = null;
            Map<String, List<String>> headers = null;
            HttpURLConnection connection = null;
            try {
                connection =
                        (HttpURLConnection) new URL(requestUrl).openConnection();

                // These two SDK connection types get extra marker headers before the user headers
                // are applied.
                if (connection instanceof AkaSURLConnection ||
                        connection instanceof AkaURLConnection) {
                    connection.setRequestProperty("x-akamai-log", "false");
                    connection.setRequestProperty("x-user-type", "sdk");
                }
                if (connection instanceof HttpsURLConnection) {
                    // Set socket factory and hostname verifier.
                    if (sslSocketFactory != null) {
                        ((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
                    }

                    if (hostnameVerifier != null) {
                        ((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
                    }
                }

                // Read timeout.
                connection.setReadTimeout(60000);
                // Connection timeout.
                connection.setConnectTimeout(20000);
                // Uncachable request
                connection.setUseCaches(false);
                // HTTP method
                connection.setRequestMethod(method);
                //Handle redirect inside this class
                connection.setInstanceFollowRedirects(false);

                // Set request headers.
                for (Map.Entry<String, String> header : this.headers.entrySet()) {
                    // Applied after the marker headers, so a stored header with the same name
                    // replaces that marker value.
                    connection.setRequestProperty(header.getKey(),
                            header.getValue());
                }
                if (method.equals("POST")) {
                    connection.setDoOutput(true);
                    if (body != null) {
                        // Set the content-type, if available.
                        String contentType = body.getContentType();
                        if (!TextUtils.isEmpty(contentType)) {
                            // Set after the stored headers, so the body's content type overrides
                            // any stored Content-Type.
                            connection.setRequestProperty("Content-Type", contentType);
                        }

                        // Set the content-encoding, if available.
                        String contentEncoding = body.getContentEncoding();
                        if (!TextUtils.isEmpty(contentEncoding)) {
                            connection.setRequestProperty("Content-Encoding", contentEncoding);
                        }

                        byte[] payload = body.getBody();
                        if (payload != null) {
                            // Set content-length.
                            connection.setRequestProperty("Content-Length",
                                    Long.toString(payload.length));

                            // Streams the body with a fixed length instead of buffering it. The
                            // whole payload is written again on every retry.
                            connection.setFixedLengthStreamingMode(payload.length);

                            // Set the post request body.
                            OutputStream outputStream = null;
                            try {
                                outputStream = connection.getOutputStream();
                                outputStream.write(payload);
                            } finally {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            }
                        }
                    }
                }

                // Set the response.
                responseCode = connection.getResponseCode();

                /* 5xx (server errors) are retried */
                if ((responseCode >= 500) && (responseCode < 600)) {
                    // On the last attempt a 5xx response falls through, so dispatchResponse
                    // reports it as a failure, once, with the error body.
                    if (loop < 4) {
                        // Only attempts 1 to 3 back off here. Waits are about 2–22 s, then 33–66
                        // s, then 84–132 s.
                        Logger.d("HttpClient: Request failed with response code " + responseCode
                                + ", Retry: " + loop);
                        Thread.sleep(getRetryIntervalMillis(loop));
                        continue;
                    }
                }

                // Headers are read only once a final response is being dispatched.
                headers = connection.getHeaderFields();

                // Exceptions thrown from dispatchResponse, including one from a nested redirect
                // request or a failed body read, land in the catch below and can retry the whole
                // request.
                dispatchResponse(context, method, redirectRetry, connection,
                        responseHandler, requestUrl, body, responseCode, headers);

                return;
            } catch (final Exception e) {
                // An interrupted wait between retries stops the request.
                if (e instanceof InterruptedException) {
                    throw e;
                }

                // The fourth attempt failed with an exception, so no more retries follow.
                if (loop == 4) {
                    if (responseHandler != null) {
                        try {
                            // Uses the same preference keys as the failure branch of
                            // dispatchResponse, so either path overwrites the last recorded
                            // failure.
                            final SharedPreferences.Editor editor = VocAccelerator.getInstance().getSharedPreferences().edit();
                            editor.putString("last_ctr_path_fail_url", requestUrl);
                            editor.putInt("last_ctr_path_fail_ec", responseCode);
                            editor.apply();
                            // responseBody is never filled on this path, so the handler always
                            // gets a null body here along with the exception.
                            responseHandler.onFailure(responseCode, headers, responseBody, e);
                        } catch (Exception xcp){
                            Logger.d("HttpClient: Exception onFailure: ", xcp);
                        }

                        break;
                    }
                    // With no handler, the last exception goes to the caller.
                    throw e;
                } else {
                    // Attempts 1 to 3 wait, then loop to resend the full request.
                    Logger.d("HttpClient: Request failed with exception " + e + ", Retry: " + loop);
                    Thread.sleep(getRetryIntervalMillis(loop));
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Reads a final response before performRequest's finally block disconnects the connection. It
     * either follows a redirect or calls exactly one handler method.
     */
    private void dispatchResponse(Context context, String method, int redirectRetry,
                                  HttpURLConnection connection, AkaAsyncResponseHandler responseHandler,
                                  String requestUrl, RequestEntity body, int responseCode,
                                  Map<String, List<String>> headers) throws Exception {

        String newLocation ;
        // Only 301 is followed here; automatic redirects are off, so any other 3xx falls to the
        // failure branch.
        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
            newLocation = connection.getHeaderField("Location");

            if (TextUtils.isEmpty(newLocation)) {
                // Without a location the response is handled as a failure below.
                Logger.d("HttpClient: location parameter of the redirect response is empty or null");
            } else {
                // A new location containing "/Anaina/" has its host stored under
                // "server_ip_address". A malformed URL throws back into performRequest's retry
                // handling.
                if (newLocation.contains("/Anaina/")) {
                    String newHostname = new URL(newLocation).getHost();
                    final SharedPreferences.Editor editor =
                            AnaUtils.getSDKSharedPreferences(context).edit();
                    editor.putString("server_ip_address", newHostname);
                    editor.apply();
                }
                Logger.dd("HttpClient: Redirecting request from " + requestUrl
                        + " to " + newLocation);
                // Resends with the same method, body and handler one redirect level deeper. The
                // nested call reports the result, so return skips reporting this 301.
                performRequest(context, newLocation, method, body, responseHandler,
                        (redirectRetry + 1));
                return;
            }
        }

        // Any 2xx counts as success.
        if (responseCode >= 200 && responseCode < 300) {
            if (responseHandler != null) {
                // Not inside the try below, so a read error goes back to performRequest and can
                // trigger a retry.
                byte[] responseBody = readStream(connection.getInputStream());

                try {
                    responseHandler.onSuccess(responseCode, headers, responseBody);
                } catch (Exception e) {
                    Logger.d("HttpClient: Exception onSuccess: ", e);
                }
            }

        } else {
            // Save the last failed request URL and status code to SharedPreferences.
            final SharedPreferences.Editor editor =
                    VocAccelerator.getInstance().getSharedPreferences().edit();
            // Recorded even when no handler was given.
            editor.putString("last_ctr_path_fail_url", requestUrl);
            editor.putInt("last_ctr_path_fail_ec", responseCode);
            editor.apply();

            if (responseHandler != null) {
                // getErrorStream returns null when the server sent no body; the body is then null.
                InputStream errorStream = connection.getErrorStream();
                byte[] error = errorStream == null ? null : readStream(errorStream);

                try {
                    // A null Throwable separates an HTTP error status from the exception path in
                    // performRequest.
                    responseHandler.onFailure(responseCode, headers, error, null);
                } catch (Exception e) {
                    Logger.d("HttpClient: Exception onFailure: ", e);
                }
            }
        }
    }

    /*
     * Random interval in seconds, scaled by a multiplier that grows with each retry
     */
    public static int getRetryIntervalMillis(int retryCount) {
        // A new Random is created on every call.
        Random rand = new Random();
        int backoffMultiplier = 2;
        int randMin = 1;
        int randMax = 10;

        // retryCount 1, or any value other than 2 and 3, keeps the defaults 1, 10 and 2.
        switch (retryCount) {
            case 1:
                randMin = 1;
                randMax = 10;
                backoffMultiplier = 2;
                break;

            case 2:
                randMin = 11;
                randMax = 20;
                backoffMultiplier = 3;
                break;

            case 3:
                randMin = 21;
                randMax = 30;
                backoffMultiplier = 4;
                break;
        }

        // The bound is the span plus the multiplier. For retryCount 2 that is nextInt(9 + 3),
        // giving 0–11, plus 11, making 11–22 seconds, times 1000.
        int randMilli = (rand.nextInt((randMax - randMin) + backoffMultiplier) + randMin) * 1000;
        // Continuing the example, 11000–22000 times 3 gives 33000–66000 ms.
        return randMilli * backoffMultiplier;
    }

    /**
     * Drains the stream in 8 KB chunks until read returns -1. An empty stream yields a zero-length
     * array.
     */
    byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        byte[] tmpBuffer = new byte[8192];
        int n;
        try {
            while ((n = inputStream.read(tmpBuffer, 0, tmpBuffer.length)) != -1) {
                byteOutStream.write(tmpBuffer, 0, n);
            }
        } finally {
            // The input stream is closed even when a read throws, and the exception still reaches
            // the caller.
            inputStream.close();
            byteOutStream.flush();
            byteOutStream.close();
        }

        return byteOutStream.toByteArray();
    }
}
