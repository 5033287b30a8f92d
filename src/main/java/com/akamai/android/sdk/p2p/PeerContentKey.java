/*
 * Pairs a peer with a content id and provider pair, and both parts decide equality. As a result,
 * the same content coming from two peers yields two different keys, and ContentServerImpl compares
 * the content part on its own to find duplicates.
 */
package com.akamai.android.sdk.p2p;

import com.akamai.android.sdk.internal.ContentIdProviderPair;

/**
 * Key identifying a content transfer with a peer
 */
class PeerContentKey {

    private Peer peer;
    private ContentIdProviderPair contentIdProviderPair;

    PeerContentKey(Peer peer, ContentIdProviderPair contentIdProviderPair) {
        this.peer = peer;
        this.contentIdProviderPair = contentIdProviderPair;
    }

    public Peer getPeer() {
        return peer;
    }

    public ContentIdProviderPair getContentIdProviderPair() {
        return contentIdProviderPair;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PeerContentKey)) return false;
        else {
            PeerContentKey other = (PeerContentKey)o;
            return peer.equals(other.peer) && contentIdProviderPair.equals(other.contentIdProviderPair);
        }
    }

    @Override
    public int hashCode() {
        // Both fields feed the XOR, matching equals, so equal keys hash alike.
        return peer.hashCode() ^ contentIdProviderPair.hashCode();
    }

    @Override
    public String toString() {
        return peer.toString() + ",contentIdProviderPair=" + contentIdProviderPair.toString();
    }
}
