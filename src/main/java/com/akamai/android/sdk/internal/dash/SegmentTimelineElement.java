package com.akamai.android.sdk.internal.dash;

import java.util.List;

import org.w3c.dom.Node;

/**
 * The SegmentTimeline of a SegmentTemplate or SegmentList, which is its parent. Repeated S
 * entries are expanded, so there is one entry per segment.
 */
class SegmentTimelineElement extends DashNode {

    static class Entry {

        /**
         * Start time in timescale units.
         */
        long getTime() {
            throw new UnsupportedOperationException("[dash]");
        }

        /**
         * Duration in timescale units.
         */
        long getDuration() {
            throw new UnsupportedOperationException("[dash]");
        }
    }

    SegmentTimelineElement(Node node, DashNode parent) {
        super(node, parent);
    }

    List<Entry> getEntries() {
        throw new UnsupportedOperationException("[dash]");
    }
}
