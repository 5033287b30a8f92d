package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

/**
 * One SegmentURL of a SegmentList.
 */
class SegmentUrlElement extends DashNode {

    /**
     * The parent is the SegmentList that holds this SegmentURL.
     */
    SegmentUrlElement(Node node, DashNode parent) {
        super(node, parent);
    }
}
