/*
 * Holds one adaptation set of a parsed DASH manifest: its MIME type and the representations under
 * it, while BaseUrlHolder supplies the segment-base lookup that DashUtil.findAncestor reads.
 */
package com.akamai.android.sdk.internal.dash;

import java.util.ArrayList;

import org.w3c.dom.Node;

class AdaptationSet extends BaseUrlHolder {

    private String mimeType;
    private ArrayList<RepresentationElement> representations = new ArrayList<RepresentationElement>();

    AdaptationSet(Node node, DashNode parent) {
        super(node, parent);
    }

    ArrayList<RepresentationElement> getRepresentations() {
        return representations;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
