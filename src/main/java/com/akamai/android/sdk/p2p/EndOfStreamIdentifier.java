package com.akamai.android.sdk.p2p;

import com.akamai.android.sdk.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to encapsulate an End of Stream handle.
 */

class EndOfStreamIdentifier {
    /**
     * Holds the keys "isPacket", "encrypted" and "size". After read() it holds whatever JSON the
     * peer sent, so any key may be absent.
     */
    private JSONObject mEndOfStreamJSONObj;

    private EndOfStreamIdentifier(){

    }

    /**
     * Factory method to create a valid {@link EndOfStreamIdentifier Instance}.
     *
     * @param isPacket flag indicating if the following stream is a packet or segment.
     * @param isEncrypted flag indicating if the following stream is to be encrypted.
     * @param size Data length of the object (file or packet) which will follow {@link EndOfStreamIdentifier Instance}.
     *
     * @return A valid {@link EndOfStreamIdentifier Instance}.
     */
    public static EndOfStreamIdentifier create(boolean isPacket, boolean isEncrypted, long size){

        EndOfStreamIdentifier endOfStreamIdentifier = new EndOfStreamIdentifier();
        JSONObject endOfStreamJSONObj = null;

       try{
            endOfStreamJSONObj = new JSONObject();

            endOfStreamJSONObj.put("isPacket", isPacket);
            endOfStreamJSONObj.put("encrypted", isEncrypted);
            endOfStreamJSONObj.put("size", size);

            endOfStreamIdentifier.mEndOfStreamJSONObj = endOfStreamJSONObj;

            Logger.dd("P2PManager:getEndOfStreamIdentifier: endOfStreamIdentifier.mEndOfStreamJSONObj = "+endOfStreamIdentifier.mEndOfStreamJSONObj);
            return endOfStreamIdentifier;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is reached only when building the JSON throws, so callers can get null here.
        return null;
    }

    /**
     * Check if the following stream is packet.
     *
     * @return true if the following stream is a packet, false otherwise.
     */
    public boolean isPacket(){

        // If "isPacket" is missing, the stream counts as a packet, so a header without the key
        // still passes readPacket.
        return mEndOfStreamJSONObj.optBoolean("isPacket", true);
    }

    /**
     * Get the size of the following stream.
     *
     * @return the size of the following stream.
     */
    public long getSize(){

        // If "size" is missing, the result is 0.
        return mEndOfStreamJSONObj.optLong("size", 0);
    }


    /**
     * A method that writes an {@link EndOfStreamIdentifier Instance} to an output stream,
     * prefixed with its 4 byte length.
     *
     * @param dos {@link java.io.DataOutputStream Instance} to write the {@link EndOfStreamIdentifier Instance} to.
     * @throws IOException if the stream fails, so the caller does not go on as if it was sent.
     */
    public static void write (DataOutputStream dos, EndOfStreamIdentifier endOfStreamIdentifier) throws IOException {

        Logger.dd("P2PManager:writeEndOfStreamIdentifier: endOfStreamIdentifier.mEndOfStreamJSONObj = "+endOfStreamIdentifier.mEndOfStreamJSONObj);

        // The prefix counts UTF-8 bytes rather than chars, so it matches what read() collects and
        // decodes.
        byte[] jsonObjBytes = endOfStreamIdentifier.mEndOfStreamJSONObj.toString().getBytes("UTF-8");

        // The frame is a 4-byte big-endian length followed by the JSON bytes. read() expects
        // exactly this order.
        dos.write(toLengthBytes(jsonObjBytes.length));
        dos.write(jsonObjBytes);
    }

    /**
     * A method that reads an End of stream identifier.
     *
     * @param dis {@link DataInputStream Instance} to read the End of stream identifier from.
     *
     * @return {@link EndOfStreamIdentifier Instance}, if there was an error while parsing the data,  null is returned.
     */
    public static EndOfStreamIdentifier read(DataInputStream dis){
        byte[] endOfStreamPayloadLengthBytes = new byte[4];

        EndOfStreamIdentifier endOfStreamIdentifier = null;

        try {
            //First 4 bytes represent the length of the EOSI object
            Logger.dd("P2PManager:readEndOfStreamIdentifier: reading EOSI length");

            for(int i =0 ; i< endOfStreamPayloadLengthBytes.length ; i++){
                endOfStreamPayloadLengthBytes[i] = dis.readByte();
            }

            endOfStreamIdentifier = new EndOfStreamIdentifier();

            //We have got the length of the EOSI object, now prepare to read it
            int jsonObjLengthInBytes = parseLength(endOfStreamPayloadLengthBytes);
            Logger.dd("P2PManager:readEndOfStreamIdentifier: jsonObjLengthInBytes = "+jsonObjLengthInBytes);
            // A negative length can only come from a first byte of 0x80 or more; it fails the read
            // instead of skipping the loop.
            if (jsonObjLengthInBytes < 0) {
                throw new IOException("Invalid EOSI length: " + jsonObjLengthInBytes);
            }

            //The buffer grows with the bytes actually received, not with the announced length.
            ByteArrayOutputStream jsonObjStream = new ByteArrayOutputStream();

            // If the stream ends before the announced number of bytes, readByte throws
            // EOFException, and read() returns null.
            for(int i =0 ; i< jsonObjLengthInBytes ; i++){
                jsonObjStream.write(dis.readByte());
            }

            byte[] jsonObjBytes = jsonObjStream.toByteArray();

            //We have read the EOSI object in bytes, convert it to JSON Obj.
            String jsonObjectString = new String (jsonObjBytes, "UTF-8");

            endOfStreamIdentifier.mEndOfStreamJSONObj = new JSONObject(jsonObjectString);

            Logger.dd("P2PManager:readEndOfStreamIdentifier: endOfStreamIdentifier.mEndOfStreamJSONObj = "+endOfStreamIdentifier.mEndOfStreamJSONObj);

        } catch (IOException|JSONException e) {
            e.printStackTrace();
            endOfStreamIdentifier = null;
        }

        return endOfStreamIdentifier;
    }

    /**
     * Parses the bytes representing an integer to get the integer's value.
     * @param payloadLengthAsBytes bytes representing an integer.
     *
     * @return Parsed integer.
     */
    private static int parseLength(byte[] payloadLengthAsBytes){
        // Big-endian with the sign kept from byte 0. For example, 00 00 01 2C parses to 300, while
        // 80 00 00 00 parses to -2147483648, which read() rejects.
        return payloadLengthAsBytes[0] << 24 |
                (payloadLengthAsBytes[1] & 0xFF) << 16 |
                (payloadLengthAsBytes[2] & 0xFF) << 8 |
                (payloadLengthAsBytes[3] & 0xFF);
    }

    /**
     * Gets the byte representation of an integer.
     *
     * @param length Integer to get byte representation of.
     *
     * @return Byte representation of the integer {@code Length}.
     */
    private static byte[] toLengthBytes(int length){
        // This is the inverse of parseLength: 300 becomes 00 00 01 2C.
        return new byte[]{
                (byte)(length >>> 24),
                (byte)(length >>> 16),
                (byte)(length >>> 8),
                (byte)(length)};
    }
}
