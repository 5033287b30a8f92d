/*
 * Wraps an InputStream for a box parser and tracks an absolute byte offset. read advances the
 * position by the bytes the stream returned. readFully repeats read until the count is filled and
 * throws EOFException if the stream ends first. skipFully discards bytes through readFully in
 * chunks of at most 4096, so skipping also moves the position.
 */
package com.akamai.android.sdk.internal.dash.drm;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input for VocFragmentedMp4Parser over a stream. A length of Long.MAX_VALUE means unknown.
 */
public class DefaultExtractorInput {

    private final InputStream in;
    /**
     * Begins at the offset the caller passes, so 100 becomes 124 after three 8-byte reads; only
     * read changes it.
     */
    private long position;
    private final long length;

    public DefaultExtractorInput(InputStream in, long position, long length) {
        this.in = in;
        this.position = position;
        this.length = length;
    }

    /**
     * Returns the number of bytes read, or -1 at the end of the stream.
     */
    public int read(byte[] target, int offset, int length) throws IOException {
        int read = in.read(target, offset, length);
        if (read > 0) {
            position += read;
        }
        return read;
    }

    public void readFully(byte[] target, int offset, int length) throws IOException {
        while (length > 0) {
            int read = read(target, offset, length);
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
            length -= read;
        }
    }

    public void skipFully(int length) throws IOException {
        byte[] scratch = new byte[4096];
        while (length > 0) {
            int count = Math.min(length, scratch.length);
            readFully(scratch, 0, count);
            length -= count;
        }
    }

    public long getPosition() {
        return position;
    }

    public long getLength() {
        return length;
    }
}
