package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

/**
 * The Initialization element of a SegmentList or SegmentTemplate.
 */
class InitializationElement extends DashNode {

    /**
     * The parent is the SegmentList or SegmentTemplate that holds this element.
     */
    InitializationElement(Node node, DashNode parent) {
        super(node, parent);
    }
}
