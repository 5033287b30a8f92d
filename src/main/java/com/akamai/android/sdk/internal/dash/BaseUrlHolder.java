package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

/**
 * A Period, AdaptationSet or Representation, holding at most one segment info of each kind
 * (SegmentList, SegmentTemplate, BaseURL).
 */
class BaseUrlHolder extends DashNode {

    BaseUrlHolder(Node node, DashNode parent) {
        super(node, parent);
    }

    void addSegmentBase(SegmentBase segmentBase) {
        throw new UnsupportedOperationException("[dash]");
    }

    /**
     * Returns the registered segment info that is an instance of the class, or null.
     */
    <T extends SegmentBase> SegmentBase getSegmentBase(Class<T> clazz) {
        throw new UnsupportedOperationException("[dash]");
    }
}
