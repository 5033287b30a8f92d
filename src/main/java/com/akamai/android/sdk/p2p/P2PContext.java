package com.akamai.android.sdk.p2p;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

/**
 * This class represents the context within which peer to peer sharing will occur.
 * The mode of the context could be {@link P2PContext.MODE#SENDER SENDER} or
 * {@link P2PContext.MODE#RECEIVER RECEIVER}. Use the {@link Builder} to create the
 * {@link P2PContext} instance with a proper mode. Note: The {@link P2PContext} may be switched
 * at runtime too by calling {@link P2PManager#switchContext(P2PContext)}
 *
 * For example:
 * P2PContext senderContext = new P2PContext.Builder(P2PContext.MODE.SENDER)
 *         .setName(name).setSenderEventListener(listener).build();
 */
public class P2PContext {

    public static enum MODE {
        SENDER,
        RECEIVER
    }

    // Private constructor to enforce creation through builder
    private P2PContext() {}

    /**
     * These are set only by Builder.build(). A built context therefore always has a mode, a
     * listener and a non-empty name.
     */
    private String displayName;
    private MODE mode;
    private P2PEventListener.EventListener listener;

    public MODE getMode() {
        return mode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public P2PEventListener.EventListener getListener() {
        return listener;
    }

    public static class Builder {
        String name;
        MODE mode;
        P2PEventListener.EventListener listener;

        /**
         * The mode is fixed here, and the listener setters check against it.
         */
        public Builder(MODE mode) {
            this.mode = mode;
        }

        /**
         * Sets the name of the device which will be shared with the peers as the display name.
         * @param name The display name of this device
         * @return this builder
         */
        public Builder setName(String name) {
            // The limit counts UTF-8 bytes, not characters. For example, 40 characters that each
            // take 3 bytes make 120 bytes and are rejected. A null name throws
            // NullPointerException here.
            try {
                if (name.getBytes("UTF-8").length > 100) {
                    // When a name is rejected, any name set earlier stays in the builder.
                    throw new IllegalArgumentException("Name cannot be greater than 100 bytes");
                }

                this.name = name;
            } catch (UnsupportedEncodingException e) {
                // The platform always supports UTF-8, so this is not expected to run.
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Sets the sender mode listener.
         * @param listener The listener to fetch mode related events
         * @return this builder
         * @throws IllegalStateException if this builder is not initialized in
         * {@link P2PContext.MODE#SENDER SENDER} mode
         */
        public Builder setSenderEventListener(P2PEventListener.SenderEventListener listener) {
            if (mode != MODE.SENDER) {
                throw new IllegalStateException("setSenderEventListener allowed in SENDER mode");
            }
            // Both setters write to the same field, so a context holds exactly one listener, of
            // the type that matches its mode.
            this.listener = listener;
            return this;
        }

        /**
         * Sets the receiver mode listener.
         * @param listener The listener to fetch mode related events
         * @return this builder
         * @throws IllegalStateException if this builder is not initialized in
         * {@link P2PContext.MODE#RECEIVER RECEIVER} mode
         */
        public Builder setReceiverEventListener(P2PEventListener.ReceiverEventListener listener) {
            if (mode != MODE.RECEIVER) {
                throw new IllegalStateException("setReceiverEventListener allowed in RECEIVER mode");
            }
            this.listener = listener;
            return this;
        }

        /**
         * Creates a new {@link P2PContext} object initialized with values in this builder
         * @return The {@link P2PContext} object
         * @throws IllegalArgumentException if the creation fails
         */
        public P2PContext build() throws IllegalArgumentException {
            // TextUtils.isEmpty treats both null and "" as empty.
            if (mode == null || listener == null || TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("this.mode == null || this.listener == null || " +
                        "this.name is empty");
            }

            P2PContext context = new P2PContext();
            context.mode = mode;
            context.displayName = name;
            context.listener = listener;
            return context;
        }
    }
}
