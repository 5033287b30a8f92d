/*
 * Coordinates a peer-to-peer session. setup checks registration and finds a wireless interface
 * with an IPv4 address. It then starts a ContentServerImpl on a free port, describes this device
 * as a Peer, and opens a multicast session that either listens for peers (sender) or broadcasts
 * this device (receiver). send and cancel route to the send manager or the content server
 * according to the mode. Every listener callback except onReceiveContent is posted to one
 * single-thread executor, so callbacks run one at a time, in order, off the caller's thread.
 * switchContext tears everything down and reruns setup with the other mode.
 */
package com.akamai.android.sdk.p2p;

import android.content.Context;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.util.VocUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Use this class to setup the P2P context and send/receive the content.
 *
 * To setup the manager with context, use {@link P2PManager#setup(P2PEventListener, P2PContext)}.
 * P2PContext is created with a mode which could be either {@link P2PContext.MODE#SENDER SENDER}
 * or {@link P2PContext.MODE#RECEIVER RECEIVER}.
 *
 * {@link P2PContext.MODE#SENDER SENDER} mode will send the content to a peer and so the sending
 * event needs to be subscribed through {@link P2PContext.Builder#setSenderEventListener}.
 * Similarly, for the {@link P2PContext.MODE#RECEIVER RECEIVER} mode, receiver event needs to be
 * subscribed through {@link P2PContext.Builder#setReceiverEventListener}.
 */
public class P2PManager {

    /**
     * Set only after the interface checks pass, so a setup that fails early keeps the previously
     * stored context.
     */
    private P2PContext p2pContext;
    /**
     * Kept apart from p2pContext so switchContext can pass it to the next setup; it is used only
     * to report setup failures.
     */
    private P2PEventListener listener;
    private Context context;

    /**
     * Created only when setup completes in SENDER mode; send and cancel use it in that mode.
     */
    private P2PSendApi sender;
    private ContentServer contentServer;
    private MulticastController session;

    /**
     * One thread for all listener callbacks, so events reach the app in the order they were fired.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Peer thisDevice;

    /**
     * Time in milliseconds of the last send-progress event that was delivered, used to throttle
     * those events.
     */
    private long lastSendProgressTime;

    /**
     * Kept from setup so stopService can stop the session on the same interface.
     */
    private NetworkInterface networkInterface;

    public P2PManager(Context context) {
        // Stores the application context rather than the caller's, so a passed-in Activity is not
        // retained.
        this.context = context.getApplicationContext();
    }

    public void setup(P2PEventListener listener, P2PContext p2pContext) throws IllegalArgumentException,
            IllegalStateException {
        // The listener is not checked; a null listener only means setup failures go unreported.
        if (p2pContext == null) throw new IllegalArgumentException("p2PContext == null");

        VocService voc = VocService.createVocService(context);
        // Throws before any network work when the service registration is not active.
        if (!voc.getRegistrationStatus().isActive()) {
            throw new IllegalStateException("Registration not found");
        }

        networkInterface = P2pUtils.findWlanInterface();
        this.listener = listener;

        // A missing interface or address is reported through the listener rather than thrown, and
        // setup returns before the stored context or server changes.
        if (networkInterface == null) {
            fireP2pSetupFailure(P2PEventListener.RESULT_WIRELESS_IFACE_NOT_AVAILABLE, null);
            return;
        }

        InetAddress address = P2pUtils.findIpv4Address(networkInterface);
        if (address == null) {
            fireP2pSetupFailure(P2PEventListener.RESULT_WIRELESS_IFACE_NOT_CONNECTED, null);
            return;
        }

        this.p2pContext = p2pContext;

        // Stops any server left from an earlier setup before replacing it, so its socket is
        // released.
        if (contentServer != null) {
            contentServer.stop();
        }

        contentServer = new ContentServerImpl(this);
        // On failure the listener receives getError(), the last exception from the bind attempts.
        if (!contentServer.start()) {
            fireP2pSetupFailure(P2PEventListener.RESULT_CONTENT_SERVER_FAILURE, contentServer.getError());
            return; // Nothing more to do here
        }

        // This device's Peer carries the content server's port along with its address and display
        // name.
        thisDevice = new Peer(contentServer.getPort(), address, p2pContext.getDisplayName());

        if (session != null) {
            session.stop(networkInterface);
        }

        // Replaces any earlier session; the previous one was stopped just above.
        session = new MulticastConnection(this);
        try {
            // If starting multicast throws, both the session and the new content server are
            // stopped, so nothing is left listening.
            session.start(networkInterface, p2pContext, context);
        } catch (Exception e) {
            e.printStackTrace();

            session.stop(networkInterface);
            contentServer.stop();
            fireP2pSetupFailure(P2PEventListener.RESULT_UNABLE_TO_SETUP_MULTICAST, e);
            return;
        }

        // A sender listens for announcements and gets a send manager; a receiver announces its
        // Peer, including the server port, and takes transfers through the content server.
        if (p2pContext.getMode() == P2PContext.MODE.SENDER) {
            session.startReceiving();
            sender = new P2PSendManager(context, this);
        } else {
            session.broadcast(thisDevice);
        }
    }

    public void send(String contentId, String provider, Peer peer) throws IllegalStateException {
        // Checked on every call because switchContext can change the mode at runtime.
        if (p2pContext.getMode() != P2PContext.MODE.SENDER) {
            throw new IllegalStateException("Not in SENDER mode. " +
                    "Call switchContext() to set mode to SENDER");
        }
        sender.sendContent(contentId, provider, peer);
    }

    public void cancel(String contentId, String provider, Peer peer) {
        // The sender side cancels an outgoing send; the receiver side cancels the matching
        // incoming transfer on the content server.
        if (p2pContext.getMode() == P2PContext.MODE.SENDER) {
            sender.cancelSend(contentId, provider, peer);
        } else {
            contentServer.cancelTransfer(contentId, provider, peer);
        }
    }

    public void switchContext(P2PContext newContext) throws IllegalArgumentException,
            IllegalStateException {
        if (newContext == null) {
            throw new IllegalArgumentException("newContext == null.");
        }

        if (p2pContext == null) {
            throw new IllegalStateException("Manager not yet setup!! Call setup() first.");
        }

        // Switching to the mode already set is refused, so a successful switchContext always flips
        // between SENDER and RECEIVER.
        if (p2pContext.getMode() == newContext.getMode()) {
            throw new IllegalStateException("Already in mode: " + p2pContext.getMode());
        }

        // Stops the old session and server first. If setup then fails before storing the new
        // context, services stay stopped and p2pContext still holds the old mode.
        stopService();
        setup(this.listener, newContext);
    }

    public void stopService() {
        // Leaves p2pContext, thisDevice and sender in place; only the network services are
        // stopped.
        if (session != null) session.stop(networkInterface);
        if (contentServer != null) contentServer.stop();
    }

    public Peer getThisDeviceInfo() {
        return thisDevice;
    }

    public P2PContext getP2pContext() {
        return p2pContext;
    }

    protected void fireP2pSetupFailure(final int result, final Throwable throwable) {
        // Without a listener, the failure is dropped.
        if (listener == null) return;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFailure(result, throwable);
            }
        });
    }

    protected void firePeerFoundEvent(final Peer peer) {
        // Ignores this device's own announcement, which equals thisDevice on port, IP and name.
        if (peer.equals(thisDevice)) {
            Logger.e("P2PManager: firePeerFoundEvent called on same device as sender");
            return;
        }

        // The cast needs the current context to be in SENDER mode; the same holds for every sender
        // event below, and receiver events need RECEIVER mode.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ((P2PEventListener.SenderEventListener)p2pContext.getListener()).onPeerFound(peer);
            }
        });
    }

    protected void fireSendFailedEvent(final Peer peer, final String contentId, final String provider,
                                       final int errorCode, final Throwable throwable) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ((P2PEventListener.SenderEventListener)p2pContext.getListener()).onSendFailed(peer,
                        contentId, provider, errorCode, throwable);
            }
        });
    }

    protected void fireReceiveFailedEvent(final Peer peer, final String contentId, final String provider,
                                          final int errorCode, final Throwable throwable) {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                // each failure ends a transfer, so none is dropped
                ((P2PEventListener.ReceiverEventListener) p2pContext.getListener()).onReceiveFailed(
                        peer, contentId, provider, errorCode, throwable);
            }

        });
    }

    protected void fireSendProgressEvent(final Peer peer, final String contentId,
                                          final String provider, final int progress) {
        executor.submit(new Runnable() {
            @Override
            public synchronized void run() {
                // Throttles progress events. With an interval of 1000 ms, events dequeued at t,
                // t+400 and t+1200 deliver only the first and third. The time is taken when the
                // executor runs the task, not when the event was fired.
                if (lastSendProgressTime < System.currentTimeMillis() -
                        VocUtils.getDownloadStatusInterval()) {
                    lastSendProgressTime = System.currentTimeMillis();
                    ((P2PEventListener.SenderEventListener)p2pContext.getListener()).
                            onSendProgress(peer, contentId, provider, progress);
                }
            }
        });
    }

    protected void fireSendTransferCompleteEvent(final Peer peer, final String contentId,
                                             final String provider) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ((P2PEventListener.SenderEventListener) p2pContext.getListener()).
                        onTransferComplete(peer, contentId, provider);
            }
        });
    }

    /**
     * Receive progress is not throttled here, unlike send progress.
     */
    protected void fireReceiveProgressEvent(final Peer peer, final String contentId, final String provider,
                                         final int progress) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ((P2PEventListener.ReceiverEventListener)p2pContext.getListener()).
                        onReceiveProgress(peer, contentId, provider, progress);
            }
        });
    }

    protected void fireReceiveTransferCompleteEvent(final Peer peer, final String contentId,
                                             final String provider) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ((P2PEventListener.ReceiverEventListener) p2pContext.getListener()).
                        onTransferComplete(peer, contentId, provider);
            }
        });
    }

    /**
     * Returns the listener's answer directly, so it bypasses the executor and runs on the calling
     * thread.
     */
    protected boolean onReceiveContent(String contentId, String provider, Peer peer) {
        return ((P2PEventListener.ReceiverEventListener)p2pContext.getListener()).
                onReceive(contentId, provider, peer);
    }

    protected Context getContext() {
        return context;
    }

}
