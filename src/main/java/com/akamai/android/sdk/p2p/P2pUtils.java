package com.akamai.android.sdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.ManifestUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class P2pUtils {

    static InetAddress findIpv4Address(NetworkInterface ni){

        if(ni != null){
            Enumeration<InetAddress> inetAddrs = ni.getInetAddresses();

            while (inetAddrs.hasMoreElements()) {
                InetAddress inetAddress = inetAddrs.nextElement();

                // Check if the current InetAddress is IPv4. There could be multiple InetAddress associated
                // with the NetworkInterface. We are only looking for IPv4 address.
                if (inetAddress instanceof Inet4Address){
                    // The first IPv4 address wins. The result is null if ni is null or has no IPv4
                    // address.
                    return inetAddress;
                }
            }
        }

        return null;
    }
    /**
     * Loops through the network interfaces till it finds wlan0
     *
     * @return wlan0 if found or null if not.
     */
    static NetworkInterface findWlanInterface(){
        NetworkInterface wlan = null;
        try{
            Enumeration<NetworkInterface>interfaceEnumeration = NetworkInterface.getNetworkInterfaces();

            while (interfaceEnumeration.hasMoreElements()){
                NetworkInterface networkInterface =interfaceEnumeration.nextElement();

                String name = networkInterface.getName();

                // There is no break, so the last interface named "wlan0" wins. The result is null
                // if there is none or the enumeration throws.
                if(name.equals("wlan0")){
                    wlan = networkInterface;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wlan;
    }

    /**
     * Checks if a given packet is an ack/nak for the expected packet type.
     *
     * @param packet packet to validate.
     * @param expectingAckForType packet type the ack/nak is expected for.
     *
     * @return error string if error or null.
     */

    public static String validateAckNak(Packet packet, Packet.PacketType expectingAckForType){
        if(packet == null){
            return "Didn't receive packet, terminating connection!";
        }

        JSONObject payload = packet.getPayload();
        Packet.PacketType packetType = packet.getType();

        if(packetType != Packet.PacketType.ACK && packetType != Packet.PacketType.NAK){
            return "Didn't receive ack/nak packet, terminating connection!";
        }


        // The "type" must equal the awaited enum name exactly, case included. A NAK passes this
        // check too, so the caller must tell ACK from NAK by type.
        String ackedOrNakedPacketTypeStr = payload.optString("type");
        if(TextUtils.isEmpty(ackedOrNakedPacketTypeStr)){
            return "Type null or empty, terminating connection!";
        } else {
            if(!expectingAckForType.name().equals(ackedOrNakedPacketTypeStr)){
                return "Ack/nak for wrong packet type, terminating connection!";
            }
        }

        return null;
    }

    /**
     * Checks if a given packet is as expected.
     *
     * @param packet packet to validate.
     * @param expectedPacketType expected packet type.
     *
     * @return error string if error or null.
     */
    public static String validatePacketType(Packet packet, Packet.PacketType expectedPacketType){
        if(packet == null){
            return "Didn't receive packet, terminating connection!";
        } else {
            Packet.PacketType receivedPacketType = packet.getType();

            if (receivedPacketType != expectedPacketType)
                return "Didn't receive " + expectedPacketType.name() + ", terminating connection!";
        }

        return null;
    }

    /**
     * Splits the string at "," and puts the parts into a JSONArray.
     *
     * @return JSONArray containing all the parts separated by "," in the initial string.
     */
    public static JSONArray splitToJsonArray(String str) {
        // split drops trailing empty parts, so "a,b,," gives ["a","b"], while "" gives [""].
        String[] split = str.split(",");
        JSONArray array = new JSONArray();
        for (String part : split) {
            array.put(part);
        }
        return array;
    }

    /**
     * Write the packet object to the DataOutputStream.
     *
     * @param packet packet to be transmitted.
     */
    public static void writePacket(Packet packet, DataOutputStream dos) throws IOException {
        // The size is the UTF-8 byte count of packet.toString(). readPacket passes it to
        // Packet.read as the length to read.
        EndOfStreamIdentifier eosi = EndOfStreamIdentifier.create(true, false, packet.toString().getBytes("UTF-8").length);

        EndOfStreamIdentifier.write(dos, eosi);
        Packet.write(packet, dos);
    }

    /**
     * Read a packet object from the DataInputStream.
     *
     * @return packet.
     */
    public static Packet readPacket(DataInputStream dis) throws IOException {
        EndOfStreamIdentifier endOfStreamIdentifier = EndOfStreamIdentifier.read(dis);
        if (endOfStreamIdentifier == null) {
            throw new IOException("Couldn't read EOSI!");
        } else if (!endOfStreamIdentifier.isPacket()) {
            throw new IOException("Following stream not a packet");
        }

        return Packet.read(dis, endOfStreamIdentifier.getSize());
    }


    /**
     * Gets the (hex) identifier to be appended to the multicast socket's advertiser payload.
     *
     * The identifier is computed by xorring SHA256 of the package name of the app with the
     * SHA256 of the key.
     *
     * @param context context used for the package name and the stored user id.
     *
     * @return the hex identifier, or an empty string if it couldn't be computed.
     */
    static String computeIdentifier(Context context){
        // Both hashes are 32 bytes, so the XOR lengths match. If either hash is null, xorBytes
        // returns null and the identifier becomes "".
        byte[] packageNameHash = sha256(context.getPackageName());
        byte[] keyBytes = getKeyBytes(context);

        return toHex(xorBytes(packageNameHash, keyBytes));
    }

    /**
     * Returns the hex string corresponding to the byte[].
     */
    static String toHex(byte[] bytes) {
        if(bytes == null)
            return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // toHexString drops leading zeros, so 0x0A gives "a", which is padded to "0a". 32
            // bytes give 64 characters.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * XOR the two byte[] bitwise and return the corresponding byte[]
     */
    static byte[] xorBytes(byte[] a, byte[] b) {
        // Null or unequal-length input gives null, never a partial result.
        if (a == null || b == null || a.length != b.length) {
            return null;
        }
        byte[] result = new byte[a.length];

        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }

        return result;
    }

    /**
     * Get the SHA-256 bytes of the user id key.
     */
    static byte[] getKeyBytes(Context context){
        return sha256(getUserIdKey(context));
    }

    /**
     * Returns the user id key to be used to get the hashed bytes: the stored user id with
     * the bytes of every second char swapped.
     */
    static String getUserIdKey(Context context){
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        // Without a stored "userId", the fixed default is used, so every such install of the same
        // app gets the same identifier.
        String userId = sp.getString("userId", "<default-user-id>");

        char[] chars = userId.toCharArray();

        for (int i = 0; i < chars.length; i++){
            // Only odd indexes change. reverseBytes swaps a char's two bytes, so 'A' (0x0041)
            // becomes 0x4100.
            if((i&1) != 0){
                chars[i] = Character.reverseBytes(chars[i]);
            }
        }

        return new String(chars);
    }

    /**
     * Get the sha-256 bytes of the {@code String} str.
     *
     * @return sha-256 byte[] of string str.
     */
    static byte[] sha256(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();

            // getBytes() uses the platform default charset, which is UTF-8 on Android. A null str
            // throws here and yields null.
            return digest.digest(str.getBytes());
        } catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    static void ensureFileExists(File file) throws IOException{
        File parent = file.getParentFile();

        if(parent != null && !parent.exists()){
            parent.mkdirs();
        }

        // An existing file is left as it is, because createNewFile creates only when the file is
        // absent.
        file.createNewFile();
    }

    /**
     * A key line adds a KEY entry, and any other non-comment, non-blank line adds a SEGMENT under
     * the media path. If the manifest is missing, nothing is added. On an error, parsing stops and
     * the entries added so far are kept.
     */
    public static void parseSegments(final Context context, AnaFeedItem item, List<FileAttributes> fileAttributesList){
        //#EXT-X-KEY:METHOD=AES-128,URI="key_path",IV=80ad21fdeb0e48c4
        String manifestPath = VocUtils.getMediaPath(context, item);
        File manifest = new File(manifestPath + item.getVideoFileName());
        if (fileAttributesList == null) {
            fileAttributesList = new ArrayList<FileAttributes>();
        }

        String tagName = "#EXT-X-KEY";

        Map<String, String> attrs = new HashMap<>();

        BufferedReader manifestReader = null;

        try {
            if (manifest.exists()) {
                manifestReader = new BufferedReader(new InputStreamReader(new FileInputStream(manifest)));

                String line;

                while ((line = manifestReader.readLine()) != null) {

                    //If the line is a key info line
                    if (line.startsWith(tagName)) {
                        // This fails only when the line has no ':'.
                        boolean parseSuccess = parseTagAttributes(line, attrs, true);
                        if (parseSuccess) {
                            String keyUri = attrs.get("uri");
                            String keyIv = attrs.get("iv");
                            JSONObject keyInfo = new JSONObject();
                            keyInfo.put("IV", keyIv);

                            //We got the key info, prepare the key folder path

                            if (keyUri != null && !keyUri.contains("://")) {
                                FileAttributes keyFileAttr = new FileAttributes(keyUri, FileAttributes.Type.KEY, AnaUtils.getAppDownloadPath(context) + keyUri, keyInfo);

                                fileAttributesList.add(keyFileAttr);
                            }
                        } else {
                            Logger.e("P2PManager: Error in parsing key line");
                        }
                    } else if (!line.startsWith("#") && !line.trim().isEmpty()) {
                        FileAttributes segmentFileAttr = new FileAttributes(line, FileAttributes.Type.SEGMENT, manifestPath + line, null);

                        fileAttributesList.add(segmentFileAttr);
                    }

                }
            }
        } catch (Exception e){
            Logger.e("P2PManager: Exception while reading manifest, error message = "+e.getMessage());
            return;
        } finally {
            if(manifestReader != null) {
                try {
                    manifestReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Splits the text after the first ':' on commas, keeping quoted commas. Names are lower-cased
     * and values trimmed. For example, METHOD=AES-128,URI="k",IV=0x1 gives method=AES-128, uri=k
     * and iv=0x1, with quotes removed when unquote is set.
     */
    private static boolean parseTagAttributes(String tagAttributes, Map<String, String> attrs, boolean unquote){
        boolean success = false;
        int start = tagAttributes.indexOf(':');

        if (start >= 0) {
            success = true;

            start++;

            while (start < tagAttributes.length()) {
                //Checks if there are any quotes starting from start pos.
                int end = tagAttributes.indexOf(",", start);
                if (end < 0) {
                    end = tagAttributes.length();
                }
                int quoteStart = tagAttributes.indexOf("\"", start);
                // A quote before the next comma means the value may contain commas, so the end
                // moves to the first comma after the closing quote.
                if (quoteStart != -1 && quoteStart < end) {
                    int quoteEnd = tagAttributes.indexOf("\"", quoteStart + 1);
                    // Outside the quote.
                    int nextComma = tagAttributes.indexOf(",", quoteEnd);
                    if (nextComma < 0) {
                        nextComma = tagAttributes.length();
                    }

                    end = nextComma;
                }

                String attribute = new String(tagAttributes.getBytes(), start, end - start);

                attribute.trim();
                start = end + 1;

                int equalIndex = attribute.indexOf("=");
                if (equalIndex >= 0) {
                    String keyname = new String(attribute.getBytes(), 0, equalIndex).trim();
                    String keyValue = new String(attribute.getBytes(), equalIndex + 1, attribute.length() - equalIndex - 1).trim();

                    String k = keyname.toLowerCase();

                    if (unquote) {
                        keyValue = keyValue.replace("\"", "");
                    }

                    attrs.put(k, keyValue);
                }
            }
        }

        return success;
    }

    public static ManifestUtils.ManifestSignature readManifestSignature(Context context, AnaFeedItem item) {
        //#EXT-X-KEY:METHOD=AES-128,URI="key_path",IV=80ad21fdeb0e48c4
        String manifestPath = VocUtils.getMediaPath(context, item);
        File manifest = new File(manifestPath + item.getVideoFileName());

        ManifestUtils.ManifestSignature manifestSignature = new ManifestUtils.ManifestSignature();

        BufferedReader manifestReader = null;

        try {
            if (manifest.exists()) {
                manifestReader = new BufferedReader(new InputStreamReader(new FileInputStream(manifest)));

                String line;
                int segmentCount = 0;
                boolean encrypted = false;

                while ((line = manifestReader.readLine()) != null) {
                    // Segments are counted by #EXTINF tags, and any #EXT-X-KEY line marks the
                    // manifest as encrypted. If the manifest is missing or reading fails, the
                    // fields keep their defaults.
                    if (line.startsWith("#EXTINF")) {
                        segmentCount++;
                    } else if (line.startsWith("#EXT-X-KEY")) {
                        encrypted = true;
                    }
                }

                manifestSignature.encrypted = encrypted;
                manifestSignature.segmentCount = segmentCount;
                manifestSignature.bitrate = item.getPreferredBitrate();
            }
        } catch (Exception e){
            Logger.e("P2PManager: Exception while reading manifest signature, error message = "+e.getMessage());
            return manifestSignature;
        } finally {
            if(manifestReader != null) {
                try {
                    manifestReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return manifestSignature;
    }
}
