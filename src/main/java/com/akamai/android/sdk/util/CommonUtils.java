/*
 * Shared helpers: build "key: value" lists in a StringBuilder, read a whole file into a byte array
 * with null on any failure, and fetch a URL's body into memory with fixed timeouts and optional
 * request headers.
 */
package com.akamai.android.sdk.util;

import com.akamai.android.sdk.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class CommonUtils {

    /**
     * In milliseconds, used for both the connect and the read timeout.
     */
    private static final int DOWNLOAD_MANIFEST_TIMEOUT = 10*1000;

    private static final int DOWNLOAD_BUFFER_SIZE = 4*1024; // B

    public static void append(StringBuilder builder, String key, Object value) {
        append(builder, key, value, false);
    }

    /**
     * The ", " separator is added only when the builder already holds text, and newLine puts a
     * line break after it; appending ("a",1) and then ("b",2,true) to an empty builder gives "a:
     * 1, \nb: 2".
     */
    public static void append(StringBuilder builder, String key, Object value, boolean newLine) {
        if (builder.length() != 0) {
            builder.append(", ");
            if (newLine) {
                builder.append('\n');
            }
        }
        builder.append(key);
        builder.append(": ");
        builder.append(value);
    }

    public static byte[] readFileToByteArray(String filename) {
        return readFileToByteArray(new File(filename));
    }

    /**
     * Returns null for a missing file, for a length that does not survive the cast to int, or on
     * any read error, which is logged; the stream is closed in every case.
     */
    public static byte[] readFileToByteArray(File file) {
        if (!file.exists())
            return null;

        RandomAccessFile stream = null;
        try {
            stream = new RandomAccessFile(file, "r");

            long size = stream.length();
            if ((int) size != size)
                throw new IOException("File size >= 2GB");

            byte[] data = new byte[(int) size];
            stream.readFully(data);

            return data;
        } catch (Exception e) {
            Logger.dd("readFileToByteArray: ", e);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    Logger.dd("readFileToByteArray: ", e );
                }
            }
        }
    }

    /**
     * A missing or unreadable file counts as empty, because readFileToByteArray returns null for
     * it.
     */
    public static boolean isFileEmpty(File file) {
        byte[] content = readFileToByteArray(file);
        return content == null || content.length == 0;
    }

    /**
     * Only status 200 is accepted, and any other code, including other 2xx codes, throws with the
     * code in the message. The body is read fully into memory through a buffer that starts at 2
     * MiB and grows. The finally block releases the connection and stream and ignores close
     * errors.
     */
    public static byte[] downloadFile(String url,Map<String,String> httpHeaders) throws Exception {
        URL thisUrl = new URL(url);

        InputStream stream = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) thisUrl.openConnection();
            conn.setConnectTimeout(DOWNLOAD_MANIFEST_TIMEOUT);
            conn.setReadTimeout(DOWNLOAD_MANIFEST_TIMEOUT);

            if(httpHeaders != null){
                for(Map.Entry<String,String> entry : httpHeaders.entrySet()){
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                stream = new BufferedInputStream(conn.getInputStream(),
                        DOWNLOAD_BUFFER_SIZE);

                ByteArrayBuffer baf = new ByteArrayBuffer(
                        2 * 1024 * 1024);
                byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
                int current;

                while ((current = stream.read(buffer)) != -1) {
                    baf.append(buffer, 0, current);
                }

                return baf.toByteArray();
            } else {
                throw new Exception("Unable to download, respCode: "+responseCode);
            }

        } finally {
            try {
                if (conn != null)
                    conn.disconnect();
                if (stream != null)
                    stream.close();
            } catch (Exception ignore) {
            }
        }
    }
}
