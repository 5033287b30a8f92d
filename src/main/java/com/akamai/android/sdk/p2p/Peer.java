/*
 * Identifies a device by port, IP address and display name, which together define equality and
 * hashing, so a Peer can serve inside map keys. fromJSON and toJSON convert to and from an object
 * with name, ip and port fields.
 */
package com.akamai.android.sdk.p2p;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the Peer device and Sender device
 *
 */
public class Peer {

    private int port;
    private InetAddress ip;
    private String displayName;

    public Peer(int port, InetAddress ip, String deviceName) {
        this.port = port;
        this.ip = ip;
        // A null name becomes empty so equals and hashCode can call methods on it.
        this.displayName = deviceName == null ? "" : deviceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public InetAddress getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Peer)) return false;
        else {
            Peer other = (Peer)o;
            return port == other.port && ip.equals(other.ip) && displayName.equals(other.displayName);
        }
    }

    @Override
    public int hashCode() {
        // XOR mixes the same three fields that equals compares, so equal peers always hash alike.
        return ip.hashCode() ^ port ^ displayName.hashCode();
    }

    @Override
    public String toString() {
        return "name=" + displayName + ", ip=" + ip + ", port=" + port;
    }

    public static Peer fromJSON(JSONObject object) {
        if (object == null) return null;

        // optString and optInt give an empty string and 0 for missing fields instead of throwing.
        String deviceName = object.optString("name");
        String ip = object.optString("ip");
        int port = object.optInt("port");

        try {
            // Resolves the ip text to an address; a value that cannot be resolved gives null.
            return new Peer(port, InetAddress.getByName(ip), deviceName);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject toJSON(Peer peer) {
        if (peer == null) return null;

        // Sends the numeric address text rather than a host name.
        String ipAddr = peer.getIp().getHostAddress();
        JSONObject obj = null;

        try {
            obj = new JSONObject();
            obj.put("name", peer.getDisplayName());
            obj.put("ip", ipAddr);
            obj.put("port", peer.getPort());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
