package com.akamai.android.sdk.p2p;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

class MulticastConnection implements MulticastReceiver.ReceiverListener,
        MulticastSender.SenderListener, MulticastController {

    private NetworkInterface networkInterface;

    private WifiManager.MulticastLock multicastLock;

    private MulticastSocket socket;

    private P2PContext p2pContext;
    private Context context;

    private MulticastSender sender;
    private MulticastReceiver receiver;

    private P2PManager manager;

    private String identifier;

    public MulticastConnection(P2PManager manager) {
        this.manager = manager;
    }

    /**
     * Opens the multicast socket, joins the multicast group and acquires the multicast lock.
     *
     * @param networkInterface - Network interface for multicast operation
     * @param p2pContext - P2P context deciding the mode on stop
     * @param context - Context used for the multicast lock and the identifier
     * @throws IOException if the socket can't be set up or the multicast lock can't be acquired
     */
    @Override
    public void start(final NetworkInterface networkInterface, P2PContext p2pContext,
                      Context context) throws IOException {
        this.networkInterface = networkInterface;
        this.context = context;
        this.p2pContext = p2pContext;

        // MulticastSender also sends to port 4446, so this socket receives what peers send to the
        // group.
        socket = new MulticastSocket(4446);
        socket.setReuseAddress(true);

        InetAddress group = InetAddress.getByName("228.2.4.224");
        socket.joinGroup(new InetSocketAddress(group, 4446), networkInterface);
        socket.setNetworkInterface(networkInterface);

        acquireMulticastLock(context);

        // The lock is created once, then acquire is called up to ten times while isHeld still
        // reports false; if it is still not held, start throws IOException.
        int count = 0;
        while (!isLockHeld() && count < 10) {
            acquireLock();
            count++;
        }

        if (!isLockHeld()) {
            throw new IOException("Unable to acquire multicast lock");
        }

        // broadcast appends this value to every payload and parsePeer accepts only packets ending
        // with the same value, so only devices that compute the same identifier find each other.
        identifier = P2pUtils.computeIdentifier(context);
    }

    @Override
    public void stop(NetworkInterface networkInterface) {
        // In SENDER mode the receiver is stopped, otherwise the sender; each step swallows its own
        // exception, so leaving the group, closing the socket and releasing the lock still run.
        if (p2pContext.getMode() == P2PContext.MODE.SENDER) {
            try {
                stopReceiving();
            } catch (Exception ignored) {
            }
        } else {
            try {
                stopBroadcasting();
            } catch (Exception ignored) {
            }
        }

        try {
            socket.leaveGroup(new InetSocketAddress(InetAddress.getByName("228.2.4.224"),
                    4446), networkInterface);
        } catch (Exception ignored) {
        }

        // Closing the socket also ends a receiver thread blocked in receive: the call throws, and
        // the loop then sees the stop request and exits.
        try {
            socket.close();
        } catch (Exception ignored) {
        }
        releaseLock();
    }


    @Override
    public void startReceiving() {
        // a stopped receiver stays stopped, so its thread ends; each start gets a new one
        stopReceiving();
        receiver = new MulticastReceiver();

        receiver.start(socket, this);
    }

    public void stopReceiving() {
        if (receiver != null)
            receiver.stop();
    }

    @Override
    public void broadcast(Peer peer) {
        // a stopped sender stays stopped, so its thread ends; each broadcast gets a new one
        stopBroadcasting();
        sender = new MulticastSender();

        String payload = buildPeerPayload(peer);
        sender.start(payload, socket, this);
    }

    private String buildPeerPayload(Peer peer) {
        StringBuilder sb = new StringBuilder();
        sb.append(peer.getDisplayName())
                .append(",").append(peer.getPort())
                .append(",").append(identifier);

        return sb.toString();
    }

    public void stopBroadcasting() {
        if (sender != null)
            sender.stop();
    }

    @Override
    public void onPacket(DatagramPacket packet) {
        try {
            // Only the first getLength bytes are decoded because the receiver's buffer is larger
            // than the datagram. Parse failures are logged here and not rethrown, so malformed
            // packets never raise the receiver's error count.
            String payload = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            if (!TextUtils.isEmpty(payload)) {
                Peer peer = parsePeer(payload, packet);
                if (peer != null) {
                    manager.firePeerFoundEvent(peer);
                }
            }
        } catch (Exception e) {
            Logger.dd("Unable to resolve multicast packet", e);
        }
    }

    private Peer parsePeer(String payload, DatagramPacket packet) {
        // port and id are the last two fields, so the displayName may hold commas
        int idStart = payload.lastIndexOf(',') + 1;
        int portStart = payload.lastIndexOf(',', idStart - 2) + 1;

        // Parse the displayName
        String displayName = payload.substring(0, portStart - 1);
        int port = Integer.parseInt(payload.substring(portStart, idStart - 1));

        String id = payload.substring(idStart);
        // The peer's address comes from the packet's source, not from the payload.
        if (id.equals(identifier)) {
            return new Peer(port, packet.getAddress(), displayName);
        }

        Logger.dd("Mismatch in peer identifier");

        return null;
    }

    @Override
    public void onReceiverError(Throwable t) {
        manager.fireP2pSetupFailure(P2PEventListener.RESULT_DISCOVERY_FAILURE, t);
    }

    @Override
    public void onSenderError(Throwable t) {
        manager.fireP2pSetupFailure(P2PEventListener.RESULT_ADVERTISEMENT_FAILURE, t);
    }

    private void acquireMulticastLock(Context context) {
        if (this.multicastLock == null) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            this.multicastLock = wifi.createMulticastLock(context.getPackageName() + "_recv");
        }
    }

    private boolean isLockHeld() {
        return multicastLock != null && multicastLock.isHeld();
    }

    private void acquireLock() {
        if (multicastLock != null)
            multicastLock.acquire();
    }

    private void releaseLock() {
        try {
            if (multicastLock != null) {
                multicastLock.release();
                multicastLock = null;
            }
        } catch (Exception ignored) {
        }
    }
}
