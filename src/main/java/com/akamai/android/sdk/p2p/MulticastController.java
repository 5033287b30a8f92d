package com.akamai.android.sdk.p2p;

import android.content.Context;

import java.io.IOException;
import java.net.NetworkInterface;

/**
 * stop must follow start, because it uses the socket, lock and P2P context set up there.
 */
interface MulticastController {

    /**
     * Opens the multicast socket, joins the multicast group and acquires the multicast lock.
     *
     * @param networkInterface - Network interface for multicast operation
     * @param p2pContext - P2P context deciding the mode on stop
     * @param context - Context used for the multicast lock and the identifier
     * @throws IOException if the socket can't be set up or the multicast lock can't be acquired
     */

    void start(NetworkInterface networkInterface, P2PContext p2pContext, Context context) throws
            IOException;

    void stop(NetworkInterface networkInterface);

    void startReceiving();

    void broadcast(Peer peer);
}
