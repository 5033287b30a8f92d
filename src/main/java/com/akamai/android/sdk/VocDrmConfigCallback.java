package com.akamai.android.sdk;

/**
 * Implemented by the app to supply DRM configuration. Set through
 * VocService.setVocDrmConfigCallback.
 */
public interface VocDrmConfigCallback {
}
