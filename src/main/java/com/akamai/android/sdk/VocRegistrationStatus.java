package com.akamai.android.sdk;

/**
 * Registration state of the SDK: the stored registration id and whether registration is active.
 */
public final class VocRegistrationStatus {
    private final String registrationId;
    private final boolean active;

    /**
     * Both values are stored as given, with no check, so the id may be null.
     */
    public VocRegistrationStatus(String registrationId, boolean active) {
        this.registrationId = registrationId;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
