/*
 * Tests P2PManager end to end over real sockets on the wlan address. Each test starts managers
 * through start, which records them for tearDown and attaches a Listener that turns every callback
 * into one text line in events. await polls that list. When the manager sends, the other side is a
 * second manager or PeerReceiver, a thread that acks everything and keeps each file's bytes. When
 * the manager receives, the other side is a second manager or peerSends, which plays a sending
 * peer with offer, packet and frame and collects readPacket answers. Items are prepared in the SDK
 * database by readyMp4, readyHls or manifest rows. Results are checked through event strings, feed
 * rows and bytes on disk, while interested holds or sets the receiver's answer to an offer.
 */
package com.akamai.android.sdk.p2p;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * P2P over the wlan0 of the test JVM's own network namespace (.ci/netns/bin/java). The other
 * side is a second manager in this JVM where the shared database allows it, else a peer in the
 * test that speaks the wire protocol: a frame is a 4-byte length, a JSON header
 * {isPacket, encrypted, size} and size bytes of body (a packet's JSON or a file's bytes).
 */
@RunWith(RobolectricTestRunner.class)
public class P2PManagerTest {
    /**
     * Written from manager and listener threads and read by the test thread, so it is a
     * copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Every manager started by start, each stopped in tearDown.
     */
    private final List<P2PManager> managers = new ArrayList<>();
    /** What the receiving listener answers an offer with, once it is complete. */
    private volatile CompletableFuture<Boolean> interested = CompletableFuture.completedFuture(true);
    private Context context;
    private VocService service;
    private String media;
    private InetAddress wlan;

    @Before
    public void setUp() throws Exception {
        service = SdkTestSupport.start();
        context = RuntimeEnvironment.getApplication();
        // The registration id is set before any manager is created.
        AnaUtils.getSDKSharedPreferences(context).edit().putString("registration_id", "reg-1").commit();
        media = VocUtils.getMediaPath(context, null);
        new File(media).mkdirs();
        // Gives the media directory free space for the SDK's space checks. The 1L << 40 offer
        // later is larger than this.
        ShadowStatFs.registerStats(media, 100000, 100000, 100000);
        // The IPv4 address of the wlan interface. Every socket and Peer in these tests binds or
        // connects here.
        wlan = P2pUtils.findIpv4Address(P2pUtils.findWlanInterface());
    }

    @After
    public void tearDown() throws Exception {
        for (P2PManager manager : managers) {
            manager.stopService();
        }
        // a failed receive goes on with its row and files after its event; a provider call made
        // once this test's app is gone would create the next test's provider on this app's files
        SdkTestSupport.await(() -> Thread.getAllStackTraces().values().stream().map(Arrays::toString)
                .noneMatch(t -> t.contains("DefaultPayloadReceiver.receive(")));
    }

    @Test
    public void receiverAdvertIsFoundBySender() throws Exception {
        P2PManager receiver = start(P2PContext.MODE.RECEIVER, "tablet");
        P2PManager kitchen = start(P2PContext.MODE.RECEIVER, "Mia, kitchen");
        start(P2PContext.MODE.SENDER, "phone");
        await("found tablet " + receiver.getThisDeviceInfo().getPort());
        await("found Mia, kitchen " + kitchen.getThisDeviceInfo().getPort());
    }

    @Test
    public void multicastStartedAgainStillAdvertisesAndFinds() throws Exception {
        P2PManager sender = start(P2PContext.MODE.SENDER, "phone");
        sender.stopService();
        // A new MulticastConnection is started on the stopped sender. startReceiving and broadcast
        // are each called twice, and hearing the second advert (port 1235) shows repeated calls
        // still advertise and find.
        MulticastConnection again = new MulticastConnection(sender);
        again.start(P2pUtils.findWlanInterface(), sender.getP2pContext(), context);
        try {
            again.startReceiving();
            again.startReceiving();
            again.broadcast(new Peer(1234, wlan, "pad"));
            again.broadcast(new Peer(1235, wlan, "pad"));
            await("found pad 1235");
        } finally {
            // Stopped in finally so the multicast socket is released even when the await times
            // out.
            again.stopBroadcasting();
            again.stop(P2pUtils.findWlanInterface());
        }
    }

