/*
 * Describes a segment list of a parsed DASH manifest: its segment URLs, timeline, initialization,
 * start number, timescale and presentation time offset. The constructor registers the list with a
 * parent that is a BaseUrlHolder, which is how DashUtil.findAncestor reaches it from
 * representations below.
 */
package com.akamai.android.sdk.internal.dash;

import java.util.ArrayList;

import org.w3c.dom.Node;

class SegmentList extends SegmentBase {

    private SegmentTimelineElement timeline;
    private InitializationElement initialization;
    private long presentationTimeOffset;
    private int startNumber;
    private long timescale;
    private ArrayList<SegmentUrlElement> segmentUrls = new ArrayList<SegmentUrlElement>();

    SegmentList(Node node, DashNode parent) {
        super(node, parent);
        // A parent that is not a BaseUrlHolder keeps no reference to this list, so lookups through
        // the tree do not find it.
        if (parent instanceof BaseUrlHolder) {
            BaseUrlHolder baseUrlHolder = (BaseUrlHolder) parent;
            baseUrlHolder.addSegmentBase(this);
        }
    }

    SegmentTimelineElement getSegmentTimeline() {
        return timeline;
    }

    void setSegmentTimeline(SegmentTimelineElement timeline) {
        this.timeline = timeline;
    }

    InitializationElement getInitialization() {
        return initialization;
    }

    void setInitialization(InitializationElement initialization) {
        this.initialization = initialization;
    }

    long getPresentationTimeOffset() {
        return presentationTimeOffset;
    }

    void setPresentationTimeOffset(long presentationTimeOffset) {
        this.presentationTimeOffset = presentationTimeOffset;
    }

    int getStartNumber() {
        return startNumber;
    }

    void setStartNumber(int startNumber) {
        this.startNumber = startNumber;
    }

    public long getTimescale() {
        return timescale;
    }

    public void setTimescale(long timescale) {
        this.timescale = timescale;
    }

    /**
     * countSegments counts one segment per entry in this list.
     */
    ArrayList<SegmentUrlElement> getSegmentUrls() {
        return segmentUrls;
    }

}
