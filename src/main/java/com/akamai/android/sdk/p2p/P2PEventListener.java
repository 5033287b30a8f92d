package com.akamai.android.sdk.p2p;

/**
 * Interface to fetch events from P2pManager
 */
public interface P2PEventListener {

    // Result codes
    int RESULT_WIRELESS_IFACE_NOT_AVAILABLE = 1;
    /**
     * These codes are passed as errorCode to onSetupFailure, onSendFailed and onReceiveFailed.
     * Each value is distinct, and 0 is not used.
     */
    int RESULT_DISCOVERY_FAILURE = 2;
    int RESULT_ADVERTISEMENT_FAILURE = 3;
    /**
     * Sent by P2PManager.setup when ContentServer.start() returns false; the exception comes from
     * getError().
     */
    int RESULT_CONTENT_SERVER_FAILURE = 4;
    /**
     * A wireless interface exists, but it has no IPv4 address.
     */
    int RESULT_WIRELESS_IFACE_NOT_CONNECTED = 5;
    /**
     * Sent when MulticastController.start throws; the server and session are already stopped by
     * then.
     */
    int RESULT_UNABLE_TO_SETUP_MULTICAST = 6;
    int RESULT_SPACE_NOT_AVAILABLE = 7;
    int RESULT_CONTENT_UNAVAILABLE = 8;
    int RESULT_NO_FILES_TO_SEND = 9;
    int RESULT_GENERIC_EXCEPTION = 10;
    int RESULT_RECEIVE_CANCELLED = 11;
    int RESULT_SEND_CANCELLED = 12;
    int RESULT_RECEIVING_SAME_CONTENT = 13;
    int RESULT_CONTENT_ALREADY_DOWNLOADED = 14;
    int RESULT_USER_NOT_INTERESTED = 15;

    /**
     * This marker type lets P2PContext hold either listener. P2PManager casts it back to the type
     * that matches the current mode.
     */
    interface EventListener { }

    /**
     * Every callback except onReceive runs on P2PManager's single executor thread. onReceive runs
     * on the receiving connection's thread, because its answer is needed right away.
     */
    interface ReceiverEventListener extends EventListener {
        /**
         * Returns true if the content should continue to be received, false otherwise
         * @param contentId given by sender
         * @param provider given by sender
         * @param peer sender peer
         * @return true if the content should continue to be received
         */
        boolean onReceive(String contentId, String provider, Peer peer);
        /**
         * Reports receive progress
         * @param peer sender peer
         * @param contentId given while sending
         * @param provider given while sending
         * @param progress progress value
         */
        public void onReceiveProgress(Peer peer, String contentId, String provider, int progress);

        /**
         * Called when the content has been received
         * @param peer sender peer
         * @param contentId given while sending
         * @param provider given while sending
         */
        public void onTransferComplete(Peer peer, String contentId, String provider);

        /**
         * Notification about content receive failure
         * @param peer sender peer
         * @param contentId given while sending
         * @param provider given while sending
         * @param errorCode Error code which generated this error
         * @param e Exception object if available
         */
        public void onReceiveFailed(Peer peer, String contentId, String provider, int errorCode, Throwable e);
    }

    /**
     * All sender callbacks run one at a time, in submission order, on P2PManager's single executor
     * thread.
     */
    interface SenderEventListener extends EventListener {
        /**
         * Called when a nearby peer is found
         * @param peer nearby peer
         */
        public void onPeerFound(Peer peer);

        /**
         * Reports send progress
         * @param peer receiver peer
         * @param contentId Id of the content
         * @param provider Provider string
         * @param progress progress value
         */
        public void onSendProgress(Peer peer, String contentId, String provider, int progress);

        /**
         * Called when the content has been sent
         * @param peer receiver peer
         * @param contentId Id of the content
         * @param provider Provider string
         */
        public void onTransferComplete(Peer peer, String contentId, String provider);

        /**
         * Notification about content send failure
         * @param peer receiver peer
         * @param contentId Id of the content
         * @param provider Provider string
         * @param errorCode Error code which generated this error
         * @param e Exception object if available
         */
        public void onSendFailed(Peer peer, String contentId, String provider, int errorCode, Throwable e);
    }

    /**
     * Returns error code which fired this event
     * @param errorCode Error code which generated this error
     * @param e Exception object if available
     */
    void onSetupFailure(int errorCode, Throwable e);
}