    @Test
    public void readyMp4AndHlsAreSentCompleteToPeer() throws Exception {
        // Insertion order is the order a peer should get the files: the mp4 video, its thumbnail,
        // then the HLS playlist, key and segments.
        Map<String, byte[]> expected = new LinkedHashMap<>();
        byte[] video = bytes(20000, 1);
        AnaFeedItem mp4 = readyMp4(video);
        expected.put(mp4.getVideoFileName(), video);
        // The downloaded mp4's thumbnail is expected to arrive empty.
        expected.put(mp4.getThumbFileName(), new byte[0]);
        expected.putAll(readyHls());
        P2PManager sender = start(P2PContext.MODE.SENDER, "phone");
        // A pauseAt of -1 means this peer never pauses.
        PeerReceiver peer = new PeerReceiver(-1);

        sender.send("c1", "p2", peer.peer());
        await("sendComplete c1");
        // send progress is reported at most once per status interval
        Thread.sleep(VocUtils.getDownloadStatusInterval());
        // Waiting one status interval first lets the second send report its own progress, which
        // the assertion below requires.
        sender.send("h1", "p1", peer.peer());
        await("sendComplete h1");
        // There is one COMPLETE packet per item. lastIndexOf exceeds indexOf only once the second
        // one has arrived.
        SdkTestSupport.await(() -> peer.packets.lastIndexOf("COMPLETE") > peer.packets.indexOf("COMPLETE"));

        assertTrue(events.toString(), events.containsAll(Arrays.asList("sendProgress c1", "sendProgress h1")));
        // Comparing key lists checks both the arrival order and that no extra file was sent.
        assertEquals(new ArrayList<>(expected.keySet()), new ArrayList<>(peer.files.keySet()));
        for (String name : expected.keySet()) {
            assertArrayEquals(name, expected.get(name), peer.files.get(name));
        }
    }

