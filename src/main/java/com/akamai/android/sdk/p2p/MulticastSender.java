package com.akamai.android.sdk.p2p;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

class MulticastSender {

    private final int intervalMs = 1000;
    private final int maxErrors = 10;

    private boolean started;

    private volatile boolean stopRequested = false;

    interface SenderListener{
        void onSenderError(Throwable t);
    }

    MulticastSender() {}

    public void start(final String payload, final MulticastSocket socket,
                      final SenderListener listener){

        // A started instance ignores further start calls; once stopped, its stop request stays
        // set, so starting it again creates a thread that exits at once.
        if(!started) {
            started = true;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    byte[] payloadBytes;
                    InetAddress address;

                    // Encoding and address lookup happen once; if either fails the error is
                    // reported and no packet is sent.
                    try {
                        payloadBytes = payload.getBytes("UTF-8");
                        address = InetAddress.getByName("228.2.4.224");
                    } catch (Exception e) {
                        listener.onSenderError(e);
                        MulticastSender.this.stop();
                        return;
                    }

                    int errCount = 0;
                    Throwable lastErr = null;

                    while (MulticastSender.this.isRunning()) {
                        DatagramPacket pkt = new DatagramPacket(
                                payloadBytes, payloadBytes.length, address, 4446);

                        try {
                            socket.send(pkt);
                        } catch (Exception e) {
                            lastErr = e;
                            // Failures add up over the thread's life and are not reset by a later
                            // success; the tenth reports the last one and stops the sender.
                            errCount++;
                        }

                        if (errCount >= maxErrors) {
                            listener.onSenderError(lastErr);
                            stop();
                            return;
                        }

                        try {
                            Thread.sleep(intervalMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    public synchronized void stop(){
        stopRequested = true;
        started = false;
    }

    private synchronized boolean isRunning(){
        return !stopRequested;
    }
}
