package com.soltefen.urbancrawlapp.helpers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Blocking HTTP client used by the models
public class DefaultNetworkingClient {

    /**
     * Blocks the calling thread; returns the response body, or null on failure.
     */
    public String makeBlockingGetCall(Context context, String url, String method){
        // The method argument is sent as the request method, e.g. "GET".
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // A failed status still carries a body (the backend's error object).
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream returns null when the error response has no body.
            if (in == null) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including after an IOException.
            if (connection != null) connection.disconnect();
        }
    }
}
