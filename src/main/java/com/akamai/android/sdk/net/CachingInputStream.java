/*
 * Wraps a response body stream, counting the bytes the caller reads and telling the owning
 * AkaURLConnection once when reading starts and once when it completes. The constructor marks the
 * wrapped stream just past 1 MiB. On close, a non-empty body under 1 MiB that was read to end of
 * stream can then be rewound and passed to a background task, which saves it into the download
 * cache. Any other body is simply closed.
 */
package com.akamai.android.sdk.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * CachingInputStream class extends InputStream class.
 * This overrides the read and close method to have counts and update counts.
 *
 */
class CachingInputStream extends InputStream {

    /**
     * After a cacheable close, this stays open until the background save task closes it, because
     * that task reads it again.
     */
    private InputStream wrapped;
    /**
     * Running total from both read methods; skip() does not add to it. It is reported on
     * completion and checked against the cache size bound in close.
     */
    private long bytesRead = 0L;
    /**
     * Set only when a read returned -1. Close caches only when this is true, so a body abandoned
     * part way is never saved.
     */
    private boolean eof;
    private boolean closed;
    private AkaURLConnection connection;
    /**
     * These two flags hold each notification to at most one call on the connection.
     */
    private boolean readStartNotified;
    private boolean readCompleteNotified;

    /**
     * Constructor takes inputstream and connection
     */
    public CachingInputStream(InputStream wrapped, AkaURLConnection connection) {
        this.wrapped = wrapped;
        if (this.wrapped.markSupported()) {
            // The limit 1048577 is one above the 1048576 bound in isCacheable, so any body that
            // passes that check is still inside the marked range when close calls reset.
            this.wrapped.mark(1048577);
        }
        this.connection = connection;
    }

    /**
     * overriden method returns read
     * @throws IOException
     */
    @Override public int read() throws IOException {
        int read = wrapped.read();
        // -1 marks end of stream and triggers the completion report with the final count; any
        // other value is one byte read.
        if (read == -1) {
            eof = true;
            notifyReadComplete();
        }
        else {
            bytesRead++;
            notifyReadStart();
        }
        return read;
    }

    /**
     * Overriden method to return available bytes
     * @throws IOException
     */
    @Override public int available() throws IOException {
        return wrapped.available();
    }

    /**
     * overriden method for close and caching the data.
     * @throws IOException
     */
    @Override public void close() throws IOException {

        // Completion is reported even on an early or repeated close; the flag in
        // notifyReadComplete keeps it to one call.
        notifyReadComplete();
        if (closed) return;
        boolean isMarked = true;
        closed = true;

        // Example: 2048 bytes read from a mark-capable stream passes; 0 bytes or 1048576 bytes
        // fails, and the stream is closed directly below.
        if (!isCacheable(bytesRead)) {
            Logger.dd("AkaInpStream: Foreground caching, outside bounds, skip: " + bytesRead);
            isMarked = false;
        }
        if (isMarked && eof) {
            try {
                // Rewinds to the constructor's mark so the save task reads the body from its first
                // byte. If reset throws, the catch closes the stream and nothing is cached.
                wrapped.reset();
                AnaDownloadManager.getInstance(connection.mAccelerator.getAppContext())
                        .getForegroundCacheHandler().submit(new Runnable() {
                    @Override public void run() {
                        try {
                            // These checks run on the cache handler's thread, not the caller's.
                            // Registration must be active and the connection must allow foreground
                            // caching.
                            if (!VocService.createVocService(connection.mAccelerator.getAppContext()).getRegistrationStatus().isActive()) {
                                Logger.dd("AkaInpStream: Foreground caching, not registered, skip");
                                return;
                            }
                            if (!connection.shouldForegroundCache()) {
                                Logger.dd("AkaInpStream: Foreground caching, shouldForegroundCache: false, url: "+ connection.mUrlString);
                                return;
                            }
                            String id = connection.mAccelerator.getFeedManager().getIdForUrl(connection.mUrlString);
                            // A URL with a feed id is cached. A URL without one is cached only
                            // when the SDK context value is 2, and then with a null or empty id.
                            if (!TextUtils.isEmpty(id) || connection.mAccelerator.getSDKContext() == 2) {
                                AkaResponseHeaderParser rp = new AkaResponseHeaderParser(connection.getResponseHeaders(true));
                                if (rp.canDownload()) {
                                    saveToCache(id, rp);
                                } else {
                                    Logger.dd("AkaInpStream: Foreground caching: Content not downloadable, url: "+ connection.mUrlString);
                                }
                            } else {
                                Logger.dd("AkaInpStream: Foreground caching (PCD): Not part of manifest, skip, url: "+ connection.mUrlString);
                            }
                        } catch (Exception e){
                            Logger.e("AkaInpStream: Foreground caching: ex: "+e);
                        } finally {
                            // Close has handed the wrapped stream to this task, so the task closes
                            // it however the checks end.
                            closeWrapped();
                        }
                    }
                });
            } catch (Exception e) {
                Logger.dd("AkaInpStream: Foreground caching: inpstrm reset ex: "+e);
                closeWrapped();
            }
        } else {

            Logger.dd("AkaInpStream: InpStrm isMarked: "+isMarked+", isEOF: "+eof);
            wrapped.close();
        }
    }

