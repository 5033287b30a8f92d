package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

/**
 * Common super-type of SegmentList, SegmentTemplate and BaseUrlElement. Equality stays identity
 * based, since DashUtil counts each instance once through a HashSet.
 */
class SegmentBase extends DashNode {

    SegmentBase(Node node, DashNode parent) {
        super(node, parent);
    }
}
