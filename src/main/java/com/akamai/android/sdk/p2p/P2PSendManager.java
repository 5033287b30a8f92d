/*
 * Sends one stored content item to a peer device over a TCP socket. sendContent checks that the
 * item is ready and not partially prepositioned, refuses a second send of the same content to the
 * same peer through the sessions map, and queues a SendTask on a two-thread pool. The task
 * connects and sends a METADATA packet holding this device's info, an optional manifest signature
 * and the manifest JSON. After an ACK it sends each file as a FILE packet, waits for the peer's
 * reply, and streams the bytes behind an end-of-stream header. It closes with a COMPLETE or cancel
 * packet. Every outcome reaches the P2PManager as a failed, progress or complete event, and
 * cancelSend stops a task only through its running flag.
 */
package com.akamai.android.sdk.p2p;

import android.content.Context;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocDownloadStatusReceiver;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.ContentIdProviderPair;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.ManifestUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for sending a content to another device.
 *
 */
class P2PSendManager implements P2PSendApi {

    /**
     * Receives every send event (failed, progress, complete) and supplies this device's info for
     * the metadata packet.
     */
    private P2PManager manager;
    private Context context;
    /**
     * Two worker threads, so at most two sends run at once and further tasks wait in the queue; a
     * waiting task already counts as a session.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * One entry per peer and content key, held from submission until the task's run ends or
     * cancelSend removes it. It is guarded by this object's lock, and lookups with a freshly built
     * key depend on PeerContentKey equality.
     */
    private HashMap<PeerContentKey, SendTask> sessions = new HashMap<PeerContentKey, SendTask>();

    P2PSendManager(Context context, P2PManager manager) {
        this.manager = manager;
        this.context = context;
    }

    /**
     * Runs under this object's lock, so the duplicate check and the insert cannot interleave with
     * another sendContent or cancelSend. Rejections are reported at once on the caller's thread
     * through reportSendFailure.
     */
    @Override
    public synchronized void sendContent(String contentId, String provider, Peer peer) {
        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItemFromContentIdAndProvider(context, contentId, provider);
        // A missing item and an item whose resource is not ready both end here with
        // RESULT_CONTENT_UNAVAILABLE, before any socket is opened.
        if (feedItem == null || !feedItem.isResourceReady()) {
            reportSendFailure(peer, contentId, provider, P2PEventListener.RESULT_CONTENT_UNAVAILABLE, "Content not available to send!!");
            return;
        }
        // download state 5 marks partially prepositioned content
        if (feedItem.getDownloadState() == VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_PARTIAL) {
            reportSendFailure(peer, contentId, provider, P2PEventListener.RESULT_CONTENT_UNAVAILABLE, "Partially prepositioned content not allowed to be sent!!");
            return;
        }

        // The pair's constructor takes provider first, then contentId, which is the reverse of
        // this method's parameter order.
        ContentIdProviderPair cp = new ContentIdProviderPair(provider, contentId);
        PeerContentKey session = new PeerContentKey(peer, cp);
        // A live entry means a queued or running send of this content to this peer, so the new
        // request fails with RESULT_SEND_CANCELLED and the first one carries on.
        SendTask task = sessions.get(session);
        if (task != null) {
            reportSendFailure(peer, contentId, provider, P2PEventListener.RESULT_SEND_CANCELLED, "Trying to send same content to same peer again!!");
            return;
        }

        task = new SendTask(session, feedItem);
        // Submitting before the entry is added is safe because the task's final removeSession
        // needs this same lock, which is held until this method returns. Even a task that finishes
        // at once therefore cannot remove the key before it is stored.
        this.executor.submit(task);
        addSession(session, task);
    }

    /**
     * Does nothing when no session exists for the key. Otherwise it frees the key first, so a new
     * send of the same content can start at once, and reports the cancel to listeners before the
     * task has actually stopped.
     */
    @Override
    public synchronized void cancelSend(String contentId, String provider, Peer peer) {
        ContentIdProviderPair cp = new ContentIdProviderPair(provider, contentId);
        PeerContentKey session = new PeerContentKey(peer, cp);
        SendTask task = sessions.get(session);
        if (task != null) {
            removeSession(session, task);
            // Cancelling only clears the flag. The task notices it between files, and then sends a
            // cancel packet to the peer, or between buffer writes, and then closes the connection.
            task.cancel();
            reportSendFailure(peer, contentId, provider, P2PEventListener.RESULT_SEND_CANCELLED, "Send cancelled by user");
        }
    }

