package com.akamai.android.sdk.p2p;

/**
 * A local server that receives content sent by peers.
 */
interface ContentServer {
    /**
     * Starts the server. This server is a socket listener which will read content from connecting peers
     * @return true if this server was started successfully and can listen to peers (clients)
     */
    public boolean start();

    /**
     * Obtains the local port on which this server is listening to
     * @return Port number
     */
    public int getPort();

    /**
     * Returns the Exception if any while starting the server
     * @return Null if no exception raised, else returns the corresponding exception
     */
    public Throwable getError();

    /**
     * Closes the server
     */
    public void stop();

    /**
     * Cancels an ongoing receive of the given content from the given peer.
     * @param contentId Id of the content
     * @param provider Provider string
     * @param peer Peer object of receiver
     */
    public void cancelTransfer(String contentId, String provider, Peer peer);
}
