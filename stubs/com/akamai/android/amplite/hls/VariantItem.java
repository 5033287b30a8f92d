// Stand-in for the amplite player library's com.akamai.android.amplite.hls.VariantItem (not
// served by any registry here): one variant of a master playlist.
package com.akamai.android.amplite.hls;

public class VariantItem {

    private final int bitrate;

    public VariantItem(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * The BANDWIDTH attribute of the variant.
     */
    public int getBitrate() {
        return bitrate;
    }

    @Override
    public String toString() {
        return "VariantItem[bitrate=" + bitrate + "]";
    }
}
