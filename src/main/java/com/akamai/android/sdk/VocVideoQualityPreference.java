package com.akamai.android.sdk;

/**
 * Video quality to prefer when downloading.
 */
public enum VocVideoQualityPreference {
    /**
     * Listed from the lowest to the highest quality.
     */
    LOWRES,
    MEDRES,
    HIGHRES
}
