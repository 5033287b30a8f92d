package com.akamai.android.sdk.internal.dash.drm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Collects the pssh boxes from the start of a fragmented MP4 stream.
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

    public void parse(DefaultExtractorInput input) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("[dash]");
    }

    public ArrayList<UUIDPSSHDataPair> getUUIDPSSHDataPairs() {
        throw new UnsupportedOperationException("[dash]");
    }
}
