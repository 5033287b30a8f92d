package com.akamai.android.sdk.webserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Serves a file below the root folder as it is on disk, whole or the one byte range asked for.
 */
class FileResponseProvider implements ResponseProvider {

    /**
     * Only plain files inside the root qualify; a path that leads out of it (e.g. through "..")
     * does not.
     */
    @Override
    public boolean canServe(String uri, File rootDir) {
        try {
            // The canonical form resolves ".." and symbolic links before the containment check.
            File file = new File(rootDir, uri).getCanonicalFile();
            // The trailing separator stops a sibling such as /data/root2 from counting as inside
            // /data/root. It also excludes the root itself.
            return file.isFile() && file.getPath().startsWith(rootDir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A "Range: bytes=first-last" header (either end may be left out) gets 206 with those bytes,
     * one outside the file gets 416, and one that cannot be read is ignored.
     */
    @Override
    public NanoHTTPD.Response serve(String uri, Map<String, String> header, NanoHTTPD.IHTTPSession session, File rootDir, String mimeType) {
        File file = new File(rootDir, uri);
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = header.get("range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            // Only the first of several ranges is used. The -1 limit keeps a trailing empty part,
            // so "5-" splits to ["5", ""].
            String[] ends = range.substring("bytes=".length()).split(",")[0].trim().split("-", -1);
            try {
                if (ends[0].isEmpty()) {
                    // Suffix range: bytes=-500 on a 1200-byte file gives start 700 and end 1199.
                    start = Math.max(0, length - Long.parseLong(ends[1]));
                } else {
                    start = Long.parseLong(ends[0]);
                    if (!ends[1].isEmpty()) {
                        // An end past the file is cut back to its last byte.
                        end = Math.min(end, Long.parseLong(ends[1]));
                    }
                }
                partial = true;
            } catch (RuntimeException e) {
                // A range with no '-' or with a non-number falls back to the whole file with 200.
                start = 0;
            }
        }
        // bytes=-0 also lands here, since its start equals the length.
        if (partial && (start >= length || start > end)) {
            NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + length);
            return response;
        }
        NanoHTTPD.Response response;
        try {
            InputStream in = new FileInputStream(file);
            long skipped = 0;
            // skip may move fewer bytes than asked, so it is repeated.
            while (skipped < start) {
                skipped += in.skip(start - skipped);
            }
            // The length is inclusive: bytes 0-99 send 100 bytes.
            response = NanoHTTPD.newFixedLengthResponse(partial ? NanoHTTPD.Response.Status.PARTIAL_CONTENT
                    : NanoHTTPD.Response.Status.OK, mimeType, in, end - start + 1);
        } catch (IOException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND,
                    NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        }
        if (partial) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }
}
