package com.akamai.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.util.AnaUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * SDK configuration. Each setter is written to the SDK preferences at once; there is no build
 * step.
 */
public class VocConfigBuilder {

    private final Context context;

    public VocConfigBuilder(Context context) {
        this.context = context;
    }

    /**
     * Sets the folder media files are stored in. Null or empty removes the setting, so the SDK
     * falls back to its default folder. A trailing slash is added, since file names are appended
     * to this path directly.
     */
    public VocConfigBuilder mediaPath(String path) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        if (TextUtils.isEmpty(path)) {
            editor.remove("media_path");
        } else {
            // For example, "/sdcard/media" is stored as "/sdcard/media/", and a path already
            // ending in "/" is kept as is.
            editor.putString("media_path", path.endsWith("/") ? path : path + "/");
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
        return this;
    }

    /**
     * Adds folders that hold content downloaded outside the SDK. They are kept with the paths
     * already configured, as the comma-separated "contentPaths" preference.
     */
    public VocConfigBuilder addContentPaths(Set<String> paths) {
        // The LinkedHashSet drops duplicates and keeps order, with the paths already configured
        // first and then the new ones.
        Set<String> all = new LinkedHashSet<>(AnaUtils.getAllContentPaths(context));
        all.addAll(paths);
        AnaUtils.getSDKSharedPreferences(context).edit()
                .putString("contentPaths", TextUtils.join(",", all)).apply();
        return this;
    }
}
