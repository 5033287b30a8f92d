/*
 * Tests the SDK's local media HTTP server through VocService: starting it, serving a cached HLS
 * item, answering byte ranges and stopping it. Each test starts a fresh SDK through
 * SdkTestSupport, and tearDown stops the server afterwards. The port is read from the SDK shared
 * preferences and not from the service. cacheHlsItem sets up the files and the feed row that the
 * SDK needs before it gives a resource path.
 */
package com.akamai.android.sdk.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    /**
     * The Robolectric application context, used for the SDK preferences, the paths and the content
     * resolver.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private VocService service;

    @Before
    public void setUp() throws Exception {
        service = SdkTestSupport.start();
    }

    @After
    public void tearDown() {
        service.stopMediaServer();
    }

    private int storedPort() {
        // Returns -1 when "server_port" is absent, which is also what the stop test expects once
        // the server has been stopped.
        return AnaUtils.getSDKSharedPreferences(ctx).getInt("server_port", -1);
    }

    private static void write(String path, String text) throws IOException {
        // Creates any missing parent directories, so the helper can write into media or download
        // folders that don't exist yet.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Only builds the connection; no request is sent until a response code, header or body is
     * read.
     */
    private static HttpURLConnection get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** An HLS item as the downloader leaves it: playlist and segment in the media path, key in app_downloads. */
    private String cacheHlsItem() throws Exception {
        // Registers feed h1 in the SDK's database from a manifest, so the feed row that is updated
        // below exists.
        SdkTestSupport.loadManifest("{'uniqueId':'h1','provider':'p1','contentUniqueId':'c1',"
                + "'url':'http://127.0.0.1:9/h1.m3u8','objectType':'video/m3u8','objectSize':100}");
        String media = VocUtils.getMediaPath(ctx, null);
        // The playlist names its key by a relative URI, so the player fetches the key from the
        // same base URL as the playlist.
        write(media + "file_h1.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"file_h1.m3u8_key_0\"\n"
                + "#EXTINF:4,\nfile_h1_0.ts\n#EXT-X-ENDLIST\n");
        write(media + "file_h1_0.ts", "0123456789");
        // The key goes into the app download folder and not into the media path, yet the test
        // below fetches it from the playlist's base URL.
        write(AnaUtils.getAppDownloadPath(ctx) + "file_h1.m3u8_key_0", "KEY");
        ContentValues values = new ContentValues();
        values.put("resourceready", true);
        // Marks feed h1 as ready; the test then expects getResourcePath to give an empty string
        // for it until the server is running.
        ctx.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS + "/h1"), values, null, null);
        return "h1";
    }

    @Test
    public void startServesOnLoopbackStoresPortAndSecondStartKeepsServer() throws Exception {
        assertFalse(service.isMediaServerRunning());
        assertTrue(service.startMediaServer().isSuccess());
        assertTrue(service.isMediaServerRunning());
        int port = storedPort();
        // The stored port must fall in the dynamic range 49152–65535; the port value is the
        // assertion message.
        assertTrue(String.valueOf(port), port >= 49152 && port <= 65535);
        // Opening a raw socket proves that something is listening on loopback at the stored port.
        new Socket("127.0.0.1", port).close();

        // A second start still succeeds, and the stored port is the same afterwards.
        assertTrue(service.startMediaServer().isSuccess());
        assertEquals(port, storedPort());
        assertTrue(service.isMediaServerRunning());
    }

    @Test
    public void cachedHlsItemPlaylistSegmentAndKeyAreServed() throws Exception {
        String feedId = cacheHlsItem();
        // The resource path is empty while the server is stopped, even though the item is cached
        // and ready.
        assertEquals("", VocUtils.getResourcePath(feedId, ctx));

        service.startMediaServer();
        String url = VocUtils.getResourcePath(feedId, ctx);
        // Once the server runs, the path becomes a localhost URL with the stored port and the
        // playlist file name.
        assertEquals("http://localhost:" + storedPort() + "/file_h1.m3u8", url);
        HttpURLConnection playlist = get(url, null);
        assertEquals(200, playlist.getResponseCode());
        assertEquals("application/vnd.apple.mpegurl", playlist.getContentType());
        assertTrue(body(playlist).contains("URI=\"file_h1.m3u8_key_0\""));
        String base = url.substring(0, url.lastIndexOf('/') + 1);
        assertEquals("0123456789", body(get(base + "file_h1_0.ts", null)));
        assertEquals("KEY", body(get(base + "file_h1.m3u8_key_0", null)));
    }

    @Test
    public void rangesGetPartialContentAndMissingOrOutsideFilesGet404() throws Exception {
        cacheHlsItem();
        String media = VocUtils.getMediaPath(ctx, null);
        // Puts a real file one level above the media directory, so the 404 for "../secret.txt"
        // can't come from the file being absent.
        write(new File(media).getParent() + "/secret.txt", "secret");
        service.startMediaServer();
        String base = "http://127.0.0.1:" + storedPort() + "/";

        // The segment holds 10 bytes "0123456789", so range 2-5 is inclusive and gives "2345" with
        // Content-Range "bytes 2-5/10".
        HttpURLConnection part = get(base + "file_h1_0.ts", "bytes=2-5");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
        assertEquals("2345", body(part));
        // An open range from 7 runs to the end: bytes 7–9 give "789"; the suffix range "-2" gives
        // the last two bytes, "89".
        assertEquals("789", body(get(base + "file_h1_0.ts", "bytes=7-")));
        assertEquals("89", body(get(base + "file_h1_0.ts", "bytes=-2")));
        // The range starts at offset 10, past the last index 9 of a 10-byte file, so the server
        // answers 416.
        assertEquals(416, get(base + "file_h1_0.ts", "bytes=10-").getResponseCode());

        assertEquals(404, get(base + "file_h1_1.ts", null).getResponseCode());
        assertEquals(404, get(base + "../secret.txt", null).getResponseCode());
    }

    @Test
    public void stopClosesServerAndResetsPort() throws Exception {
        service.startMediaServer();
        int port = storedPort();
        assertTrue(service.stopMediaServer().isSuccess());
        assertFalse(service.isMediaServerRunning());
        // Stopping resets the stored port to its default of -1.
        assertEquals(-1, storedPort());
        try {
            // A ConnectException shows the old port no longer accepts connections; if the
            // connection succeeds, the test fails.
            new Socket("127.0.0.1", port).close();
            fail("still listening on " + port);
        } catch (ConnectException expected) {
        }
    }
}
