/*
 * Runs offline DASH copies end to end: each test serves an MPD and its media from an in-process
 * NanoHTTPD origin, stores feed f2 pointing at that MPD, runs AnaDownloadManager.downloadFeeds and
 * waits for its executor to drain, then checks the files under the internal storage path and the
 * rewritten local MPD. Local names start with file_f2.mpd, then add representation id, bandwidth
 * and, for media segments, a number. The files map and pauseOn are read by the origin's request
 * threads. start must run first because it fixes the port in base and the folder in media.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import fi.iki.elonen.NanoHTTPD;
import standin.LicenceServer;

/**
 * Offline DASH copies through the SDK's download manager, from a local origin on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DashDownloadTest {
    /**
     * HEAD and TAIL wrap each test's fragment into a static 8 s MPD with one Period and one video
     * AdaptationSet. A fragment may close these and open a second Period, as the two-period test
     * does. The 8 s total sets how many segments a template with no explicit count expands to.
     */
    private static final String HEAD = "<MPD xmlns='urn:mpeg:dash:schema:mpd:2011' type='static'"
            + " mediaPresentationDuration='PT8S'><Period start='PT0S'><AdaptationSet mimeType='video/mp4'>";
    private static final String TAIL = "</AdaptationSet></Period></MPD>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Bodies keyed by request path, each beginning with /dash/; the origin answers 404 for any
     * other path.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private NanoHTTPD origin;
    /** A request for this path pauses the download, as the app's pause call does. */
    private String pauseOn;
    private String base;
    private String media;

    @Before
    public void start() throws Exception {
        SdkTestSupport.start();
        // Port 0 lets the system pick a free port; it is read back after start to build base.
        origin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // The pause is requested on the origin's own thread while it serves the matching
                // request, and that request's body is still returned afterwards, so the copy is
                // paused part way through.
                if (session.getUri().equals(pauseOn)) {
                    AnaDownloadManager.getInstance(context).pauseDownload(VocUtils.getFeedItemById(context, "f2"));
                }
                byte[] body = files.get(session.getUri());
                return body == null
                        ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "missing")
                        : newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                                new ByteArrayInputStream(body), body.length);
            }
        };
        origin.start();
        base = "http://127.0.0.1:" + origin.getListeningPort() + "/dash/";
        // The asserts concatenate media directly with file names, so they rely on this path ending
        // with a separator.
        media = AnaDiskUtils.getInternalStoragePath(context);
        new File(media).mkdirs();
        // Gives the shadowed StatFs for this folder 1<<20 blocks, with 1<<19 free and available,
        // so any free-space check on it sees room.
        ShadowStatFs.registerStats(media, 1 << 20, 1 << 19, 1 << 19);
        AnaUtils.getSDKSharedPreferences(context).edit().putBoolean("skip_policy", true).commit();
    }

    @After
    public void stop() {
        origin.stop();
    }

    private void serve(String name, String body) {
        files.put("/dash/" + name, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Stores the feed as the SDK's manifest does and downloads it as the download manager does. */
    private AnaFeedItem download(String mpd) throws Exception {
        serve("manifest.mpd", HEAD + mpd + TAIL);
        // objectSize 1000 is the total that progress is measured against, and duration=8 matches
        // the MPD's PT8S.
        SdkTestSupport.loadManifest("{'uniqueId':'f2','provider':'p1','url':'" + base + "manifest.mpd',"
                + "'objectType':'mpd','objectSize':1000,'objectAttrs':'duration=8'}");
        ExecutorService executor = AnaDownloadManager.getInstance(context)
                .downloadFeeds(Collections.singletonList(VocUtils.getFeedItemById(context, "f2")), false);
        // shutdown followed by awaitTermination waits for all submitted download work. The assert
        // fails the test if it has not finished within 20 s, so results are never checked
        // mid-copy.
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        // Read again from the store so the caller sees the state left after the download, not the
        // object passed in.
        return VocUtils.getFeedItemById(context, "f2");
    }

    private String local(String name) throws Exception {
        return new String(Files.readAllBytes(new File(media, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * An ISO BMFF box: a 4-byte big-endian size that counts the 8-byte header, the 4-byte ASCII
     * type, then the payload. For example, box("ftyp", "isom") is 12 bytes with size field 12.
     */
    private static byte[] box(String type, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length)
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(payload).array();
    }

    @Test
    public void templateWithNumberIsCopiedAndPointedAtLocalFiles() throws Exception {
        serve("init-v1.mp4", "init");
        serve("seg-v1-001.m4s", "one");
        serve("seg-v1-002.m4s", "two");
        // duration 4000 at timescale 1000 is 4 s, so the 8 s presentation gives two segments;
        // startNumber 1 and %03d make the requested names seg-v1-001.m4s and seg-v1-002.m4s.
        AnaFeedItem item = download("<SegmentTemplate timescale='1000' duration='4000' startNumber='1'"
                + " initialization='init-$RepresentationID$.mp4' media='seg-$RepresentationID$-$Number%03d$.m4s'/>"
                + "<Representation id='v1' bandwidth='500000'/>");
        assertTrue(item.isResourceReady());
        // The init segment is stored with no number; the media segments add their number, here 1
        // and 2.
        assertEquals("init", local("file_f2.mpd_v1_500000"));
        assertEquals("one", local("file_f2.mpd_v1_500000_1"));
        assertEquals("two", local("file_f2.mpd_v1_500000_2"));
        String mpd = local("file_f2.mpd");
        // The rewritten MPD moves the template inside its Representation, with attributes in
        // sorted order. Its media template names the local files through $RepresentationID$,
        // $Bandwidth$ and $Number$, so v1, 500000 and 2 resolve to file_f2.mpd_v1_500000_2.
        assertTrue(mpd, mpd.contains("<Representation bandwidth=\"500000\" id=\"v1\"><SegmentTemplate"));
        assertTrue(mpd, mpd.contains("initialization=\"file://" + media + "file_f2.mpd_v1_500000\""));
        assertTrue(mpd, mpd.contains("media=\"file://" + media + "file_f2.mpd_$RepresentationID$_$Bandwidth$_$Number$\""));
    }

    @Test
    public void templatesOfTwoPeriodsFetchEachPeriodsOwnSegments() throws Exception {
        // Period one runs from 0 to 6 s at 2 s per segment, giving a-1 to a-3; period two runs
        // from 6 to 8 s, giving only b-1. That is 4 segments in all.
        for (String name : new String[] {"a-1.m4s", "a-2.m4s", "a-3.m4s", "b-1.m4s"}) {
            serve(name, name);
        }
        // the progress counts each of the 4 segments as a quarter of the item's 1000 bytes
        Field last = DownloadStatusUpdater.class.getDeclaredField("lastBroadcastTime");
        last.setAccessible(true);
        last.set(null, 0L);
        AnaFeedItem item = download("<SegmentTemplate timescale='1000' duration='2000' media='a-$Number$.m4s'/>"
                + "<Representation id='v1' bandwidth='500000'/></AdaptationSet></Period><Period start='PT6S'>"
                + "<AdaptationSet mimeType='video/mp4'><SegmentTemplate timescale='1000' duration='2000'"
                + " media='b-$Number$.m4s'/><Representation id='v2' bandwidth='500000'/>");
        assertTrue(item.isResourceReady());
        assertEquals("a-3.m4s", local("file_f2.mpd_v1_500000_3"));
        assertEquals("b-1.m4s", local("file_f2.mpd_v2_500000_1"));
        // Idles the main looper so anything queued there runs before the recorded broadcasts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            Bundle status = intent.getBundleExtra("downloadStatus");
            // Only the first status of type 0 is checked. After one of the 4 segments, the count
            // is 1000 / 4 = 250.
            if (status != null && status.getInt("downloadStatusType", -1) == 0) {
                assertEquals(250, status.getLong("bytesDownloaded"));
                return;
            }
        }
        throw new AssertionError("no progress reported");
    }

    @Test
    public void timelineWithTimeFetchesEachEntry() throws Exception {
        serve("a-0.m4s", "one");
        serve("a-4000.m4s", "two");
        // r='1' repeats the entry once, giving entries at t=0 and t=4000. $Time$ puts those start
        // times in the request names, while the local copies are still numbered 1 and 2.
        download("<Representation id='v1' bandwidth='500000'><SegmentTemplate timescale='1000' media='a-$Time$.m4s'>"
                + "<SegmentTimeline><S t='0' d='4000' r='1'/></SegmentTimeline></SegmentTemplate></Representation>");
        assertEquals("one", local("file_f2.mpd_v1_500000_1"));
        assertEquals("two", local("file_f2.mpd_v1_500000_2"));
        assertTrue(local("file_f2.mpd").contains("file_f2.mpd_$RepresentationID$_$Bandwidth$_$Number$"));
    }

    @Test
    public void segmentListUnderRelativeBaseUrlsIsCopied() throws Exception {
        // BaseURL v/ is resolved against the MPD's folder, so the segments are fetched from
        // /dash/v/.
        files.put("/dash/v/init.mp4", "init".getBytes());
        files.put("/dash/v/s1.m4s", "one".getBytes());
        download("<BaseURL>v/</BaseURL><Representation id='v1' bandwidth='500000'><SegmentList duration='4'>"
                + "<Initialization sourceURL='init.mp4'/><SegmentURL media='s1.m4s'/></SegmentList></Representation>");
        assertEquals("init", local("file_f2.mpd_v1_500000"));
        // SegmentList entries are numbered from 0, unlike the template tests, which start at
        // startNumber 1.
        assertEquals("one", local("file_f2.mpd_v1_500000_0"));
        String mpd = local("file_f2.mpd");
        assertTrue(mpd, mpd.contains("<Initialization sourceURL=\"file://" + media + "file_f2.mpd_v1_500000\"/>"));
        assertTrue(mpd, mpd.contains("<SegmentURL media=\"file://" + media + "file_f2.mpd_v1_500000_0\"/>"));
    }

    @Test
    public void singleFileRepresentationIsCopied() throws Exception {
        serve("audio.mp4", "audio");
        // A Representation with only a BaseURL is one whole file. It is stored with no suffix and
        // its BaseURL is rewritten to that file.
        download("<Representation id='a1' bandwidth='64000'><BaseURL>audio.mp4</BaseURL></Representation>");
        assertEquals("audio", local("file_f2.mpd_a1_64000"));
        assertTrue(local("file_f2.mpd").contains("<BaseURL>file://" + media + "file_f2.mpd_a1_64000</BaseURL>"));
    }

    @Test
    public void psshInInitSegmentGivesDashMetaLine() throws Exception {
        // The pssh payload is 27 bytes: a 4-byte version-and-flags word of 0, the 16-byte system
        // ID from WIDEVINE_UUID, a 4-byte data size of 3, then the 3 data bytes.
        ByteBuffer pssh = ByteBuffer.allocate(27).putInt(0)
                .putLong(AnaFeedItem.WIDEVINE_UUID.getMostSignificantBits())
                .putLong(AnaFeedItem.WIDEVINE_UUID.getLeastSignificantBits()).putInt(3).put(new byte[] {1, 2, 3});
        ByteArrayOutputStream init = new ByteArrayOutputStream();
        // The init segment is ftyp, then moov holding the pssh box, then mdat, so the pssh must be
        // found nested inside moov.
        init.write(box("ftyp", "isom".getBytes()));
        init.write(box("moov", box("pssh", pssh.array())));
        init.write(box("mdat", new byte[16]));
        files.put("/dash/init.mp4", init.toByteArray());
        serve("s1.m4s", "one");
        download("<Representation id='v1' bandwidth='500000'><SegmentList><Initialization sourceURL='init.mp4'/>"
                + "<SegmentURL media='s1.m4s'/></SegmentList></Representation>");
        // The meta file is one line: PSSH: and the whole pssh box, header included, in unwrapped
        // Base64, ended by a newline.
        assertEquals("PSSH:" + Base64.encodeToString(box("pssh", pssh.array()), Base64.NO_WRAP) + "\n",
                local("file_f2.mpd_dash.meta"));
    }

    @Test
    public void maximumDurationStopsAfterTheSegmentsItAllows() throws Exception {
        // max_content_duration 4 against segments of 4 s (timescale 1, duration 4) allows the
        // first segment and stops before the second. The item still counts as ready and its MPD is
        // still written.
        AnaUtils.getSDKSharedPreferences(context).edit().putInt("max_content_duration", 4).commit();
        serve("s-1.m4s", "one");
        serve("s-2.m4s", "two");
        AnaFeedItem item = download("<Representation id='v1' bandwidth='500000'>"
                + "<SegmentTemplate timescale='1' duration='4' media='s-$Number$.m4s'/></Representation>");
        assertTrue(item.isResourceReady());
        assertEquals("one", local("file_f2.mpd_v1_500000_1"));
        assertFalse(new File(media, "file_f2.mpd_v1_500000_2").exists());
        assertTrue(new File(media, "file_f2.mpd").exists());
    }

    @Test
    public void pauseStopsTheCopy() throws Exception {
        serve("s-1.m4s", "one");
        serve("s-2.m4s", "two");
        pauseOn = "/dash/s-1.m4s";
        AnaFeedItem item = download("<Representation id='v1' bandwidth='500000'>"
                + "<SegmentTemplate duration='4' media='s-$Number$.m4s'/></Representation>");
        assertTrue(item.isDownloadPaused());
        // The paused item carries failure code 1, and neither the second segment nor the local MPD
        // is written.
        assertEquals(1, item.getDownloadFailureErrorCode());
        assertFalse(new File(media, "file_f2.mpd_v1_500000_2").exists());
        assertFalse(new File(media, "file_f2.mpd").exists());
    }

    @Test
    public void httpErrorFailsTheItemWithCode7() throws Exception {
        // missing.mp4 is not in files, so the init request gets a 404. The item ends in download
        // state 4 with failure code 7 and has no local MPD.
        AnaFeedItem item = download("<Representation id='v1' bandwidth='500000'><SegmentTemplate duration='4'"
                + " initialization='missing.mp4' media='s-$Number$.m4s'/></Representation>");
        assertFalse(item.isResourceReady());
        assertEquals(4, item.getDownloadState());
        assertEquals(7, item.getDownloadFailureErrorCode());
        assertFalse(new File(media, "file_f2.mpd").exists());
    }

    @Test
    public void widevineLicenceReportsTheRefusal() throws Exception {
        // The licence server also listens on a free port, and the finally block stops it even when
        // an assert fails.
        LicenceServer licenceServer = new LicenceServer(0);
        licenceServer.start();
        try {
            // This feed names the licence server as keyServerUrl and is never downloaded; the meta
            // file is written by hand in the same line format the download produces.
            SdkTestSupport.loadManifest("{'uniqueId':'f2','provider':'p1','url':'" + base + "manifest.mpd',"
                    + "'objectType':'mpd','keyServerUrl':'http://127.0.0.1:" + licenceServer.getListeningPort() + "/'}");
            AnaFeedItem item = VocUtils.getFeedItemById(context, "f2");
            try (FileWriter w = new FileWriter(VocUtils.getMediaPath(context, item) + "file_f2.mpd_dash.meta")) {
                w.write("PSSH:" + Base64.encodeToString(box("pssh", new byte[24]), Base64.NO_WRAP) + "\n");
            }
            // A one-element array lets the lambda store the result. Each poll idles the main
            // looper so posted work can run, and polling stops once the callback has stored a
            // result.
            VocServiceResult[] result = new VocServiceResult[1];
            VocUtils.getWidevineLicense(context, item, r -> result[0] = r);
            SdkTestSupport.await(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return result[0] != null;
            });
            assertFalse(result[0].isSuccess());
            assertEquals("Couldn't fetch persisting license!", result[0].getErrorMessage());
        } finally {
            licenceServer.stop();
        }
    }
}
