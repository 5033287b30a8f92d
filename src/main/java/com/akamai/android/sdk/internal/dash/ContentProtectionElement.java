package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

/**
 * A ContentProtection element, kept in Mpd.protectionMap.
 */
class ContentProtectionElement extends DashNode {

    /**
     * Holds only its node; writeDashMeta reads the cenc pssh child from it.
     */
    ContentProtectionElement(Node node, DashNode parent) {
        super(node, parent);
    }
}
