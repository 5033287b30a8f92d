package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

/**
 * One Representation of an AdaptationSet.
 */
class RepresentationElement extends BaseUrlHolder {

    RepresentationElement(Node node, DashNode parent) {
        super(node, parent);
    }

    String getId() {
        throw new UnsupportedOperationException("[dash]");
    }

    /**
     * The raw bandwidth attribute, so that it matches the player's $Bandwidth$ expansion.
     */
    int getBandwidth() {
        throw new UnsupportedOperationException("[dash]");
    }
}
