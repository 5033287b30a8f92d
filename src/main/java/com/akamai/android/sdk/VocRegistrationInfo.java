package com.akamai.android.sdk;

/**
 * Holds the registration information
 */
public class VocRegistrationInfo {
    /** The user id. */
    private String userId;

    /** The password. */
    private String password;

    /** The licence key. */
    private String licenseKey;

    /** The region. */
    private String region;

    /**
     * The array is stored and returned by reference. Changes made by the caller after the set are
     * visible here.
     */
    private String[] segments;

    /**
     * SDK generated userId.
     */
    private String sdkUserId;

    /**
     * Instantiates a new VOC registration info.
     *
     * @param userId the user id
     * @param password the password
     */
    public VocRegistrationInfo(String userId, String password) {
        // This constructor leaves licenseKey, region, segments and sdkUserId null.
        this.userId = userId;
        this.password = password;
    }

    /**
     * Instantiates a new VOC registration info.
     *
     * @param key the key
     */
    public VocRegistrationInfo(String key) {
        // Only the key is set. userId, password, region and segments stay null.
        this.licenseKey = key;
    }

    /**
     * Instantiates a new VOC registration info.
     *
     * @param key the key
     * @param segmentArray the segments
     */
    public VocRegistrationInfo(String key,
                               String[] segmentArray) {
        this.licenseKey = key;
        this.segments = segmentArray;
    }

    /**
     * Gets the user id.
     *
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Sets the user id.
     *
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Gets the password.
     *
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password.
     *
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the licenceKey.
     *
     * @return the licenceKey
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Sets the licenceKey.
     *
     * @param licenceKey the licenceKey to set
     */
    public void setLicenseKey(String licenceKey) {
        this.licenseKey = licenceKey;
    }

    /**
     * Gets the region.
     *
     * @return the region
     */
    public String getRegion() {
        return region;
    }

    /**
     * Sets the region.
     *
     * @param region the region to set
     */
    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * @return the segments
     */
    public String[] getSegments() {
        // This returns the internal array itself, not a copy. It is null unless it was set through
        // the constructor or setSegments.
        return segments;
    }

    /**
     * @param segments the segments to set
     */
    public void setSegments(String[] segments) {
        this.segments = segments;
    }

    /**
     * @return the sdkUserId
     */
    public String getSdkUserId() {
        // This is null until something calls setSdkUserId. No constructor sets it.
        return sdkUserId;
    }

    /**
     * @param sdkUserId the sdkUserId to set
     */
    public void setSdkUserId(String sdkUserId) {
        this.sdkUserId = sdkUserId;
    }

}
