/*
 * Holds one period of a parsed DASH manifest, with its start and adaptation sets;
 * DashUtil.getPeriodDurationMs compares the starts of neighbouring periods to derive its length.
 */
package com.akamai.android.sdk.internal.dash;

import java.util.ArrayList;

import org.w3c.dom.Node;

class Period extends BaseUrlHolder {

    private long start;
    private ArrayList<AdaptationSet> adaptationSets = new ArrayList<AdaptationSet>();

    Period(Node node, DashNode parent) {
        super(node, parent);
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    ArrayList<AdaptationSet> getAdaptationSets() {
        return adaptationSets;
    }
}
