/*
 * Defines the JSON messages exchanged between peers. Each packet is serialized as an object with
 * type, version, platform and payload, and written as UTF-8 bytes. read rebuilds a packet by
 * reading an exact number of bytes and parsing them. Helpers build CANCEL, ACK and NAK packets
 * with their payload fields, and callers fill other payloads through getPayload. Parse failures
 * give null rather than throwing, so readers must check the result.
 */
package com.akamai.android.sdk.p2p;

import com.akamai.android.sdk.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this class to generate appropriate packets
 */
class Packet {

    /**
     * Names go on the wire through name() and are parsed with valueOf, so renaming a constant
     * breaks exchange with peers that use the old name.
     */
    enum PacketType {
        METADATA,
        ACK,
        NAK,
        FILE, // contains file data
        COMPLETE,
        CANCEL;

        /**
         * Comparing ordinals gives the same result as == for enum constants.
         */
        public boolean matches(PacketType packetType) {
            return (this.ordinal() == packetType.ordinal());
        }
    }

    /**
     * Payload field names. TYPE inside a payload names the packet being answered, which is
     * separate from the top-level "type" written by toString.
     */
    public static class Keys {
        // Common keys
        public static final String TYPE = "type";

        // For metadata type payload
        public static final String DB_METADATA = "db_metadata";
        public static final String MANIFEST = "manifest";

        // For ack and nak type payload
        public static final String MESSAGE = "message";

        // For ack type packet payload
        public static final String SKIP_FILE = "skip_file";
        public static final String BYTES_OFFSET = "bytes_offset";

        // For segment type payload
        public static final String FILE_NAME = "file_name";
        public static final String IS_LAST_FILE = "is_last_file";
        public static final String FILE_TYPE = "file_type";
        public static final String FILE_LENGTH = "file_length";
        public static final String ENCRYPTED = "encrypted";
        public static final String SIGNATURE = "signature";
        public static final String EXTRA_INFO = "extra_info";
        public static final String PEER_INFO = "peer_info";
        public static final String RELATIVE_SOURCE_PATH = "relative_source_path";

        public static final String SEGMENT_COUNT = "segment_count";
        public static final String BITRATE = "bitrate";
    }

    private PacketType type;
    private int version;
    private String platform;
    private JSONObject payload;

    public Packet(PacketType type) {
        this.type =  type;
        // Every new packet is stamped with version 1 and platform ANDROID; fromString overwrites
        // both with the received values.
        version = 1;
        platform = "ANDROID";
        payload = new JSONObject();
    }

    public PacketType getType() {
        return type;
    }

    /**
     * Returns payload of the packet as {@link JSONObject} to set appropriate
     * payload
     * @return The payload of this packet
     */
    public JSONObject getPayload() {
        return payload;
    }

    /**
     * Replaces the payload object rather than merging into it.
     */
    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type.name());
            object.put("version", version);
            object.put("platform", platform);
            object.put("payload", payload);
        } catch (JSONException e) {
            // A put failure is only printed, so the returned string may lack fields and fail to
            // parse on the other side.
            e.printStackTrace();
        }

        return object.toString();
    }

    public static Packet fromString(String data) {
        Packet packet = null;
        try {
            JSONObject object = new JSONObject(data);
            // An unknown type name makes valueOf throw IllegalArgumentException, which is caught
            // below like malformed JSON.
            packet = new Packet(PacketType.valueOf(object.getString("type")));
            packet.version = object.getInt("version");
            packet.platform = object.getString("platform");
            packet.payload = object.getJSONObject("payload");
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            Logger.e("P2PManager: getPacketFromString: Couldn't parse packet string, message = "
                    + e.getMessage());
            // Returns null for malformed JSON, any missing field or an unknown type.
            return null;
        }

        return packet;
    }

    /**
     * Reads exactly length bytes in chunks of 8192; for example, a length of 20000 reads 8192,
     * 8192 and then 3616. The caller must know the length in advance, because write sends no
     * length prefix.
     */
    public static Packet read(DataInputStream stream, long length) {
        String data = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long remaining = length;
            while (remaining > 0) {
                // The min keeps the cast safe: count never exceeds 8192, even when length is a
                // large long.
                int count = (int) Math.min(buffer.length, remaining);
                // readFully throws EOFException if the stream ends early, and the catch turns that
                // into null.
                stream.readFully(buffer, 0, count);
                out.write(buffer, 0, count);
                remaining -= count;
            }
            // Bytes are decoded only after all of them are read, so a multi-byte UTF-8 character
            // split across chunks stays whole.
            data = new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // A complete read can still give null if the text is not a valid packet.
        return fromString(data);
    }

    public static void write(Packet packet, DataOutputStream stream) throws IOException {
        String data = packet.toString();
        // Writes only the bytes, with no length or delimiter, and does not flush the stream.
        stream.write(data.getBytes("UTF-8"));
        Logger.dd("Packet data: " + data);
    }

    public static Packet create(PacketType type) {
        return new Packet(type);
    }

    public static Packet createCancel(String cancelMessage) {
        Packet packet = new Packet(PacketType.CANCEL);
        try {
            packet.payload.put(Keys.MESSAGE, cancelMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return packet;
    }

    /**
     * The packet's own type is always ACK, and the argument goes into the payload. For example,
     * acknowledging METADATA gives top-level type ACK and payload type METADATA, along with the
     * skip flag and the byte offset.
     */
    public static Packet createAck(PacketType type, boolean skipFile, long bytesOffset) {
        Packet packet = new Packet(PacketType.ACK);
        try {
            packet.payload.put(Keys.TYPE, type.name());
            packet.payload.put(Keys.SKIP_FILE, skipFile);
            packet.payload.put(Keys.BYTES_OFFSET, bytesOffset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return packet;
    }

    /**
     * As with createAck, the answered type goes into the payload, while the packet's own type is
     * NAK.
     */
    public static Packet createNak(PacketType type, String errorMessage) {
        Packet packet = new Packet(PacketType.NAK);
        try {
            packet.payload.put(Keys.TYPE, type.name());
            packet.payload.put(Keys.MESSAGE, errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return packet;
    }
}
