package com.akamai.android.sdk.p2p;

import java.net.Socket;

/**
 *
 * Interface for getting content from a socket
 */
interface PayloadReceiver {
    /**
     * ContentServerImpl treats false from onContentPeerKeyUpdated as "this content is already
     * being received". onReceiveDone removes the key only for the connection that registered it.
     */
    interface OnContentPeerKeyUpdatedListener {
        /**
         * Get notification about start of a receive request.
         * @param key Corresponding key used for this request
         * @return Returns true to indicate processing of request from given key
         */
        boolean onContentPeerKeyUpdated(PeerContentKey key);

        /**
         * Get notification about receive done for the key
         * @param key Corresponding key used for this request
         */
        void onReceiveDone(PeerContentKey key);
    }

    /**
     * Set the listener to get notification about start or end of a particular receive request.
     * @param listener Listener instance for fetching notifications from a particular receive request
     */
    void setListener(OnContentPeerKeyUpdatedListener listener);

    /**
     * Set start request for receiving content chunks from a peer.
     * @param socket Input socket to receive the file chunks sent by a peer
     */
    void receive(Socket socket);

    /**
     * Cancel an ongoing receive request
     */
    void cancel();
}
