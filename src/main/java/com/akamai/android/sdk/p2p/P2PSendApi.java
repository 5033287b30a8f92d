package com.akamai.android.sdk.p2p;

/**
 * Interface for sending content to a peer
 */
interface P2PSendApi {
    /**
     * Start sending a cached content item to a peer. Progress and failures are reported through
     * the manager's listeners.
     * @param contentId Content id of the item to send
     * @param provider Provider of the item to send
     * @param peer Receiving peer
     */
    void sendContent(String contentId, String provider, Peer peer);

    /**
     * Cancel an ongoing send of the item to the peer
     * @param contentId Content id of the item being sent
     * @param provider Provider of the item being sent
     * @param peer Receiving peer
     */
    void cancelSend(String contentId, String provider, Peer peer);
}
