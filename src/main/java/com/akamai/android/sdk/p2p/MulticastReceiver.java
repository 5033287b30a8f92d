/*
 * Listens for multicast datagrams on a background thread and hands each one to a ReceiverListener
 * until stop is called or too many receive errors occur.
 */
package com.akamai.android.sdk.p2p;

import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.Arrays;

class MulticastReceiver {

    private final int maxErrors = 10;

    private boolean started;

    private volatile boolean stopRequested = false;

    interface ReceiverListener{
        void onReceiverError(Throwable t);
        void onPacket(DatagramPacket packet);
    }

    MulticastReceiver() {}

    public void start(final MulticastSocket socket, final ReceiverListener listener){
        if(!started) {
            started = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    int exceptionCount = 0;
                    Throwable t = null;
                    // The 512-byte buffer is reused for every packet, so longer datagrams are
                    // truncated and onPacket must finish with the data before returning.
                    byte[] buf = new byte[512];

                    while (MulticastReceiver.this.isRunning()) {
                        try {
                            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                            socket.receive(pkt);
                            listener.onPacket(pkt);
                            Arrays.fill(buf, (byte) 0);
                        } catch (Throwable e) {
                            t = e;
                            // Errors are counted over the thread's whole life, not in a row; the
                            // tenth reports the last one and ends the loop.
                            exceptionCount++;
                        }
                        if (exceptionCount >= maxErrors) {
                            listener.onReceiverError(t);
                            MulticastReceiver.this.stop();
                            return;
                        }
                    }
                }
            }).start();

        }
    }

    /**
     * Only flags the loop; a thread blocked in receive keeps waiting until a packet arrives or the
     * socket is closed.
     */
    public synchronized void stop(){
        stopRequested = true;
        started = false;
    }

    private synchronized boolean isRunning(){
        return !stopRequested;
    }
}
