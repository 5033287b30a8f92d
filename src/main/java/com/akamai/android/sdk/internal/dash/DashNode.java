/*
 * Base of the parsed manifest tree, pairing a DOM node with its parent; DashUtil.findAncestor
 * climbs these parent links.
 */
package com.akamai.android.sdk.internal.dash;

import org.w3c.dom.Node;

class DashNode {

    private DashNode parent;
    private Node node;


    DashNode getParent() {
        return parent;
    }

    DashNode(Node node, DashNode parent) {
        this.node = node;
        this.parent = parent;
    }

    public Node getNode() {
        return node;
    }


}
