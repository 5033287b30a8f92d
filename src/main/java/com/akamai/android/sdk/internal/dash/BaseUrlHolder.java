package com.akamai.android.sdk.internal.dash;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * A Period, AdaptationSet or Representation, holding at most one segment info of each kind
 * (SegmentList, SegmentTemplate, BaseURL).
 */
class BaseUrlHolder extends DashNode {

    private HashMap<Class<?>, SegmentBase> segmentBases = new HashMap<Class<?>, SegmentBase>();

    BaseUrlHolder(Node node, DashNode parent) {
        super(node, parent);
    }

    void addSegmentBase(SegmentBase segmentBase) {
        // Keyed by exact class, so a second element of the same kind replaces the first.
        segmentBases.put(segmentBase.getClass(), segmentBase);
    }

    /**
     * Returns the registered segment info that is an instance of the class, or null.
     */
    <T extends SegmentBase> SegmentBase getSegmentBase(Class<T> clazz) {
        for (SegmentBase segmentBase : segmentBases.values()) {
            // An instance of a subclass matches a lookup by its superclass; when several match,
            // HashMap order decides.
            if (clazz.isInstance(segmentBase)) {
                return segmentBase;
            }
        }
        return null;
    }
}