    /**
     * Returns the files in sending order: the main video first, then a thumbnail if one is found,
     * then for m3u8 content whatever P2pUtils.parseSegments appends. A null item gives an empty
     * list, which run treats as having nothing to send.
     */
    private List<FileAttributes> buildFileList(AnaFeedItem feedItem) {
        List<FileAttributes> list = new ArrayList<>();
        if (feedItem == null) {
            return list;
        }

        String videoFileName = feedItem.getVideoFileName();

        // File names are appended straight to this string, so it must already end with a separator
        // for the built paths to point inside the media directory.
        String videoFileDir = VocUtils.getMediaPath(context, feedItem);

        // The main file is listed without checking that it exists; its length and content are read
        // only later, in run.
        list.add(new FileAttributes(videoFileName, FileAttributes.Type.MAIN, videoFileDir + videoFileName, null));

        String thumbFileName = feedItem.getThumbFileName();
        File thumbFile = new File(videoFileDir + thumbFileName);
        if (thumbFile.exists()) {
            list.add(new FileAttributes(thumbFile.getName(), FileAttributes.Type.THUMB, thumbFile.getAbsolutePath(), null));
        } else if (AnaFeedController.isMigratedContent(context, feedItem.getSourcePath())) {
            Logger.d("P2PManager: Default thumbnail file didn't exist for this migrated content. Checking if feedItem.getThumbFile() exists.");
            try {
                File migratedThumbFile = new File(feedItem.getThumbFile());

                if (migratedThumbFile.exists())
                    list.add(new FileAttributes(migratedThumbFile.getName(), FileAttributes.Type.THUMB, migratedThumbFile.getAbsolutePath(), null));
            } catch (Exception e) {
                Logger.e("P2PManager: Exception raised, message = " + e.getMessage());
            }
        }

        if (feedItem.getType().equals("m3u8")) {
            P2pUtils.parseSegments(context, feedItem, list);
        }
        return list;
    }

    /**
     * Wraps the message in a Throwable for the failure event, then logs it. Called from the
     * caller's thread and from pool threads alike.
     */
    private void reportSendFailure(Peer peer, String contentId, String provider, int error, String message) {
        manager.fireSendFailedEvent(peer, contentId, provider, error, new Throwable(message));
        Logger.e("P2PManager: Send failed, error message = "+message);
    }

    /**
     * Removes the entry only when it still maps to this exact task instance, compared by identity.
     * A finishing task therefore never drops a newer send that reused its key after a cancel.
     */
    private synchronized void removeSession(PeerContentKey session, SendTask sendTask) {
        if (sessions.get(session) == sendTask) {
            sessions.remove(session);
        }
    }

    private synchronized void addSession(PeerContentKey session, SendTask sendTask) {
        sessions.put(session, sendTask);
    }

    /**
     * Carries out one send on a pool thread. It keeps its key and feed item for the whole transfer
     * and is stopped only through its running flag.
     */
    private class SendTask implements Runnable {

        private PeerContentKey session;
        private AnaFeedItem feedItem;
        // A task starts in the running state, even while it waits in the pool; cancel() is the
        // only thing that clears it.
        private volatile boolean running = true;

        SendTask(PeerContentKey session, AnaFeedItem feedItem) {
            this.session = session;
            this.feedItem = feedItem;
        }

