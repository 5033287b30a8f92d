/*
 * Covers items added through VocService.addDownloadedItem instead of downloaded, plus
 * getInputStreamforUrl, syncContentIds and VocUtils.getResourcePath. A local NanoHTTPD server acts
 * as the app's server: it serves a small MP4 body and records the raw body of each POST.
 * SdkTestSupport.start gives the service used by each test. Answer turns the async handler's
 * callbacks into a blocking result.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Items downloaded outside the SDK, streams for URLs, content id sync and resource paths. */
@RunWith(RobolectricTestRunner.class)
public class ImportsAndStreamsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VocService service;
    /**
     * Written on the server thread and read by the test after the handler's latch has been
     * released.
     */
    private String lastBody;
    /** The app's server: GET /v.mp4, POST /tokens (403 for /refused). */
    private final NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
        @Override
        public Response serve(IHTTPSession session) {
            if (session.getUri().equals("/v.mp4")) {
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", "MP4DATA");
            }
            Map<String, String> body = new HashMap<>();
            try {
                // For a POST that is not a form, NanoHTTPD puts the raw body under the postData
                // key.
                session.parseBody(body);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            lastBody = body.get("postData");
            // Any POST path other than /tokens gets a 403.
            return newFixedLengthResponse(session.getUri().equals("/tokens") ? Response.Status.OK
                    : Response.Status.FORBIDDEN, "application/json", "{}");
        }
    };

    @Before
    public void setUp() throws Exception {
        service = SdkTestSupport.start();
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getListeningPort() + path;
    }

    @Test
    public void anImportedMp4IsPlayedFromItsFileAndADuplicateIsRefused() throws Exception {
        AnaFeedItem item = SdkTestSupport.addDownloaded(service, "c1", "");
        // An imported item's resource path is its source folder plus video.mp4.
        assertEquals(item.getSourcePath() + "video.mp4", VocUtils.getResourcePath(item.getId(), app));
        // Adding the same item again is refused with the message checked below.
        VocServiceResult duplicate = service.addDownloadedItem(item);
        assertFalse(duplicate.isSuccess());
        assertEquals("Unable to add the migrated content to the db", duplicate.getErrorMessage());

        SdkTestSupport.loadManifest(SdkTestSupport.feed("f1", "c2", ""));
        // A feed that was never downloaded resolves to its remote URL.
        assertEquals("http://127.0.0.1:9/f1.mp4", VocUtils.getResourcePath("f1", app));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void anImportedHlsItemsPlaylistsAreRewrittenToItsLocalFiles() throws Exception {
        SdkTestSupport.addDownloaded(service, "c0", ""); // sets the content path
        File dir = new File(app.getFilesDir(), "content/show1");
        // The master has no extension and names its variant by an absolute URL with a query
        // string.
        write(new File(dir, "master"), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n"
                + "http://cdn.example/show1/hi/index.m3u8?t=1\n");
        // The media playlist mixes absolute key and segment URLs with a relative segment name.
        write(new File(dir, "hi/index.m3u8"), "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"https://keys.example/hi/key.bin\"\n"
                + "#EXTINF:4.0,\nhttp://cdn.example/show1/hi/seg0.ts\n#EXTINF:4.0,\nseg1.ts\n");
        write(new File(dir, "hi/key.bin"), "K");
        write(new File(dir, "hi/seg0.ts"), "S0");
        write(new File(dir, "hi/seg1.ts"), "S1");
        AnaFeedItem item = new AnaFeedItem();
        item.setProvider("p2");
        item.setContentId("show1");
        item.setType("m3u8");
        item.setSize(4);
        item.setDuration(8);
        item.setDownloadState(3);
        item.setSourcePath(dir.getPath() + "/");
        item.setVideoFileName("master");

        assertTrue(service.addDownloadedItem(item).isSuccess());
        // The import writes master.m3u8 and shortens the variant URL to a path relative to the
        // content folder, dropping the query.
        assertEquals("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhi/index.m3u8\n",
                new String(Files.readAllBytes(new File(dir, "master.m3u8").toPath())));
        // Key and segment URLs are reduced to file names beside the playlist.
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n",
                new String(Files.readAllBytes(new File(dir, "hi/index.m3u8").toPath())));

        // The row is stored, but a playlist naming a file that is not there fails the import.
        new File(dir, "hi/seg1.ts").delete();
        // A new content id avoids the duplicate check; the stored id is provider and content id
        // joined by an underscore, as in p2_show1b.
        item.setContentId("show1b");
        assertFalse(service.addDownloadedItem(item).isSuccess());
        assertEquals("master.m3u8", VocUtils.getFeedItemById(app, "p2_show1b").getVideoFileName());
    }

    @Test
    public void aUrlsStreamIsItsContent() throws Exception {
        try (InputStream in = service.getInputStreamforUrl(url("/v.mp4"))) {
            assertEquals("MP4DATA", new String(in.readAllBytes()));
        }
    }

    @Test
    public void contentIdsArePostedToTheAppsUrlAndTheAnswerComesThroughTheHandler() throws Exception {
        Answer ok = new Answer();
        // The ids are posted as JSON under contentIds, as asserted on lastBody.
        service.syncContentIds(new ArrayList<>(Arrays.asList("c1", "c2")), url("/tokens"), ok);
        assertEquals("", ok.await());
        assertEquals("{\"contentIds\":[\"c1\",\"c2\"]}", lastBody);

        Answer refused = new Answer();
        service.syncContentIds(new ArrayList<>(Arrays.asList("c1")), url("/refused"), refused);
        // A 403 answer reaches onFailure with a message that includes the status code.
        assertTrue(refused.await().contains("403"));
    }

    /** The handler's answer: "" for success, else the error. */
    private static class Answer extends VocService.VocAysncResponseHandler {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Set by either callback before the latch is released, so await returns a value that is
         * never null.
         */
        private volatile String error;

        Answer() {
            super(null);
        }

        @Override
        public void onSuccess() {
            error = "";
            done.countDown();
        }

        @Override
        public void onFailure(String errorMessage) {
            error = errorMessage;
            done.countDown();
        }

        String await() throws InterruptedException {
            // Fails the test if neither callback runs within 30 s.
            assertTrue(done.await(30, TimeUnit.SECONDS));
            return error;
        }
    }
}
