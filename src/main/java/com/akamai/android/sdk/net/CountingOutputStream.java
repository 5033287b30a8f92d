package com.akamai.android.sdk.net;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * CountingOutputStream wraps an OutputStream and counts the bytes written to it.
 *
 */
class CountingOutputStream extends OutputStream {
    private final OutputStream out;
    private long count = 0;
    private boolean captureBytes;

    /**
     * CountingOutputStream constructor
     */
    public CountingOutputStream(OutputStream out, boolean captureBytes) {
        this.out = out;
        this.captureBytes = captureBytes;
    }

    /**
     * Overriden Method to Write data to outputstream
     * @throws IOException
     */
    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        count++;
    }

    /**
     * Overriden Method to Write data to outputstream
     * @throws IOException
     */
    @Override
    public void write(@NonNull byte[] buffer) throws IOException {
        write(buffer,0, buffer.length);
    }

    /**
     * overriden method to Write data to outputstream with buffer.
     * @throws IOException
     */
    @Override
    public void write(@NonNull byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        // Counts the requested length, assuming the wrapped stream writes all of it or throws.
        count += length;
    }

    /**
     * overriden method to flush outputstrem
     * @throws IOException
     */
    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Overriden method to close output strem
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        out.close();
    }

    /**
     * method returns count.
     */
    public long getCount() {
        return count;
    }

    /**
     * Method returns the written bytes when they are captured, else null.
     */
    public byte[] getBytes() {
        if(captureBytes)
            return ((ByteArrayOutputStream)out).toByteArray();
        return null;
    }
}
