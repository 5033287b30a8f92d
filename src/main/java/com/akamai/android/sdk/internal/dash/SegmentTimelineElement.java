package com.akamai.android.sdk.internal.dash;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The SegmentTimeline of a SegmentTemplate or SegmentList, which is its parent. Repeated S
 * entries are expanded, so there is one entry per segment.
 */
class SegmentTimelineElement extends DashNode {

    /**
     * One segment of the expanded timeline. Both fields are final, so an entry never changes after
     * it is built.
     */
    static class Entry {

        private final long time;
        private final long duration;

        /**
         * Both values use the parent's timescale. For example, time 180000 at timescale 90000
         * starts at second 2.
         */
        Entry(long time, long duration) {
            this.time = time;
            this.duration = duration;
        }

        /**
         * Start time in timescale units.
         */
        long getTime() {
            return time;
        }

        /**
         * Duration in timescale units.
         */
        long getDuration() {
            return duration;
        }
    }

    private ArrayList<Entry> entries = new ArrayList<Entry>();

    SegmentTimelineElement(Node node, DashNode parent) {
        super(node, parent);
    }

    /**
     * Returns the list itself, not a copy, so a caller that adds to it changes this element's
     * timeline.
     */
    List<Entry> getEntries() {
        return entries;
    }
}
