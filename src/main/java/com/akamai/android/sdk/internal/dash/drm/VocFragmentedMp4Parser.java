package com.akamai.android.sdk.internal.dash.drm;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Collects the pssh boxes from the start of a fragmented MP4 stream. It walks the top-level boxes
 * and those inside moov, and stops at the first moof or mdat or at the end of moov, since the
 * stream may carry a whole movie.
 */
public class VocFragmentedMp4Parser {

    public static class UUIDPSSHDataPair {
        /**
         * The PSSH SystemID.
         */
        public final UUID uuid;
        /**
         * The whole pssh box.
         */
        public final byte[] data;

        public UUIDPSSHDataPair(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }

    private ArrayList<UUIDPSSHDataPair> pairs = new ArrayList<UUIDPSSHDataPair>();

    /**
     * Reaching the end of the stream before a box header ends parsing quietly. Running out inside
     * a box throws EOFException.
     */
    public void parse(DefaultExtractorInput input) throws IOException, InterruptedException {
        // -1 means no moov has been seen yet. Until one is seen, only a stop box or the end of the
        // stream ends the loop.
        long moovEnd = -1;
        // Room for the 8-byte header plus a 64-bit largesize.
        byte[] header = new byte[16];
        while (moovEnd < 0 || input.getPosition() < moovEnd) {
            long boxStart = input.getPosition();
            try {
                input.readFully(header, 0, 8);
            } catch (EOFException e) {
                break;
            }
            int headerSize = 8;
            // Read as unsigned 32 bits, so 0x80000000 becomes 2147483648 rather than a negative
            // size.
            long size = ByteBuffer.wrap(header, 0, 4).getInt() & 0xffffffffL;
            String type = new String(header, 4, 4, "ISO-8859-1");
            // Size 1 means a 64-bit largesize follows the type, making the header 16 bytes. Size 0
            // means the box runs to the end of the input.
            if (size == 1) {
                input.readFully(header, 8, 8);
                headerSize = 16;
                size = ByteBuffer.wrap(header, 8, 8).getLong();
            } else if (size == 0) {
                size = input.getLength() - boxStart;
            }
            // A size smaller than its own header cannot be walked, so parsing stops.
            if (type.equals("moof") || type.equals("mdat") || size < headerSize) {
                break;
            }
            if (type.equals("moov")) {
                // Only the moov header is consumed, so the next passes read its children.
                moovEnd = boxStart + size;
            } else if (type.equals("pssh")) {
                // The box is kept whole, header included: that is the init data MediaDrm takes.
                byte[] box = Arrays.copyOf(header, (int) size);
                input.readFully(box, headerSize, (int) size - headerSize);
                // The SystemID follows the 4-byte version and flags field.
                ByteBuffer systemId = ByteBuffer.wrap(box, headerSize + 4, 16);
                pairs.add(new UUIDPSSHDataPair(new UUID(systemId.getLong(), systemId.getLong()), box));
            } else {
                long remaining = size - headerSize;
                while (remaining > 0) {
                    // Skips in int-sized chunks because skipFully takes an int.
                    int skip = (int) Math.min(remaining, Integer.MAX_VALUE);
                    input.skipFully(skip);
                    remaining -= skip;
                }
            }
        }
    }

    public ArrayList<UUIDPSSHDataPair> getUUIDPSSHDataPairs() {
        return pairs;
    }
}
