package com.akamai.android.sdk.internal.dash;

import com.akamai.android.sdk.internal.dash.drm.VocFragmentedMp4Parser;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Root of the parsed manifest. Its protectionMap and psshDataPairs collect DRM data gathered while
 * transforming.
 */
class Mpd extends DashNode {

    /**
     * Units follow the parser's conversion. It ends the last period, and serves as the count
     * fallback in milliseconds when a period's length is not positive.
     */
    private long mediaPresentationDuration;
    private BaseUrlElement baseUrl;
    private ArrayList<Period> periods = new ArrayList<Period>();

    HashMap<String, ContentProtectionElement> protectionMap = new HashMap<String, ContentProtectionElement>();
    ArrayList<VocFragmentedMp4Parser.UUIDPSSHDataPair> psshDataPairs = new ArrayList<VocFragmentedMp4Parser.UUIDPSSHDataPair>();

    public Mpd(Node node, DashNode parent) {
        super(node, parent);
    }

    ArrayList<Period> getPeriods() {
        return periods;
    }

    public long getMediaPresentationDuration() {
        return mediaPresentationDuration;
    }

    public void setMediaPresentationDuration(long mediaPresentationDuration) {
        this.mediaPresentationDuration = mediaPresentationDuration;
    }

    BaseUrlElement getBaseUrl() {
        return baseUrl;
    }

    void setBaseUrl(BaseUrlElement baseUrl) {
        this.baseUrl = baseUrl;
    }

}
