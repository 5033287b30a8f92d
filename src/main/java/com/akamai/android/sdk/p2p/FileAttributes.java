/*
 * Holds one file's name, its role (main, segment, thumbnail or key), its absolute path and
 * free-form extra JSON. A null extraInfo is replaced by an empty object, so readers need no null
 * check.
 */
package com.akamai.android.sdk.p2p;

import org.json.JSONObject;

class FileAttributes {

    String name;
    Type type;
    String absolutePath;
    JSONObject extraInfo;

    public FileAttributes(String name, Type type, String absolutePath, JSONObject extraInfo) {
        super();
        this.name = name;
        this.type = type;
        this.absolutePath = absolutePath;
        this.extraInfo = extraInfo != null ? extraInfo : new JSONObject();
    }

    @Override
    public String toString() {
        return "name: " + name + ", type: " + type.name() + ", absolutePath: " + absolutePath + ", extra_info: "
                + extraInfo;
    }

    public static enum Type { MAIN, SEGMENT, THUMB, KEY }
}
