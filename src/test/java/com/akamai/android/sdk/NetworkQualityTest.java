/*
 * Checks how VocService.getNetworkQuality measures the network. setUp clears the detector and its
 * probe connection by reflection so nothing from an earlier test is reused, starts an SdkServer on
 * a temporary folder, starts the service, turns on congestion control and sets sdk_ctx. Each test
 * then picks a measurement method through the SDK preferences, tcp with a probe address and port
 * or http with a URI, before the first read of the quality.
 */
package com.akamai.android.sdk;

import static com.akamai.android.sdk.internal.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sdkserver.SdkServer;

/** Network quality measured by CongestionDetector against the SDK server stand-in's probe. */
@RunWith(RobolectricTestRunner.class)
public class NetworkQualityTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private SdkServer server;
    private VocService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Clears the static detector instance so no quality measured in an earlier test carries
        // over.
        Field detector = Class.forName("com.akamai.android.sdk.internal.CongestionDetector").getDeclaredField("instance");
        detector.setAccessible(true);
        detector.set(null, null);
        // nor the probe connection an earlier test left open
        Field connection = Class.forName("com.akamai.android.sdk.internal.CongestionDetector$ConnectionHandler")
                .getDeclaredField("instance");
        connection.setAccessible(true);
        connection.set(null, null);
        // Port 0 lets the server take a free port, read back later with getPort.
        server = new SdkServer(0, data.getRoot());
        server.start();
        service = SdkTestSupport.start();
        SdkTestSupport.drainAccelerator();
        VocAccelerator.getInstance().setSecurePreferenceString("congestion_control", "true");
        VocAccelerator.getInstance().clearCapabilities();
        prefs = AnaUtils.getSDKSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes the preference before the detector can read it.
        prefs.edit().putInt("sdk_ctx", 2).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void qualityIsTheCellLoadTheProbeReports() throws Exception {
        // Gives the probe a cell load of 90 to report from the server's folder; the test expects
        // it to come out as quality 2.
        try (FileWriter w = new FileWriter(data.newFile("cellload.properties"))) {
            w.write("default=90\n");
        }
        // startProbe(0) opens the probe on a free port and returns it.
        prefs.edit().putString("network_quality_method", "tcp").putString("server_ip_address", "127.0.0.1")
                .putString("congestion_server_port", Integer.toString(server.startProbe(0))).commit();
        // Nothing is measured yet: the first read is unknown and starts a measurement.
        assertEquals(-1, quality());
        // The measurement runs in the background, so the test polls until it is stored.
        await(() -> quality() == 2);
    }

    @Test
    public void aProbeConnectionTheServerEndsWithoutAnswerIsClosed() throws Exception {
        CountDownLatch closedByClient = new CountDownLatch(1);
        // A probe of the test's own on loopback, so the test controls exactly when the server side
        // ends.
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = probe.accept()) {
                    InputStream in = s.getInputStream();
                    // Reads up to the newline that ends the client's request.
                    while (in.read() != '\n') {
                    }
                    // ends its side without an answer, then waits for the client to close
                    s.shutdownOutput();
                    while (in.read() != -1) {
                    }
                    closedByClient.countDown();
                } catch (IOException ignored) {
                }
            });
            // Daemon, so a peer still blocked in accept or read does not keep the test JVM alive.
            peer.setDaemon(true);
            peer.start();
            prefs.edit().putString("network_quality_method", "tcp").putString("server_ip_address", "127.0.0.1")
                    .putString("congestion_server_port", Integer.toString(probe.getLocalPort())).commit();
            quality();
            // Passes only if the client closes its socket within 10 seconds of the server ending
            // its side.
            assertTrue(closedByClient.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void failedHttpProbeIsRecordedWithItsCode() throws Exception {
        // An http URI to a path the server answers with 404, as the next assertions expect.
        prefs.edit().putString("network_quality_method", "http")
                .putString("network_quality_uri", "127.0.0.1:" + server.getPort() + "/network-quality").commit();
        quality();
        // The failure is recorded in the background, so the test waits for its error code to
        // appear.
        await(() -> prefs.contains("last_ping_fail_ec"));
        assertEquals(404, prefs.getInt("last_ping_fail_ec", 0));
        // After the failed probe the quality is still unknown.
        assertEquals(-1, quality());
    }

    /**
     * Turns the checked exception into an assertion failure, so callers, the await lambdas
     * included, need no throws clause.
     */
    private int quality() {
        try {
            return service.getNetworkQuality();
        } catch (VocServiceException e) {
            throw new AssertionError(e);
        }
    }
}
