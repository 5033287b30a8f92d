/*
 * Keeps one shared local web server for the process and starts or stops it on request. start
 * gathers the app's media, internal, download, removable and content directories as the server's
 * roots, binds it to the loopback address on a random high port and records that port under
 * "server_port" in the SDK preferences; stop shuts it down and writes -1 there. Every public
 * method is synchronized on the single instance, so start, stop and isRunning never interleave. A
 * call that finds the server already in the wanted state returns a fresh result without touching
 * the server or the preferences.
 */
package com.akamai.android.sdk.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Used for running the VOC Web Server on the Android Device
 */
public class ServerRunner {

    private final String tag = "ServerRunner";
    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final ServerRunner instance = new ServerRunner();

    /**
     * Null whenever no server is up: cleared after a failed start and after every stop attempt, so
     * isRunning can rely on it.
     */
    private LocalWebServer server;

    private ServerRunner() {
    }

    public static ServerRunner getInstance() {
        return instance;
    }

    /**
     * Used for Starting Local Web Server (LWS) on this android device
     * @return VocServiceResult
     */
    public synchronized VocServiceResult start(Context context) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        VocServiceResult result = new VocServiceResult();
        if(!isRunning()) {
            int port = randomPort();
            // A set, so a directory reported by more than one source is passed to the server only
            // once.
            Set<File> parents = new HashSet<>();
            parents.add(new File(VocUtils.getMediaPath(context, null)));
            parents.add(new File(AnaDiskUtils.getInternalStoragePath(context)));
            parents.add(new File(AnaUtils.getAppDownloadPath(context)));
            // The removable path may be empty or missing, so it is added only when TextUtils
            // reports it non-empty.
            String removableStoragePath = AnaDiskUtils.getRemovableStoragePath(context, true);
            if (!TextUtils.isEmpty(removableStoragePath)) {
                parents.add(new File(removableStoragePath));
            }
            List<String> contentPaths = AnaUtils.getAllContentPaths(context);
            for (String cp : contentPaths) {
                parents.add(new File(cp));
            }
            // The last argument is true only when the current log level is exactly INFO.
            server = new LocalWebServer("127.0.0.1", port, new ArrayList<>(parents),
                    Logger.getCurrentLogLevel() == Logger.LEVEL.INFO);

            Logger.d("ServerRunner: Starting server");
            try {
                server.startServer();
                Logger.d("ServerRunner: Server started successfully");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Stores the port the server reports rather than the local variable.
                editor.putInt("server_port", server.getPort());
                editor.apply();
            } catch (Exception e) {
                Logger.e( "ServerRunner: Failed to start server, exception = " + e);
                result.setSuccess(false);
                result.setErrorMessage(e.toString());
                // Dropping the half-started server makes isRunning false, so a later start builds
                // a new one.
                server = null;
            }
        }
        return result;
    }

    /**
     * Used for Stopping Local Web Server (LWS) on this android device
     * @return VocServiceResult
     */
    public synchronized VocServiceResult stop(Context context) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        VocServiceResult result = new VocServiceResult();
        if(isRunning()) {
            Logger.d("ServerRunner: Stopping server");

            try {
                server.stopServer();
                Logger.d("ServerRunner: Server stopped successfully");
            } catch (Exception e) {
                Logger.e("ServerRunner: Failed to stop server, exception = " + e);
                result.setSuccess(false);
                result.setErrorMessage(e.toString());
            } finally {
                // Runs even if stopServer throws, so the runner always forgets the server and the
                // saved port becomes -1.
                server = null;

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("server_port", -1);
                editor.apply();
            }
        }
        return result;
    }

    /**
     * Used for checking if Local Web Server (LWS) is running on this android device
     * @return boolean
     */
    public synchronized boolean isRunning() {
        return (server != null && server.isServerRunning());
    }

    private int randomPort() {
        // nextInt(16384) yields 0 to 16383; adding 49152 gives 49152 to 65535, the dynamic and
        // private port range.
        return new Random().nextInt(16384) + 49152;
    }

}
