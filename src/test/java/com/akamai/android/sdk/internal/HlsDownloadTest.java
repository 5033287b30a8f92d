/*
 * Runs offline HLS copies end to end against a NanoHTTPD origin. That origin records each request
 * path and its headers, sets a cookie on every response, and can run a hook when seg1 is
 * requested. setUp serves a two-variant master, a two-segment media playlist and its segments for
 * the mid variant only. Each test loads feed f1 with a billing header, runs downloadFeeds and
 * waits, then checks the files named from VF, the rewritten playlists, which origin paths were
 * fetched and the last status broadcast. One test calls the ManifestUtils playlist helpers
 * directly, with no download.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.ManifestUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Offline HLS copies through the SDK's download manager, from an origin on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsDownloadTest {

    /**
     * Two variants, at 800000 and 1200000. Only mid is served, so fetching low would give a 404.
     */
    private static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1200000\nmid/index.m3u8\n";
    /**
     * Two 4.0 s segments with ENDLIST, 8 s in total, which matches the feed's duration=8.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n";
    /**
     * The local name of feed f1's playlist; every copied file name is built from it.
     */
    private static final String VF = "file_f1.m3u8";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Origin origin = new Origin();
    private String media;

    /** Serves the paths put in files; anything else is 404. */
    static class Origin extends NanoHTTPD {
        /**
         * Bodies keyed by request path; tests may change them before a download starts.
         */
        final Map<String, String> files = new HashMap<>();
        /**
         * Synchronized because requests arrive on the server's threads while tests read the list
         * afterwards.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Headers of the last request for each path; NanoHTTPD stores header names in lower case.
         */
        final Map<String, Map<String, String>> headers = new ConcurrentHashMap<>();
        /**
         * Runs on the server thread before seg1's body is returned; null means no hook.
         */
        Runnable onSeg1;

        Origin() {
            super("127.0.0.1", 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String path = session.getUri();
            requests.add(path);
            headers.put(path, session.getHeaders());
            if (path.endsWith("seg1.ts") && onSeg1 != null) {
                onSeg1.run();
            }
            String body = files.get(path);
            // Unknown paths get a 404 with an empty body instead of an exception.
            Response r = newFixedLengthResponse(body == null ? Response.Status.NOT_FOUND : Response.Status.OK,
                    "application/octet-stream", body == null ? "" : body);
            // Every response sets cookie c=1, which lets a test check that the cookie is sent back
            // on later segment requests.
            r.addHeader("Set-Cookie", "c=1; Path=/");
            return r;
        }

        String url(String path) {
            return "http://127.0.0.1:" + getListeningPort() + path;
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
        AnaUtils.getSDKSharedPreferences(app).edit().putBoolean("skip_policy", true).commit();
        media = AnaDiskUtils.getInternalStoragePath(app);
        new File(media).mkdirs();
        // 100000 blocks with 50000 free and available, so the shadowed StatFs reports room for the
        // 100000-byte objectSize of the feed.
        ShadowStatFs.registerStats(media, 100000, 50000, 50000);
        // The second argument makes the server threads daemons, so a server left running cannot
        // keep the JVM alive.
        origin.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        origin.files.put("/hls/master.m3u8", MASTER);
        origin.files.put("/hls/mid/index.m3u8", MEDIA);
        origin.files.put("/hls/mid/seg0.ts", "S0");
        origin.files.put("/hls/mid/seg1.ts", "S1");
    }

    @After
    public void tearDown() {
        origin.stop();
    }

    private AnaFeedItem insertFeed() throws Exception {
        return insertFeed("/hls/master.m3u8");
    }

    private AnaFeedItem insertFeed(String path) throws Exception {
        SdkTestSupport.loadManifest("{'uniqueId':'f1','provider':'p','url':'" + origin.url(path)
                + "','objectType':'m3u8','objectSize':100000,'objectAttrs':'duration=8','headers':{'X-Bill':'b1'}}");
        return AnaFeedController.getAnaFeedItem(app, "f1");
    }

    private void download(AnaFeedItem feed) throws Exception {
        ExecutorService executor = AnaDownloadManager.getInstance(app).downloadFeeds(Collections.singletonList(feed), false);
        executor.shutdown();
        assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));
        // Idles the main looper so status broadcasts posted to it are recorded before lastStatus
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last download status broadcast. */
    private Bundle lastStatus() {
        // Returns null if no broadcast had the download status action; otherwise a later one
        // replaces an earlier one.
        Bundle last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.akamai.android.sdk.ACTION_VOC_DOWNLOAD_STATUS".equals(i.getAction())) {
                last = i.getBundleExtra("downloadStatus");
            }
        }
        return last;
    }

    /** The media playlist as copied, with its second segment at seg1. */
    private static String local(String seg1) {
        // For example, local(VF + "_4_7") is MEDIA with seg0.ts replaced by file_f1.m3u8_0_3 and
        // seg1.ts by file_f1.m3u8_4_7; a partial copy passes the remote URL instead.
        return MEDIA.replace("seg0.ts", VF + "_0_3").replace("seg1.ts", seg1);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(media + name).toPath()));
    }

    @Test
    public void copiesTheVariantClosestToThePreferredStreamAndRewritesMasterAndVariant() throws Exception {
        download(insertFeed());

        // Segment files are named from start and start plus duration minus one: seg1 starts at 4
        // and lasts 4 s, so it becomes 4_7.
        assertEquals("S1", read(VF + "_4_7"));
        assertEquals(local(VF + "_4_7"), read(VF + "_variant_1200000.m3u8"));
        // The copied master keeps only the chosen 1200000 variant and points it at the local
        // variant playlist.
        assertEquals("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1200000\n" + VF + "_variant_1200000.m3u8\n", read(VF));
        // The _temp journal is deleted once the copy completes.
        assertFalse(new File(media + VF + "_temp").exists());
        assertFalse(origin.requests.contains("/hls/low/index.m3u8"));
        AnaFeedItem feed = AnaFeedController.getAnaFeedItem(app, "f1");
        assertTrue(feed.isResourceReady());
        assertEquals(1200000, feed.getPreferredBitrate());
        // A full copy ends with status type 3.
        assertEquals(3, lastStatus().getInt("downloadStatusType"));
        // Segments go out with the feed's billing header and the cookie the master set.
        Map<String, String> segHeaders = origin.headers.get("/hls/mid/seg1.ts");
        assertEquals("b1", segHeaders.get("x-bill"));
        assertEquals("c=1", segHeaders.get("cookie"));
    }

    @Test
    public void storesTheAesKeyUnderAppDownloadsAndPointsThePlaylistAtIt() throws Exception {
        // Inserts an AES-128 key line before the first segment, with a URI relative to the mid
        // folder.
        origin.files.put("/hls/mid/index.m3u8", MEDIA.replace("#EXTINF:4.0,\nseg0", "#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n#EXTINF:4.0,\nseg0"));
        origin.files.put("/hls/mid/k.bin", "0123456789abcdef");
        download(insertFeed());

        // The key is stored under the app download path, not the media folder, and holds the
        // fetched bytes exactly.
        assertEquals("0123456789abcdef", new String(Files.readAllBytes(
                new File(AnaUtils.getAppDownloadPath(app) + VF + "_key_0").toPath())));
        assertTrue(read(VF + "_variant_1200000.m3u8").contains(
                "#EXT-X-KEY:METHOD=AES-128,URI=\"" + VF + "_key_0\"\n#EXTINF:4.0,\n" + VF + "_0_3\n#EXTINF:4.0,\n" + VF + "_4_7\n"));
        // The key is fetched exactly once.
        assertEquals(1, Collections.frequency(origin.requests, "/hls/mid/k.bin"));
    }

    @Test
    public void copiesTheDefaultAlternateAudioBesideTheVideo() throws Exception {
        String audio = "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"en\",DEFAULT=YES,URI=\"audio/index.m3u8\"\n";
        // Both STREAM-INF lines end in 000 plus a newline (800000 and 1200000), so each gets
        // AUDIO="aud"; the URI lines never end that way.
        origin.files.put("/hls/master.m3u8", MASTER.replace("#EXTM3U\n", "#EXTM3U\n" + audio).replace("000\n", "000,AUDIO=\"aud\"\n"));
        origin.files.put("/hls/audio/index.m3u8", MEDIA);
        origin.files.put("/hls/audio/seg0.ts", "A0");
        origin.files.put("/hls/audio/seg1.ts", "A1");
        download(insertFeed());

        // Audio segment files add the group id, giving VF_aud_4_7 for the second audio segment.
        assertEquals("A1", read(VF + "_aud_4_7"));
        assertEquals(MEDIA.replace("seg0.ts", VF + "_aud_0_3").replace("seg1.ts", VF + "_aud_4_7"),
                read(VF + "_audio_variant_1200000.m3u8"));
        // The audio playlist is named after the chosen video bitrate, and the master's media line
        // URI is rewritten to it.
        assertEquals("#EXTM3U\n" + audio.replace("audio/index.m3u8", VF + "_audio_variant_1200000.m3u8")
                + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,AUDIO=\"aud\"\n" + VF + "_variant_1200000.m3u8\n", read(VF));
        assertEquals(3, lastStatus().getInt("downloadStatusType"));
    }

    @Test
    public void aCaptionEntryWithoutUriIsKeptInTheCopiedMaster() throws Exception {
        // A CLOSED-CAPTIONS entry has no URI, so there is nothing to fetch, and it must still
        // appear unchanged in the copied master.
        String cc = "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"en\",INSTREAM-ID=\"CC1\"\n";
        String audio = "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"en\",DEFAULT=YES,URI=\"audio/index.m3u8\"\n";
        origin.files.put("/hls/master.m3u8", MASTER.replace("#EXTM3U\n", "#EXTM3U\n" + cc + audio)
                .replace("000\n", "000,AUDIO=\"aud\",CLOSED-CAPTIONS=\"cc\"\n"));
        origin.files.put("/hls/audio/index.m3u8", MEDIA);
        origin.files.put("/hls/audio/seg0.ts", "A0");
        origin.files.put("/hls/audio/seg1.ts", "A1");
        download(insertFeed());

        assertEquals("#EXTM3U\n" + cc + audio.replace("audio/index.m3u8", VF + "_audio_variant_1200000.m3u8")
                + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,AUDIO=\"aud\",CLOSED-CAPTIONS=\"cc\"\n"
                + VF + "_variant_1200000.m3u8\n", read(VF));
        assertEquals(3, lastStatus().getInt("downloadStatusType"));
    }

    @Test
    public void aPausedDownloadResumesFromTheLastSegmentOnDisk() throws Exception {
        final AnaFeedItem feed = insertFeed();
        origin.onSeg1 = new Runnable() {
            @Override
            public void run() {
                // Clearing the hook first means the resumed download is not paused again.
                origin.onSeg1 = null;
                AnaDownloadManager.getInstance(app).pauseDownload(feed);
            }
        };
        download(feed);
        // The journal lists seg0's local file, and seg1 never reached disk.
        assertTrue(read(VF + "_temp").contains(VF + "_0_3"));
        assertFalse(new File(media + VF + "_4_7").exists());
        assertFalse(AnaFeedController.getAnaFeedItem(app, "f1").isResourceReady());

        download(AnaFeedController.getAnaFeedItem(app, "f1"));
        assertEquals("S1", read(VF + "_4_7"));
        // seg0 was requested once across both runs, so the resumed copy started from the journal
        // and did not fetch it again.
        assertEquals(1, Collections.frequency(origin.requests, "/hls/mid/seg0.ts"));
        assertTrue(AnaFeedController.getAnaFeedItem(app, "f1").isResourceReady());
        assertFalse(new File(media + VF + "_temp").exists());
    }

    @Test
    public void aMaximumDurationGivesAPartialCopyWithTheRestRemote() throws Exception {
        // A 4 s limit allows only seg0 of the two 4 s segments.
        AnaUtils.getSDKSharedPreferences(app).edit().putInt("max_content_duration", 4).commit();
        download(insertFeed());

        // Segments past the limit keep their absolute origin URL and are never fetched.
        assertEquals(local(origin.url("/hls/mid/seg1.ts")), read(VF + "_variant_1200000.m3u8"));
        assertFalse(origin.requests.contains("/hls/mid/seg1.ts"));
        // A partial master keeps the other variant, remote.
        assertTrue(read(VF).contains(origin.url("/hls/low/index.m3u8")));
        assertTrue(AnaFeedController.getAnaFeedItem(app, "f1").isResourceReady());
        // A partial copy is still ready but ends with status type 5, not 3.
        assertEquals(5, lastStatus().getInt("downloadStatusType"));
    }

    @Test
    public void playlistHelpersReadTitlesRootPathsAndKeyUrls() throws Exception {
        ManifestUtils.SegmentPlaylist playlist = new ManifestUtils.SegmentPlaylist();
        // Text after the comma in EXTINF is a title and does not affect the parsed duration.
        playlist.parse("#EXTM3U\n#EXTINF:4.0,Intro\nseg0.ts\n#EXTINF:3.5,\nseg1.ts\n");
        assertEquals(4.0f, playlist.segmentInfoList.get(0).duration, 0);
        assertEquals(3.5f, playlist.segmentInfoList.get(1).duration, 0);

        ManifestUtils.MasterPlayList master = new ManifestUtils.MasterPlayList();
        // A root-relative URI resolves against the origin host, and a relative one against the
        // master's folder /hls/v2/; variants are keyed by bandwidth.
        master.parse(MASTER.replace("low/", "/hls/low/"), origin.url("/hls/v2/master.m3u8"));
        assertEquals(origin.url("/hls/low/index.m3u8"), master.variants.get(800000));
        assertEquals(origin.url("/hls/v2/mid/index.m3u8"), master.variants.get(1200000));

        ManifestUtils.TempManifestGenerator temp = new ManifestUtils.TempManifestGenerator(media, VF);
        temp.init();
        // A key added before a segment is attached to that segment, with its URL and IV.
        temp.addKey(origin.url("/hls/k.bin"), "0x01");
        temp.addSegment("seg0.ts");
        // Closed before getManifest so the written entries can be read back.
        temp.closeQuietly();
        ManifestUtils.SegmentInfo segment = temp.getManifest().get(0);
        assertEquals(origin.url("/hls/k.bin"), segment.keyName);
        assertEquals("0x01", segment.iv);
    }

    @Test
    public void aMissingSegmentFailsTheItemWithCode7() throws Exception {
        origin.files.remove("/hls/mid/seg1.ts");
        download(insertFeed());

        Bundle status = lastStatus();
        assertEquals(4, status.getInt("downloadStatusType"));
        assertEquals(7, status.getInt("downloadErrorCode"));
        // The error string carries the HTTP status of the failed segment request.
        assertEquals("404", status.getString("downloadErrorString"));
    }

    @Test
    public void aMediaPlaylistUrlIsCopiedAsTheFeedFileItself() throws Exception {
        // When the feed URL is a media playlist, it is copied straight to VF with no master.
        download(insertFeed("/hls/mid/index.m3u8"));

        assertEquals(local(VF + "_4_7"), read(VF));
        // No variant playlist is written in this case.
        assertFalse(new File(media + VF + "_variant_0.m3u8").exists());
        assertEquals(3, lastStatus().getInt("downloadStatusType"));
    }

    @Test
    public void aJournalFromAnotherPlaylistRestartsTheCopyFromTheStart() throws Exception {
        AnaFeedItem feed = insertFeed();
        // A stale segment file and a journal whose signature line does not match this copy. The
        // asserts show the copy restarts and overwrites old with S0.
        Files.write(new File(media + VF + "_0_3").toPath(), "old".getBytes());
        Files.write(new File(media + VF + "_temp").toPath(), ("EXT-X-SIG:1200000,3,false\n" + VF + "_0_3\n").getBytes());
        download(feed);

        assertEquals("S0", read(VF + "_0_3"));
        assertEquals("S1", read(VF + "_4_7"));
        assertTrue(AnaFeedController.getAnaFeedItem(app, "f1").isResourceReady());
        assertEquals(3, lastStatus().getInt("downloadStatusType"));
    }
}