    @Test
    public void mp4AndHlsFromPeerArriveInReadyRows() throws Exception {
        P2PManager receiver = start(P2PContext.MODE.RECEIVER, "tablet");
        // The playlist names key k9 and segment s0.ts, which the peer then sends as KEY and
        // SEGMENT files under those names.
        byte[] video = bytes(20000, 2), thumb = bytes(50, 3), playlist = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k9\"\n#EXTINF:10,\ns0.ts"
                .getBytes(UTF_8),
                key = bytes(16, 4), segment = bytes(3000, 5);

        // peerSends takes the files as triples of type, name and bytes. The thumbnail name must be
        // the one the receiver derives from the manifest's thumbFile.
        peerSends(receiver, -1, manifest("c9", "mp4", video.length), "MAIN", "file_p1_c9", video,
                "THUMB", thumbName("c9"), thumb);
        peerSends(receiver, -1, manifest("h9", "m3u8", segment.length), "MAIN", "file_p1_h9.m3u8", playlist,
                "KEY", "k9", key, "SEGMENT", "s0.ts", segment);

        // Each item raises receive, progress and complete events. receiveComplete comes from
        // onTransferComplete with the "receive" role.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("receive c9", "receiveProgress c9",
                "receiveComplete c9", "receive h9", "receiveProgress h9", "receiveComplete h9")));
        AnaFeedItem mp4 = VocUtils.getFeedItemById(context, "p1_c9");
        AnaFeedItem hls = VocUtils.getFeedItemById(context, "p1_h9");
        assertTrue(mp4.isResourceReady() && hls.isResourceReady());
        assertFile(video, VocUtils.getMediaPath(context, mp4) + mp4.getVideoFileName());
        assertFile(thumb, VocUtils.getMediaPath(context, mp4) + mp4.getThumbFileName());
        assertFile(playlist, VocUtils.getMediaPath(context, hls) + hls.getVideoFileName());
        assertFile(segment, VocUtils.getMediaPath(context, hls) + "s0.ts");
        // The key is stored under the app download path rather than the media path, matching the
        // layout readyHls builds.
        assertFile(key, AnaUtils.getAppDownloadPath(context) + "k9");
    }

    @Test
    public void refusingReceiverMakesSenderReportItsCode() throws Exception {
        // one database: the receiver already has the item the sender offers
        AnaFeedItem mp4 = readyMp4(bytes(100, 6));
        // Both managers share one database, so the receiver already holds the c1 item the sender
        // offers, and the sender reports code 14.
        P2PManager receiver = start(P2PContext.MODE.RECEIVER, "tablet");
        start(P2PContext.MODE.SENDER, "phone").send("c1", "p2", receiver.getThisDeviceInfo());
        await("sendFailed c1 14");

        // an item larger than the free space, offered by a peer
        JSONObject nak = peerSends(receiver, -1, manifest("c9", "mp4", 1L << 40), "MAIN", "file_p1_c9",
                new byte[1]).get(0);
        // A NAK first answer makes peerSends skip every file, because its loop runs only while the
        // first answer is ACK.
        assertEquals("NAK", nak.getString("type"));
        assertEquals(P2PEventListener.RESULT_SPACE_NOT_AVAILABLE, nak.getJSONObject("payload").getInt("code"));
        // refusing kept the receiver's own copy
        assertTrue(new File(mp4.getSourcePath(), mp4.getVideoFileName()).exists());

        // while an item is being received, a second offer of it is refused with 13; the first
        // transfer can still be cancelled
        interested = new CompletableFuture<>();
        // Runs on its own thread because peerSends blocks until the receiver closes. The
        // incomplete interested future keeps that receive parked in onReceive.
        Future<?> first = Executors.newSingleThreadExecutor().submit(() -> peerSends(receiver, -1,
                manifest("c8", "mp4", 2000), "MAIN", "file_p1_c8", bytes(2000, 12)));
        await("receive c8");
        // A second connection offers the same item with no files. Its NAK comes while the first
        // receive is still waiting for the user's answer.
        nak = peerSends(receiver, -1, manifest("c8", "mp4", 2000)).get(0);
        assertEquals(P2PEventListener.RESULT_RECEIVING_SAME_CONTENT, nak.getJSONObject("payload").getInt("code"));
        // the refused connection has ended once only the first one is left receiving (in its listener)
        SdkTestSupport.await(() -> Thread.getAllStackTraces().values().stream().map(Arrays::toString)
                .noneMatch(t -> t.contains("DefaultPayloadReceiver.receive(") && !t.contains("onReceive(")));
        // The peer matches the offer's peer_info: port 4000, name phone, on the wlan address.
        receiver.cancel("c8", "p1", new Peer(4000, wlan, "phone"));
        // Completing the future lets the parked receive continue, and it must then find itself
        // cancelled, which leaves c8 not ready.
        interested.complete(true);
        SdkTestSupport.await(first::isDone);
        assertFalse(VocUtils.getFeedItemById(context, "p1_c8").isResourceReady());
    }

    @Test
    public void refusalsLeaveOtherTransfersAndDownloadsOfTheItem() throws Exception {
        P2PManager receiver = start(P2PContext.MODE.RECEIVER, "tablet");
        // c7 half received from a first peer
        byte[] video = bytes(4000, 14);
        // A hand-driven connection so the c7 transfer can be held half done while other offers
        // arrive.
        try (Socket first = new Socket(wlan, receiver.getThisDeviceInfo().getPort())) {
            first.setSoTimeout(10000);
            DataOutputStream out = new DataOutputStream(first.getOutputStream());
            DataInputStream in = new DataInputStream(first.getInputStream());
            offer(out, manifest("c7", "mp4", video.length));
            // The metadata ACK is read and discarded. Its contents are not checked here.
            readPacket(in);
            packet(out, "FILE", new JSONObject().put("file_name", "file_p1_c7").put("file_type", "MAIN")
                    .put("file_length", video.length).put("is_last_file", true));
            readPacket(in);
            // The frame header announces the full 4000 bytes, but only 2000 go out now. The rest
            // are written later on this same stream.
            frame(out, false, video, video.length / 2);
            // Waits until the receiver has written the first half to disk, so c7 is really in
            // progress.
            SdkTestSupport.await(() -> new File(media, "file_p1_c7").length() == video.length / 2);

            // c6 half fetched by a background download
            AnaServiceUtil.parseFeedJSONAndUpdateDb(context, manifest("c6", "mp4", 2000));
            // The row made from the manifest gets media as its source path, so the partial file
            // below is where the download and the checks look.
            ContentValues values = new ContentValues();
            values.put("sourcePath", media);
            context.getContentResolver().update(Uri.withAppendedPath(AnaProviderContract.CONTENT_URI_FEEDS, "p1_c6"),
                    values, null, null);
            byte[] part = bytes(1000, 15);
            Files.write(new File(media, "file_p1_c6").toPath(), part);
            // The runnable class is loaded by name and built through its first declared
            // constructor. It is registered with addRunnable so the item looks like an active
            // download.
            Class<?> runnable = Class.forName("com.akamai.android.sdk.internal.ResourceDownloadRunnable");
            Constructor<?> create = runnable.getDeclaredConstructors()[0];
            create.setAccessible(true);
            AnaDownloadManager downloads = AnaDownloadManager.getInstance(context);
            AnaDownloadManager.class.getMethod("addRunnable", String.class, runnable).invoke(downloads, "p1_c6",
                    create.newInstance(VocUtils.getFeedItemById(context, "p1_c6"), null, context, false, 0, false));
            try {
                // another peer offers both at once: each is refused with 13 and reported
                assertEquals(13, peerSends(receiver, -1, manifest("c6", "mp4", 2000)).get(0)
                        .getJSONObject("payload").getInt("code"));
                // c7 is refused with 13 even though its receive is on another connection.
                assertEquals(13, peerSends(receiver, -1, manifest("c7", "mp4", video.length)).get(0)
                        .getJSONObject("payload").getInt("code"));
                // Each refusal is also reported to the listener with its code.
                await("receiveFailed c6 13");
                await("receiveFailed c7 13");
                // the first transfer of c7 is not marked failed (4)
                assertNotEquals(4, VocUtils.getFeedItemById(context, "p1_c7").getDownloadState());
                // one the user declines keeps its download registered
                interested = CompletableFuture.completedFuture(false);
                // This time onReceive returns false, so the refusal comes from the user's answer,
                // reported as 15.
                peerSends(receiver, -1, manifest("c6", "mp4", 2000));
                await("receiveFailed c6 15");
                // Declining left the partly downloaded bytes unchanged.
                assertFile(part, media + "file_p1_c6");
                assertTrue(downloads.getRunnable("p1_c6") != null);
            } finally {
                // Unregisters the download so it does not outlive this test.
                downloads.removeFeed("p1_c6", false);
            }

            // the first transfer of c7 goes on to the end
            out.write(video, video.length / 2, video.length - video.length / 2);
            // Writing the remaining 2000 bytes completes the frame and the only file, so the
            // receiver finishes c7.
            await("receiveComplete c7");
            // After the last file the receiver closes the connection, so read sees end of stream.
            assertEquals(-1, in.read());
        }
        assertTrue(VocUtils.getFeedItemById(context, "p1_c7").isResourceReady());
        assertFile(video, media + "file_p1_c7");
    }

    @Test
    public void transferCancelledHalfWayStopsBothSides() throws Exception {
        // 16 << 20 is 16,777,216 bytes, large enough that the sender is still busy when the cancel
        // arrives.
        byte[] video = bytes(16 << 20, 7);
        readyMp4(video);
        P2PManager sender = start(P2PContext.MODE.SENDER, "phone");
        // This peer blocks after about 8 MiB. Its 64 KiB receive buffer keeps the sender from
        // running far ahead.
        PeerReceiver peer = new PeerReceiver(video.length / 2);

        sender.send("c1", "p2", peer.peer());
        // At this point the peer holds the first half and the sender is blocked writing.
        assertTrue(peer.paused.await(10, TimeUnit.SECONDS));
        sender.cancel("c1", "p2", peer.peer());
        // Once resumed, the peer reads until the sender's side ends and stores the short array it
        // got.
        peer.resume.countDown();
        // The peer stores its file name as video.mp4, and the entry only appears once body()
        // returns.
        SdkTestSupport.await(() -> peer.files.containsKey("video.mp4"));
        // the peer got the first part of the file, then the connection ended
        byte[] got = peer.files.get("video.mp4");
        // A short prefix equal to the start of the video shows the stream was cut, not corrupted.
        assertTrue(got.length < video.length);
        assertArrayEquals(Arrays.copyOf(video, got.length), got);
        assertTrue(events.contains("sendFailed c1 12"));
        assertFalse(events.contains("sendComplete c1"));

        // a receiver whose sender stops half way fails the item
        P2PManager receiver = start(P2PContext.MODE.RECEIVER, "tablet");
        // The peer sends 1000 of the announced 2000 bytes and then closes. The receiver is
        // expected to report code 10.
        peerSends(receiver, 1000, manifest("c9", "mp4", 2000), "MAIN", "file_p1_c9", bytes(2000, 8));
        await("receiveFailed c9 10");
        assertFalse(VocUtils.getFeedItemById(context, "p1_c9").isResourceReady());
    }

    @Test
    public void cancelledSendsLeaveTheirPeerAndTheNextSend() throws Exception {
        readyMp4(bytes(100, 16));
        P2PManager sender = start(P2PContext.MODE.SENDER, "phone");
        // Plain server sockets that accept connections but never speak the protocol, so sends to
        // them stay waiting.
        try (ServerSocket silent = new ServerSocket(0, 50, wlan); ServerSocket other = new ServerSocket(0, 50, wlan)) {
            Peer peer = new Peer(silent.getLocalPort(), wlan, "pad"), otherPeer = new Peer(other.getLocalPort(), wlan, "box");
            silent.setSoTimeout(10000);
            // a send cancelled while its peer has not answered, and the same send again: both sending threads wait
            sender.send("c1", "p2", peer);
            // The first send's connection. It stays open and silent until closed below.
            Socket first = silent.accept();
            sender.cancel("c1", "p2", peer);
            // The repeated send opens a second connection to the same silent peer.
            sender.send("c1", "p2", peer);
            try (Socket second = silent.accept()) {
                // a send cancelled while it waits for a thread never reaches its peer
                sender.send("c1", "p2", otherPeer);
                // This send is cancelled before it connects.
                sender.cancel("c1", "p2", otherPeer);
                // Closing the first connection ends the first send.
                first.close();
                // A one-second wait with nothing accepted is taken as proof that the cancelled
                // send never connected.
                other.setSoTimeout(1000);
                try {
                    other.accept().close();
                    fail("a cancelled send connected");
                } catch (SocketTimeoutException expected) {
                }
                // the end of the first send left the second one's session, which the user can cancel
                sender.cancel("c1", "p2", peer);
                // Three sendFailed 12 events are expected, one for each cancelled send.
                SdkTestSupport.await(() -> Collections.frequency(events, "sendFailed c1 12") == 3);
            }
        }
    }

    @Test
    public void resumedTransferCompletesTheFile() throws Exception {
        // Resuming a broken-off transfer: the row and half the file exist before the peer offers
        // the item again.
        P2PManager receiver = start(P2PContext.MODE.RECEIVER, "tablet");
        byte[] video = bytes(40000, 8);
        // what a transfer broken off half way leaves: the item's row and the first half of its file
        AnaServiceUtil.parseFeedJSONAndUpdateDb(context, manifest("c9", "mp4", video.length));
        // 20000 of the 40000 bytes are already on disk.
        Files.write(new File(media, "file_p1_c9").toPath(), Arrays.copyOf(video, video.length / 2));

        List<JSONObject> answers = peerSends(receiver, -1, manifest("c9", "mp4", video.length), "MAIN",
                "file_p1_c9", video);
        // answers[0] acks the METADATA and answers[1] acks the FILE. Its bytes_offset of 20000
        // makes peerSends send only bytes 20000 to 39999.
        assertEquals(video.length / 2, answers.get(1).getJSONObject("payload").getLong("bytes_offset"));
        assertTrue(VocUtils.getFeedItemById(context, "p1_c9").isResourceReady());
        assertFile(video, media + "file_p1_c9");
    }

    @Test
    public void streamEndingInAFrameReadsAsNothing() throws Exception {
        // The header announces 40 bytes of body, but only the length prefix and 10 header bytes
        // are written, so the stream ends inside the frame.
        byte[] head = "{\"isPacket\":true,\"size\":40}".getBytes(UTF_8);
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        new DataOutputStream(cut).writeInt(head.length);
        cut.write(head, 0, 10);
        // A stream cut inside the frame header reads as null.
        assertNull(EndOfStreamIdentifier.read(new DataInputStream(new ByteArrayInputStream(cut.toByteArray()))));
        // Packet.read gets 8 bytes of JSON when 40 were announced, and also returns null.
        assertNull(Packet.read(new DataInputStream(new ByteArrayInputStream("{\"type\":".getBytes(UTF_8))), 40));
    }

    /**
     * The mode picks which listener slot is set and the event prefix used for completions.
     */
    private P2PManager start(P2PContext.MODE mode, String name) {
        P2PManager manager = new P2PManager(context);
        managers.add(manager);
        Listener listener = new Listener(mode == P2PContext.MODE.SENDER ? "send" : "receive");
        P2PContext.Builder builder = new P2PContext.Builder(mode).setName(name);
        // The same Listener is passed both as the manager's listener and as the mode-specific
        // event listener in the context.
        manager.setup(listener, mode == P2PContext.MODE.SENDER ? builder.setSenderEventListener(listener).build()
                : builder.setReceiverEventListener(listener).build());
        return manager;
    }

    /** A ready mp4 (provider p2, content c1) downloaded outside the SDK, holding the given video. */
    private AnaFeedItem readyMp4(byte[] video) throws Exception {
        // Writes the given bytes as the item's video, replacing whatever file addDownloaded left.
        AnaFeedItem item = SdkTestSupport.addDownloaded(service, "c1", "");
        Files.write(new File(item.getSourcePath(), item.getVideoFileName()).toPath(), video);
        return item;
    }

    /**
     * A ready HLS item (provider p1, content h1) as the SDK downloads it; returns its playlist, key
     * and segments in the order a peer gets them.
     */
    private Map<String, byte[]> readyHls() throws Exception {
        // Loads the manifest row for p1_h1. The files it names are written directly below.
        SdkTestSupport.loadManifest("{'uniqueId':'p1_h1','provider':'p1','contentUniqueId':'h1',"
                + "'url':'http://127.0.0.1:9/h1.m3u8','objectType':'m3u8','objectSize':300}");
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("file_p1_h1.m3u8", ("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k1\",IV=0x1\n#EXTINF:10,\ns0.ts\n"
                + "#EXTINF:10,\ns1.ts\n#EXT-X-ENDLIST").getBytes(UTF_8));
        files.put("k1", bytes(16, 9));
        files.put("s0.ts", bytes(100, 10));
        files.put("s1.ts", bytes(200, 11));
        for (String name : files.keySet()) {
            // The key goes to the app download path and the other files to media, as the receiving
            // test also expects.
            File dir = new File(name.equals("k1") ? AnaUtils.getAppDownloadPath(context) : media);
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), files.get(name));
        }
        // Marks the row ready and points its source path at media.
        ContentValues values = new ContentValues();
        values.put("resourceready", 1);
        values.put("downloadState", 3);
        values.put("sourcePath", media);
        context.getContentResolver().update(Uri.withAppendedPath(AnaProviderContract.CONTENT_URI_FEEDS, "p1_h1"),
                values, null, null);
        return files;
    }

    /**
     * Every item built here has provider p1 and uniqueId p1_ plus the content id. thumbFile is the
     * URL that thumbName hashes.
     */
    private static JSONObject manifest(String contentId, String type, long size) throws Exception {
        return new JSONObject().put("uniqueId", "p1_" + contentId).put("provider", "p1")
                .put("contentUniqueId", contentId).put("url", "http://127.0.0.1:9/" + contentId)
                .put("objectType", type).put("objectSize", size)
                .put("thumbFile", "http://127.0.0.1:9/" + contentId + ".jpg");
    }

    private static String thumbName(String contentId) {
        // The receiver's thumbnail name is "img" followed by the hashCode of the thumbFile URL,
        // rebuilt here from the same string.
        return "img" + ("http://127.0.0.1:9/" + contentId + ".jpg").hashCode();
    }

    /**
     * Sends an item to the receiver as a sending peer does: METADATA, then each file (type, name,
     * bytes) after its ack, from the acked offset. With cut >= 0 it stops after cut bytes of the
     * first file and closes; else it returns the receiver's answers once the receiver has closed.
     */
    private List<JSONObject> peerSends(P2PManager receiver, int cut, JSONObject manifest, Object... files)
            throws Exception {
        // answers[0] is the reply to the offer, and each later entry is the ack for one FILE
        // packet.
        List<JSONObject> answers = new ArrayList<>();
        try (Socket socket = new Socket(wlan, receiver.getThisDeviceInfo().getPort())) {
            socket.setSoTimeout(10000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            offer(out, manifest);
            answers.add(readPacket(in));
            // Steps through the triples three at a time and stops at once if the offer was not
            // ACKed.
            for (int i = 0; i < files.length && answers.get(0).getString("type").equals("ACK"); i += 3) {
                byte[] body = (byte[]) files[i + 2];
                packet(out, "FILE", new JSONObject().put("file_name", files[i + 1]).put("file_type", files[i])
                        .put("file_length", body.length).put("is_last_file", i + 3 == files.length));
                JSONObject ack = readPacket(in);
                answers.add(ack);
                // The ack's offset decides where sending starts. For example, 40000 bytes with
                // offset 20000 announces and sends 20000 bytes.
                int offset = ack.getJSONObject("payload").getInt("bytes_offset");
                // When skip_file is true, nothing is sent for this file, but the loop still moves
                // on to the next.
                if (!ack.getJSONObject("payload").getBoolean("skip_file")) {
                    frame(out, false, Arrays.copyOfRange(body, offset, body.length),
                            cut >= 0 ? cut : body.length - offset);
                }
                // With a cut, the method returns after the first file, and try-with-resources
                // closes the socket mid-frame.
                if (cut >= 0) {
                    return answers;
                }
            }
            // A normal transfer ends with the receiver closing the connection, seen here as end of
            // stream.
            assertEquals(-1, in.read());
        }
        return answers;
    }

    /** The METADATA packet with which the peer "phone" offers an item. */
    private void offer(DataOutputStream out, JSONObject manifest) throws Exception {
        // The peer always presents itself as phone on the wlan address, port 4000, with one
        // unencrypted segment.
        packet(out, "METADATA", new JSONObject().put("manifest", manifest)
                .put("peer_info", new JSONObject().put("name", "phone").put("ip", wlan.getHostAddress())
                        .put("port", 4000))
                .put("signature", new JSONObject().put("segment_count", 1).put("bitrate", 0)
                        .put("encrypted", false)));
    }

    /** A receiving peer: acks the item and each file from offset 0 and keeps what arrives of each. */
    private class PeerReceiver extends Thread {
        /**
         * Created unbound so the receive buffer can be set before bind. Accepted sockets take 64
         * KiB from it.
         */
        final ServerSocket server = new ServerSocket();
        /**
         * Keeps file arrival order and is read by the test thread while this thread writes.
         */
        final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());
        /**
         * Each packet type in arrival order, including ones that end a connection, such as
         * COMPLETE.
         */
        final List<String> packets = new CopyOnWriteArrayList<>();
        final CountDownLatch paused = new CountDownLatch(1), resume = new CountDownLatch(1);
        final int pauseAt;

        PeerReceiver(int pauseAt) throws IOException {
            this.pauseAt = pauseAt;
            server.setReceiveBufferSize(1 << 16);
            server.bind(new InetSocketAddress(wlan, 0));
            // A daemon thread, so the endless accept loop does not hold the JVM open.
            setDaemon(true);
            start();
        }

        Peer peer() {
            return new Peer(server.getLocalPort(), wlan, "pad");
        }

        @Override
        public void run() {
            // Connections are served one at a time. The next accept waits until the current one
            // ends.
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    for (JSONObject p = readPacket(in); ; p = readPacket(in)) {
                        packets.add(p.getString("type"));
                        // Any packet other than METADATA or FILE is recorded and then closes this
                        // connection.
                        if (!p.getString("type").matches("METADATA|FILE")) {
                            break;
                        }
                        // Every ack asks for the whole file from offset 0 and never skips.
                        packet(out, "ACK", new JSONObject().put("type", p.getString("type")).put("skip_file", false)
                                .put("bytes_offset", 0));
                        if (p.getString("type").equals("FILE")) {
                            String name = p.getJSONObject("payload").getString("file_name");
                            files.put(name, body(in));
                        }
                    }
                } catch (Exception e) {
                    // A failed or cut connection only ends that connection. The thread stops only
                    // once the server socket is closed.
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        }

        /** Reads a file frame up to its size or the end of the stream, pausing once at pauseAt. */
        private byte[] body(DataInputStream in) throws Exception {
            // The frame header is read first, and its size field bounds how many body bytes are
            // read.
            byte[] head = new byte[in.readInt()];
            in.readFully(head);
            long size = new JSONObject(new String(head, UTF_8)).getLong("size");
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops at the announced size or when read returns end of stream, so a cut transfer
            // yields a short array rather than an exception.
            for (int n; got.size() < size
                    && (n = in.read(buffer, 0, (int) Math.min(buffer.length, size - got.size()))) > 0; ) {
                got.write(buffer, 0, n);
                // paused reaches zero after the first pause, so later chunks never wait again. The
                // thread then blocks until the test counts down resume.
                if (pauseAt >= 0 && got.size() >= pauseAt && paused.getCount() > 0) {
                    paused.countDown();
                    resume.await();
                }
            }
            return got.toByteArray();
        }
    }

    /** A frame whose header announces the body's length, of which only the first sent bytes go out. */
    private static void frame(DataOutputStream out, boolean isPacket, byte[] body, int sent) throws Exception {
        // The header always announces body.length even when fewer bytes are sent, which lets tests
        // cut a frame. For example, 4000 announced and 2000 sent.
        byte[] head = new JSONObject().put("isPacket", isPacket).put("encrypted", false).put("size", body.length)
                .toString().getBytes(UTF_8);
        out.writeInt(head.length);
        out.write(head);
        out.write(body, 0, sent);
        out.flush();
    }

    private static void packet(DataOutputStream out, String type, JSONObject payload) throws Exception {
        // Every packet wraps its type and payload with version 1 and platform ANDROID.
        byte[] body = new JSONObject().put("type", type).put("version", 1).put("platform", "ANDROID")
                .put("payload", payload).toString().getBytes(UTF_8);
        frame(out, true, body, body.length);
    }

    private static JSONObject readPacket(DataInputStream in) throws Exception {
        byte[] head = new byte[in.readInt()];
        in.readFully(head);
        // The header's size gives the exact body length, and readFully throws if the stream ends
        // first.
        byte[] body = new byte[new JSONObject(new String(head, UTF_8)).getInt("size")];
        in.readFully(body);
        return new JSONObject(new String(body, UTF_8));
    }

    private static byte[] bytes(int length, long seed) {
        byte[] bytes = new byte[length];
        // A seeded Random makes each array reproducible, and different seeds keep the files in one
        // test distinct.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static void assertFile(byte[] expected, String path) throws IOException {
        assertArrayEquals(path, expected, Files.readAllBytes(new File(path).toPath()));
    }

    private void await(String event) throws InterruptedException {
        // Polls until the exact event text appears. Waiting and timing out are left to
        // SdkTestSupport.
        SdkTestSupport.await(() -> events.contains(event));
    }

    /** Both modes' listener; each event is kept as text, e.g. "sendFailed c1 14". */
    private class Listener implements P2PEventListener, P2PEventListener.SenderEventListener,
            P2PEventListener.ReceiverEventListener {
        /**
         * "send" or "receive", so onTransferComplete produces sendComplete or receiveComplete.
         */
        private final String role;

        Listener(String role) {
            this.role = role;
        }

        @Override
        public void onPeerFound(Peer peer) {
            // For example, "found tablet 41234", using the advertised name and port.
            events.add("found " + peer.getDisplayName() + " " + peer.getPort());
        }

        @Override
        public void onSendProgress(Peer peer, String contentId, String provider, int progress) {
            events.add("sendProgress " + contentId);
        }

        @Override
        public void onSendFailed(Peer peer, String contentId, String provider, int errorCode, Throwable e) {
            events.add("sendFailed " + contentId + " " + errorCode);
        }

        @Override
        public boolean onReceive(String contentId, String provider, Peer peer) {
            events.add("receive " + contentId);
            // Blocks the receiving thread until the current future completes, and returns its
            // value as the answer to the offer.
            return interested.join();
        }

        @Override
        public void onReceiveProgress(Peer peer, String contentId, String provider, int progress) {
            events.add("receiveProgress " + contentId);
        }

        @Override
        public void onReceiveFailed(Peer peer, String contentId, String provider, int errorCode, Throwable e) {
            events.add("receiveFailed " + contentId + " " + errorCode);
        }

        @Override
        public void onTransferComplete(Peer peer, String contentId, String provider) {
            events.add(role + "Complete " + contentId);
        }

        @Override
        public void onSetupFailure(int errorCode, Throwable e) {
            events.add("setupFailure " + errorCode);
        }
    }
}