    /**
     * Overriden method
     */
    @Override public void mark(int readlimit) {
        wrapped.mark(readlimit);
    }

    /**
     * Overriden method
     */
    @Override public boolean markSupported() {
        return wrapped.markSupported();
    }

    /**
     * overriden method
     * @throws IOException
     */
    @Override
    public int read(@NonNull byte[] buffer) throws IOException {
        // Delegates to the three-argument read so that counting and notifications live in one
        // place.
        return read(buffer, 0, buffer.length);
    }

    /**
     * Overriden read method with buffer.
     * @throws IOException
     */
    @Override
    public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int count = wrapped.read(buffer, byteOffset, byteCount);
        if (count == -1) {
            eof = true;
            notifyReadComplete();
        }
        else {
            // A zero count, as when byteCount is 0, still fires the read-start notification.
            bytesRead += count;
            notifyReadStart();
        }
        return count;
    }

    /**
     * Overriden method
     * @throws IOException
     */
    @Override public synchronized void reset() throws IOException {
        // Passes straight through; bytesRead is not adjusted here or in skip.
        wrapped.reset();
    }

    /**
     * Overriden method for skip data.
     * @throws IOException
     */
    @Override public long skip(long byteCount) throws IOException {
        return wrapped.skip(byteCount);
    }

    /**
     * Method to update read complete
     */
    private void notifyReadComplete() {
        if (!readCompleteNotified) {
            readCompleteNotified = true;
            if (connection != null) {
                // Receives bytesRead as it stands at that moment, so an early close reports a
                // partial count.
                connection.onReadComplete(bytesRead);
            }
        }
    }

    /**
     * Close Wrapped helpers method
     */
    private void closeWrapped() {
        if (wrapped != null) {
            try { wrapped.close(); } catch (Exception e) {}
        }
    }

    /**
     * Method to update start notified.
     */
    private void notifyReadStart() {
        if (!readStartNotified) {
            readStartNotified = true;
            if (connection != null) {
                // Records the time of the first successful read, in UTC milliseconds.
                connection.onUserReadStart(AnaUtils.getCurrentUTCTimeInMillis());
            }
        }
    }

    /**
     * Method to store data to cache
     * @throws IOException
     */
    private void saveToCache(@Nullable String feedmanagerId, AkaResponseHeaderParser parser) throws IOException {
        Logger.dd("AkaInpStream: Foreground caching: saving url: "+ connection.mUrlString);
        // The download manager receives the rewound wrapped stream together with the feed id, the
        // header parser and bytesRead.
        AnaDownloadManager.getInstance(connection.mAccelerator.getAppContext())
                .downloadFromInputStream(connection.mUrlString, wrapped, feedmanagerId, parser, bytesRead);
    }

    /**
     * Method to check is cache can be used.
     */
    private boolean isCacheable(long read){
        // Example: 500 bytes read with mark support gives true; 1048576 bytes or a stream without
        // mark support gives false.
        return read > 0 && read < 1048576L && wrapped.markSupported();
    }
}
