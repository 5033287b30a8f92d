// Stand-in for the amplite player library's com.akamai.android.amplite.media.AnaMediaPlayer (not
// served by any registry here): only its DRM type enum is used.
package com.akamai.android.amplite.media;

public class AnaMediaPlayer {

    public enum DRM_TYPE {
        DRM_NONE, VERIMATRIX, DRM_ADOBE, DRM_OTHER
    }
}
