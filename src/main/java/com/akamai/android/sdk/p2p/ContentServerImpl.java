/*
 * Runs a TCP listener on a system-assigned port that accepts peer connections and gives each one
 * its own thread, where a DefaultPayloadReceiver built with the P2PManager reads the incoming
 * content. start opens the socket and then launches a background accept loop. The loop runs until
 * isRunning turns false or accept fails, and it calls stop on the way out. Each ClientConnection
 * registers itself in the handlers map, keyed by peer and content, when its receiver reports the
 * key, and unregisters itself when the receive is done. cancelTransfer uses the same map to reach
 * and cancel a running receive.
 */
package com.akamai.android.sdk.p2p;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.ContentIdProviderPair;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * A Server Interface allowing content to be fetched from peers
 */
class ContentServerImpl implements ContentServer {

    private ServerSocket serverSocket;
    /**
     * Holds -1 whenever no socket is open, and start fills it with the port the system assigned;
     * volatile because getPort is read from other threads.
     */
    private volatile int port;
    private P2PManager manager;
    /**
     * Written by start and by the synchronized stop, and read through the synchronized isRunning;
     * start sets it only after a socket is bound.
     */
    private volatile boolean running;

    /**
     * Maps a peer-and-content key to the connection receiving it. Every access holds this object's
     * monitor, because connection threads and cancelTransfer use the map concurrently.
     */
    private HashMap<PeerContentKey, ClientConnection> handlers;
    /**
     * Keeps the most recent exception from start, the accept loop, stop or a client socket close;
     * a later failure overwrites an earlier one.
     */
    private Exception error;

    ContentServerImpl(P2PManager manager) {
        port = -1;
        this.manager = manager;
        handlers = new HashMap<>();
    }

    @Override
    public boolean start() {
        // Tries at most five times to open a socket, and the break ends the loop on the first
        // success.
        int attempts = 0;
        while(!isRunning() && attempts < 5) {
            try {
                attempts++;
                // Port 0 asks the system for any free port, which is read back on the next line.
                serverSocket = new ServerSocket(0);
                port = serverSocket.getLocalPort();
                break;
            } catch(Exception e) {
                error = e;
                Logger.e("Exception raised in content server impl: " + error.getMessage());
            }
        }
        // Reports failure when every attempt threw, leaving port at -1; error then holds the last
        // exception.
        if (serverSocket == null || !serverSocket.isBound() || port <= 0) {
            return false;
        }
        // Set before the accept thread starts, so that thread's while condition is true on its
        // first check.
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning()) {
                    try {
                        if (!serverSocket.isBound() || serverSocket.isClosed()) {
                            error = new Exception("Server socket closed or not bound!");
                            Logger.e("Exception raised in content server impl: " + error.getMessage());
                            break;
                        }

                        // Blocks until a peer connects; closing the socket in stop makes this
                        // throw, and the catch below turns that into the loop's exit.
                        Socket activeSocket = serverSocket.accept();
                        // Any read on the client socket that waits 5000 ms without data throws
                        // instead of blocking.
                        activeSocket.setSoTimeout(5000);

                        // Each connection gets its own receiver and thread, so transfers from
                        // several peers run in parallel.
                        ClientConnection connection = new ClientConnection(activeSocket);

                        // Start a new thread to handle this client request
                        new Thread(connection).start();
                    } catch (Exception e) {
                        // Any accept failure ends the loop; no retry is made.
                        error = e;
                        Logger.e("Exception raised in content server impl: " + e.getMessage());
                        break;
                    }
                }
                // Closes the socket and clears running whichever way the loop ended.
                stop();
            }
        }).start();
        return true;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    synchronized public void stop() {
        // Cleared first so the accept loop and any ClientConnection not yet started see the server
        // as stopped.
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
                // Cleared only when close succeeds; if close throws, the reference and port are
                // kept and the exception is stored.
                serverSocket = null;
                port = -1;
            } catch (Exception e) {
                error = e;
                Logger.e("Exception raised in content server impl: " + error.getMessage());
            }
        }
    }

    synchronized public boolean isRunning() {
        return running;
    }

    @Override
    synchronized public void cancelTransfer(String contentId, String provider, Peer peer) {
        // Builds the same kind of key a connection registers, so the lookup matches on both peer
        // and content.
        PeerContentKey key = new PeerContentKey(peer,
                new ContentIdProviderPair(provider, contentId));
        ClientConnection connection = handlers.get(key);
        if (connection != null) {
            // Removed before cancelling, so when the connection later reports onReceiveDone it
            // finds no entry of its own and changes nothing.
            removeHandler(key);
            connection.cancel();
        }
    }

    private synchronized void removeHandler(PeerContentKey key) {
        handlers.remove(key);
    }

    private synchronized void putHandler(PeerContentKey key, ClientConnection connection) {
        handlers.put(key, connection);
    }

    /**
     * Handles one peer's transfer. The receiver reads from the socket on this connection's thread
     * and calls back into the server to register or release the transfer.
     */
    private class ClientConnection implements
            PayloadReceiver.OnContentPeerKeyUpdatedListener, Runnable {
        private Socket socket;
        PayloadReceiver receiver;

        ClientConnection(Socket socket) {
            this.socket = socket;
            // A fresh receiver per connection, so cancel stops only this transfer.
            this.receiver = new DefaultPayloadReceiver(manager);
            this.receiver.setListener(this);
        }

        @Override
        public void run() {
            // A connection accepted just before stop skips the receive and only closes its socket.
            if (isRunning()) {
                receiver.receive(socket);
            }

            // Closed here whether the receive succeeded, failed or was skipped.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    error = e;
                    Logger.e("Exception raised in content server impl: " + error.getMessage());
                }
            }
        }

        public void cancel() {
            receiver.cancel();
        }

        /**
         * A false return rejects the transfer. For example, while peer A is registered for content
         * X, peer B offering X gets a key that differs only in its peer, so the content comparison
         * refuses it and B's key is never stored.
         */
        @Override
        public boolean onContentPeerKeyUpdated(PeerContentKey key) {
            // the server's lock: the handlers are shared by all connections
            synchronized (ContentServerImpl.this) {
                if (handlers == null) {
                    return true;
                }
                // Refuse if a transfer of the same content is already registered
                for (Map.Entry<PeerContentKey, ClientConnection> entry : handlers.entrySet()) {
                    if (entry.getKey().getContentIdProviderPair().
                            equals(key.getContentIdProviderPair())) {
                        return false;
                    }
                }
                // Registers this connection so cancelTransfer can reach it.
                putHandler(key, this);
                return true;
            }
        }

        @Override
        public void onReceiveDone(PeerContentKey key) {
            // only the connection that registered the key removes it
            synchronized (ContentServerImpl.this) {
                // Compares by identity. If cancelTransfer already removed the key, get returns
                // null, so nothing is removed; if another connection now holds the key, its entry
                // stays.
                if (handlers.get(key) == this) {
                    removeHandler(key);
                }
            }
        }
    }
}
