package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

/**
 * A BaseURL element. It registers itself with its BaseUrlHolder parent, or with the Mpd at the
 * top level.
 */
class BaseUrlElement extends SegmentBase {

    BaseUrlElement(Node node, DashNode parent) {
        super(node, parent);
        // Registration happens here, so creating the element is all a caller does; under any other
        // parent it is not registered.
        if (parent instanceof BaseUrlHolder) {
            ((BaseUrlHolder) parent).addSegmentBase(this);
        } else if (parent instanceof Mpd) {
            ((Mpd) parent).setBaseUrl(this);
        }
    }

    /**
     * The trimmed element text, possibly relative.
     */
    String getUrl() {
        return getNode().getTextContent().trim();
    }
}