        /**
         * A task cancelled before it starts opens no socket and sends nothing. Every other path,
         * including early returns, ends in the finally block that closes the streams and socket
         * and releases the session.
         */
        @Override
        public void run() {
            Peer peer = session.getPeer();

            DataOutputStream dos = null;
            DataInputStream dis = null;
            Socket socket = null;

            try {
                if (isRunning()) {
                    socket = new Socket();
                    // Both the connect and every later read wait at most 5000 ms. A peer that
                    // stays silent longer causes an exception that the outer catch reports as
                    // RESULT_GENERIC_EXCEPTION.
                    socket.connect(new InetSocketAddress(peer.getIp(), peer.getPort()), 5000);
                    socket.setSoTimeout(5000);


                    dos = new DataOutputStream(socket.getOutputStream());
                    dis = new DataInputStream(socket.getInputStream());

                    Packet metadataPacket = new Packet(Packet.PacketType.METADATA);
                    JSONObject payload = new JSONObject();
                    payload.put("peer_info", Peer.toJSON(manager.getThisDeviceInfo()));
                    // When no signature can be read, the metadata carries no signature object and
                    // segmentCount below stays -1.
                    ManifestUtils.ManifestSignature signature = P2pUtils.readManifestSignature(context, feedItem);
                    if (signature != null) {
                        JSONObject sigJson = new JSONObject();
                        sigJson.put("segment_count", signature.segmentCount);
                        sigJson.put("bitrate", signature.bitrate);
                        sigJson.put("encrypted", signature.encrypted);
                        payload.put("signature", sigJson);
                    }
                    JSONObject manifestJson = buildManifestJson(feedItem);
                    Logger.dd("P2PManager: Manifest JSON: " + manifestJson);
                    payload.put("manifest", manifestJson);
                    metadataPacket.setPayload(payload);
                    P2pUtils.writePacket(metadataPacket, dos);

                    Packet handshakeResponse = P2pUtils.readPacket(dis);
                    // A null error means the reply was accepted as the answer to METADATA. Any
                    // error text is sent back inside a cancel packet in the final else branch.
                    String error = P2pUtils.validateAckNak(handshakeResponse, Packet.PacketType.METADATA);
                    if (error == null) {
                        payload = handshakeResponse.getPayload();
                        // Only ACK starts the file transfer. Any other accepted reply is handled
                        // as a refusal that carries the peer's own message and code.
                        if (handshakeResponse.getType() == Packet.PacketType.ACK) {
                            List<FileAttributes> list = buildFileList(feedItem);
                            if (list != null && !list.isEmpty()) {
                                // The signature's segment count is the denominator for m3u8
                                // progress, and segmentNumber counts segments sent or skipped so
                                // far.
                                int segmentCount = -1;
                                if (signature != null)
                                    segmentCount = signature.segmentCount;
                                int segmentNumber = 0;
                                // The flag is checked before each file, so a cancel between files
                                // leaves the loop and reaches the cancel packet below.
                                for (int i = 0; isRunning() && i < list.size(); i++) {

                                    FileAttributes fileAttributes = list.get(i);
                                    Packet filePacket = new Packet(Packet.PacketType.FILE);

                                    JSONObject filePayload = new JSONObject();
                                    filePayload.put("file_name", fileAttributes.name);
                                    filePayload.put("file_type", fileAttributes.type.name());
                                    filePayload.put("file_length", new File(fileAttributes.absolutePath).length());
                                    // Only the final entry of the list carries true, which tells
                                    // the peer that no further FILE packet follows.
                                    filePayload.put("is_last_file", i == list.size() - 1);
                                    filePayload.put("extra_info", fileAttributes.extraInfo);
                                    filePacket.setPayload(filePayload);

                                    P2pUtils.writePacket(filePacket, dos);
                                    Packet fileResponse = P2pUtils.readPacket(dis);
                                    error = P2pUtils.validateAckNak(fileResponse, Packet.PacketType.FILE);
                                    if (error == null) {
                                        // The reply must first pass validateAckNak and then be
                                        // exactly an ACK; either failure leaves the error set and
                                        // is handled after this block.
                                        if ((error = P2pUtils.validatePacketType(fileResponse, Packet.PacketType.ACK)) == null) {
                                            // the peer may ask to skip the file or to resume it from an offset
                                            payload = fileResponse.getPayload();
                                            boolean skipFile = payload.optBoolean("skip_file", false);
                                            // The peer may ask to skip a file it already has or to
                                            // resume from an offset; without these keys the whole
                                            // file is sent from its start.
                                            long bytesOffset = payload.optLong("bytes_offset", 0);
                                            File file = new File(fileAttributes.absolutePath);
                                            if (!skipFile) {
                                                FileInputStream fis = null;
                                                try {
                                                    fis = new FileInputStream(file);

                                                    byte[] buffer = new byte[8096];
                                                    int read;
                                                    long sendBytes = 0;
                                                    // skip may move by fewer bytes than asked, so the
                                                    // header announces the bytes that will actually
                                                    // follow. For example, a 10000-byte file resumed at
                                                    // offset 4000 skips 4000 and announces 6000.
                                                    long actualBytesSkipped = fis.skip(bytesOffset);
                                                    EndOfStreamIdentifier.write(dos, EndOfStreamIdentifier.create(false, false, (file.length() - actualBytesSkipped)));
                                                    Logger.dd("P2PManager:actualBytesSkipped/bytesOffset = " + actualBytesSkipped + "/" + bytesOffset + " before starting write!");

                                                    // The flag is checked before every buffer read, so a
                                                    // cancel stops the stream partway and triggers the
                                                    // return below.
                                                    while (isRunning() && (read = fis.read(buffer, 0, buffer.length)) != -1) {
                                                        dos.write(buffer, 0, read);
                                                        sendBytes += read;
                                                        // mp4 progress is taken from bytes sent against the
                                                        // item's total size. For example, 2,048,000 sent of
                                                        // 8,192,000 gives 25, computed in long before the
                                                        // cast to int.
                                                        if (feedItem.getType().equals("mp4") && fileAttributes.type.equals(FileAttributes.Type.MAIN)) {
                                                            manager.fireSendProgressEvent(peer,
                                                                    session.getContentIdProviderPair().getContentId(),
                                                                    session.getContentIdProviderPair().getProvider(),
                                                                    (int) ((sendBytes * 100) / feedItem.getSize()));
                                                        }

                                                    }
                                                    // a file cut short by a cancel ends with the connection,
                                                    // as a packet after it would be read as file bytes
                                                    if (!isRunning()) {
                                                        return;
                                                    }
                                                    Logger.dd("P2PManager:Cumulative bytes written = " + sendBytes);
                                                    // m3u8 progress advances once per completed segment
                                                    // with integer division. For example, the third
                                                    // segment of 12 gives 3 * 100 / 12 = 25.
                                                    if (feedItem.getType().equals("m3u8") && fileAttributes.type.equals(FileAttributes.Type.SEGMENT)) {

                                                        segmentNumber++;
                                                        manager.fireSendProgressEvent(peer,
                                                                session.getContentIdProviderPair().getContentId(),
                                                                session.getContentIdProviderPair().getProvider(),
                                                                (segmentNumber * 100) / segmentCount);
                                                    }

                                                } catch (Exception e) {
                                                    // A read or write failure on a file is reported and
                                                    // ends the task at once, without a cancel or
                                                    // COMPLETE packet; the finally blocks still close
                                                    // the file and the socket.
                                                    reportSendFailure(peer, session.getContentIdProviderPair().getContentId(),
                                                            session.getContentIdProviderPair().getProvider(),
                                                            P2PEventListener.RESULT_GENERIC_EXCEPTION,
                                                            "Exception occurred while sending file " + file.getName() + ", message = " + e.getMessage());
                                                    return;
                                                } finally {
                                                    if (fis != null) {
                                                        // An IOException from this close propagates to the
                                                        // outer catch and is reported there as a generic
                                                        // failure.
                                                        fis.close();
                                                    }
                                                }
                                            } else {
                                                Logger.dd("P2PManager:Skipped file with fileAttributes = " + fileAttributes);
                                                // A skipped file still counts toward progress. A
                                                // skipped mp4 main file reports its full length
                                                // against the item size, which is normally 100.
                                                if ((feedItem.getType().equals("m3u8")
                                                        && fileAttributes.type.equals(FileAttributes.Type.SEGMENT))) {
                                                    segmentNumber++;
                                                    manager.fireSendProgressEvent(peer,
                                                            session.getContentIdProviderPair().getContentId(),
                                                            session.getContentIdProviderPair().getProvider(),
                                                            (segmentNumber * 100) / segmentCount);
                                                } else if ((feedItem.getType().equals("mp4") && fileAttributes.type.equals(FileAttributes.Type.MAIN))) {
                                                    manager.fireSendProgressEvent(peer,
                                                            session.getContentIdProviderPair().getContentId(),
                                                            session.getContentIdProviderPair().getProvider(),
                                                            (int) ((file.length() * 100) / feedItem.getSize()));
                                                }
                                            }
                                        }
                                    }

                                    // Set only when the peer's reply to this FILE packet failed
                                    // validation. The peer gets the reason in a cancel packet and
                                    // the send stops without trying the remaining files.
                                    if (error != null) {
                                        P2pUtils.writePacket(Packet.createCancel(error), dos);
                                        reportSendFailure(peer, session.getContentIdProviderPair().getContentId(),
                                                session.getContentIdProviderPair().getProvider(),
                                                P2PEventListener.RESULT_GENERIC_EXCEPTION,
                                                error + ", fileAttrbites: " + fileAttributes);
                                        return;
                                    }
                                }

                                // Still running here means every file was sent or skipped, so the
                                // peer gets COMPLETE. Otherwise the loop ended on a cancel between
                                // files, and only a cancel packet is sent, since cancelSend has
                                // already reported the failure.
                                if (isRunning()) {
                                    P2pUtils.writePacket(Packet.create(Packet.PacketType.COMPLETE), dos);
                                    manager.fireSendTransferCompleteEvent(peer, session.getContentIdProviderPair().getContentId(),
                                            session.getContentIdProviderPair().getProvider());

                                } else {
                                    P2pUtils.writePacket(Packet.createCancel("User cancelled"), dos);
                                }

                            } else {
                                // Reached when the list is empty; the peer is told to cancel and
                                // listeners get RESULT_NO_FILES_TO_SEND.
                                error = "No files associated with feed";
                                P2pUtils.writePacket(Packet.createCancel(error), dos);
                                reportSendFailure(peer, session.getContentIdProviderPair().getContentId(),
                                        session.getContentIdProviderPair().getProvider(),
                                        P2PEventListener.RESULT_NO_FILES_TO_SEND,
                                        error);

                            }

                        } else {
                            // The peer's message and code are passed on as given; without a code
                            // the failure is reported as RESULT_RECEIVE_CANCELLED.
                            error = payload.optString("message", null);
                            reportSendFailure(peer, session.getContentIdProviderPair().getContentId(),
                                    session.getContentIdProviderPair().getProvider(),
                                    payload.optInt("code", P2PEventListener.RESULT_RECEIVE_CANCELLED), error);
                        }

                    } else {
                        P2pUtils.writePacket(Packet.createCancel(error), dos);
                        reportSendFailure(peer, session.getContentIdProviderPair().getContentId(),
                                session.getContentIdProviderPair().getProvider(),
                                P2PEventListener.RESULT_GENERIC_EXCEPTION,
                                error);

                    }
                }
            } catch (Exception e) {
                // Catches connect and read timeouts, stream errors and JSON errors from anywhere
                // in the exchange and reports them with the exception's message.
                e.printStackTrace();
                reportSendFailure(peer, session.getContentIdProviderPair().getContentId(),
                        session.getContentIdProviderPair().getProvider(),
                        P2PEventListener.RESULT_GENERIC_EXCEPTION,
                        e.getMessage());
            } finally {
                // Each close has its own try, so a failure closing one stream still lets the
                // others and the socket close.
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The session is always released here, whether the send succeeded, failed or was
                // cancelled, so the same content can be sent to the same peer again. After a
                // cancel the key may already hold a new send of it, whose entry stays.
                removeSession(session, this);
            }

        }


