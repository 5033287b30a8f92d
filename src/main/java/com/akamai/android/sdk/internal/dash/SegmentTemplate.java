/*
 * Describes a segment template of a parsed DASH manifest: media and initialization templates,
 * timescale, start number, duration and an optional timeline. Like SegmentList, it registers
 * itself with a BaseUrlHolder parent on construction, and cloneWithParent places a copy under
 * another node. DashUtil divides duration by timescale to count segments when no timeline is
 * present.
 */
package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

class SegmentTemplate extends SegmentBase {

    private SegmentTimelineElement timeline;
    private InitializationElement initialization;
    private String mediaTemplate;
    private String initializationTemplate;
    private long timescale;
    private int startNumber;
    private long duration;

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

    String getMediaTemplate() {
        return mediaTemplate;
    }

    void setMediaTemplate(String mediaTemplate) {
        this.mediaTemplate = mediaTemplate;
    }

    String getInitializationTemplate() {
        return initializationTemplate;
    }

    void setInitializationTemplate(String initializationTemplate) {
        this.initializationTemplate = initializationTemplate;
    }

    /**
     * Ticks per second for duration and timeline values; countSegments divides by it.
     */
    long getTimescale() {
        return timescale;
    }

    void setTimescale(long timescale) {
        this.timescale = timescale;
    }

    int getStartNumber() {
        return startNumber;
    }

    void setStartNumber(int startNumber) {
        this.startNumber = startNumber;
    }

    /**
     * Length of one segment in timescale units; for example, 6000 at timescale 1000 is 6 seconds.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    SegmentTemplate(Node node, DashNode parent) {
        super(node, parent);
        if (parent instanceof BaseUrlHolder) {
            BaseUrlHolder baseUrlHolder = (BaseUrlHolder) parent;
            baseUrlHolder.addSegmentBase(this);
        }
    }

    /**
     * Copies the field values into a new template registered with the new parent. The timeline and
     * initialization objects are shared with the source rather than copied, so changes to them
     * show in both.
     */
    public SegmentTemplate cloneWithParent(Node node, DashNode parent) {
        SegmentTemplate clone = new SegmentTemplate(node, parent);
        clone.timeline = this.timeline;
        clone.initialization = this.initialization;
        clone.mediaTemplate = this.mediaTemplate;
        clone.initializationTemplate = this.initializationTemplate;
        clone.timescale = this.timescale;
        clone.startNumber = this.startNumber;
        clone.duration = this.duration;

        return clone;
    }

}
