package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One Representation of an AdaptationSet.
 */
class RepresentationElement extends BaseUrlHolder {

    RepresentationElement(Node node, DashNode parent) {
        super(node, parent);
    }

    String getId() {
        return ((Element) getNode()).getAttribute("id");
    }

    /**
     * The raw bandwidth attribute, so that it matches the player's $Bandwidth$ expansion.
     */
    int getBandwidth() {
        // A missing or non-integer bandwidth makes parseInt throw NumberFormatException, as does a
        // value beyond int range.
        return Integer.parseInt(((Element) getNode()).getAttribute("bandwidth"));
    }
}