        /**
         * Clears the flag; run sees it only at its next check, which is before a file, before a
         * buffer read or at the final step.
         */
        public synchronized void cancel() {
            this.running = false;
        }

        /**
         * Builds the manifest the receiver gets in the metadata packet. A JSONException stops
         * filling at the key that failed, and the partly filled object is still returned.
         */
        private JSONObject buildManifestJson(AnaFeedItem feedItem) {
            JSONObject json = new JSONObject();
            try {
                json.put("uniqueId", feedItem.getId());
                json.put("provider", feedItem.getProvider());
                json.put("title", feedItem.getTitle());
                json.put("summary", feedItem.getSummary());
                json.put("thumbFile", feedItem.getThumbFile());
                json.put("url", feedItem.getUrl());
                json.put("file", feedItem.getContentId());
                json.put("objectType", feedItem.getType());
                json.put("objectSize", feedItem.getSize());
                json.put("objectAttrs", "duration=" + feedItem.getDuration());
                json.put("catId", P2pUtils.splitToJsonArray(feedItem.getCategory()));
                json.put("timeStamp", feedItem.getCreationTimestamp());
                json.put("priority", feedItem.getPriority());
                // A null value leaves the key out of the object, so file_group, expireDate and
                // streams never appear in the manifest.
                json.put("file_group", null);
                json.put("sdkMetadataPassthrough", feedItem.getMetaData());
                json.put("expireDate", null);
                json.put("contentUniqueId", feedItem.getContentId());
                json.put("adServerUrl", feedItem.getAdServer());
                json.put("streams", null);
                json.put("sharedUrl", feedItem.getShareUrl());
                json.put("keyServerUrl", feedItem.getKeyServer());

                // Migrated content also carries db_metadata with the video file name and a source
                // path made relative for the receiving side.
                if (AnaFeedController.isMigratedContent(context, feedItem.getSourcePath())) {
                    JSONObject dbMetaDataJson = new JSONObject();
                    dbMetaDataJson.put("videofile", feedItem.getVideoFileName());
                    dbMetaDataJson.put("relative_source_path",
                            AnaFeedController.getRelativeSourcePath(feedItem.getSourcePath(), context));

                    json.put("db_metadata", dbMetaDataJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.e("P2PManager: getPCDManifestJSON, JSONException message = " + e.getMessage());
            }
            return json;
        }

        /**
         * Shares the task's lock with cancel, and the flag is also volatile, so a cancel made from
         * the caller's thread is seen by the pool thread.
         */
        private synchronized boolean isRunning() {
            return running;
        }
    }
}
