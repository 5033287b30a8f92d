/*
 * Receives one content item that a peer pushes over a socket, writes its files to local storage
 * and keeps the feed database and download status broadcasts in step. A receive first reads a
 * METADATA packet, builds a peer/content key for the listener, and runs checks: already
 * downloaded, disk space, user interest, and a free download slot. It then answers with an ACK or
 * a NAK carrying a reason code. After an ACK it loops over FILE packets: each gets an ACK with a
 * skip flag and the length already on disk, then raw bytes framed by an EndOfStreamIdentifier. The
 * receiving flag, cleared by cancel() from another thread, is checked throughout, and the finally
 * block closes the streams, notifies the listener and frees the slot.
 */
package com.akamai.android.sdk.p2p;

import android.content.ContentValues;
import android.net.Uri;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocDownloadStatusReceiver;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.internal.AnaDownloadPolicyManager;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.internal.ContentIdProviderPair;
import com.akamai.android.sdk.internal.DownloadStatusUpdater;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.p2p.Packet.PacketType;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Receives file(s) over this device.
 */
class DefaultPayloadReceiver implements PayloadReceiver {
    /**
     * Set true at the start of each receive and cleared by cancel(); every loop checks it, so a
     * cancel stops the transfer at the next chunk or file boundary.
     */
    private volatile boolean receiving;
    /**
     * Supplies the Android context, the question whether the user wants the content, and the
     * progress, failure and completion events.
     */
    private P2PManager manager;
    /**
     * Optional; asked once per receive whether a transfer may go ahead, and told through
     * onReceiveDone when the receive ends, on every exit path.
     */
    private PayloadReceiver.OnContentPeerKeyUpdatedListener contentPeerKeyListener;
    /**
     * Key of the transfer being handled; set once the metadata is parsed and handed to
     * onReceiveDone in the finally block.
     */
    private PeerContentKey currentPeerKey = null;

    DefaultPayloadReceiver(P2PManager manager) {
        this.manager = manager;
    }

    /**
     * Receiver over device.
     *
     * @param socket Socket from which files are to be received and read.
     */
    @Override
    public void receive(Socket socket) {
        // Setting the flag here lets a receiver be used again after a cancel; a cancel issued
        // before this line has no effect on this receive.
        this.receiving = true;
        AnaFeedItem itemToDownload = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(this.manager.getContext());
        String provider = null;
        String mainContentId = null;
        String nakMessage;
        Peer sourcePeer = null;
        boolean registered = false; // this receive holds the item's download slot

        try {
            if (isReceiving()) {
                // Five-second read timeout: a stalled peer makes a read throw, which ends in the
                // outer catch as a generic failure.
                socket.setSoTimeout(5000);

                dis = new DataInputStream(socket.getInputStream());  // Data Input Stream from the sender
                dos = new DataOutputStream(socket.getOutputStream());  // Data Output Stream to the sender

                Packet metadataPacket = P2pUtils.readPacket(dis);
                // validatePacketType returns null when the packet is of the expected type, else a
                // message; any other first packet is answered with CANCEL.
                nakMessage = P2pUtils.validatePacketType(metadataPacket, PacketType.METADATA);
                if (nakMessage != null) {
                    P2pUtils.writePacket(Packet.createCancel(nakMessage), dos);
                    // No content ids are known yet, so the failure is reported with nulls.
                    reportReceiveFailure(null, null, null, P2PEventListener.RESULT_GENERIC_EXCEPTION, nakMessage);
                    return;
                }

                JSONObject metadataPayload = metadataPacket.getPayload();
                // create the peer key
                JSONObject peerInfo = metadataPayload.optJSONObject("peer_info");
                // The signature object is optional and only read for its segment_count.
                JSONObject signaturePayload = metadataPayload.optJSONObject("signature");

                // create the content key
                JSONObject manifest = metadataPayload.optJSONObject("manifest");
                // A missing manifest object makes this call throw a NullPointerException, which
                // the outer catch reports as a generic failure.
                mainContentId = manifest.optString("contentUniqueId");
                if (mainContentId == null || mainContentId.isEmpty()) {
                    // fall back to the file name when no content id is given
                    mainContentId = manifest.optString("file");
                }
                provider = manifest.optString("provider");
                // getLong and getString throw when the key is absent, aborting before any ACK is
                // sent; objectSize is later the denominator for mp4 progress.
                long objectSize = manifest.getLong("objectSize");
                String objectType = manifest.getString("objectType");
                // Narrows the type by substring, for example "video/mp4" becomes "mp4"; "m3u8" is
                // tested first, so it wins if both appear, and other values are kept unchanged and
                // get no progress events.
                if (objectType.contains("m3u8")) {
                    objectType = "m3u8";
                } else if (objectType.contains("mpd")) {
                    objectType = "mpd";
                } else if (objectType.contains("mp4")) {
                    objectType = "mp4";
                }
                sourcePeer = Peer.fromJSON(peerInfo);
                currentPeerKey = new PeerContentKey(sourcePeer, new ContentIdProviderPair(provider, mainContentId));

                if (contentPeerKeyListener != null) {
                    // The listener returns false to refuse this peer/content pair.
                    boolean isReceivingAllowed = contentPeerKeyListener.onContentPeerKeyUpdated(currentPeerKey);
                    if (!isReceivingAllowed) {
                        // the same content is already being received: refuse it with a NAK carrying 13
                        nakMessage = "Already receiving same content over P2P.";
                        Packet nak = Packet.createNak(PacketType.METADATA, nakMessage);
                        nak.getPayload().put("code", P2PEventListener.RESULT_RECEIVING_SAME_CONTENT);
                        P2pUtils.writePacket(nak, dos);
                        // only the event: the item's files are the other transfer's
                        this.manager.fireReceiveFailedEvent(sourcePeer, mainContentId, provider, P2PEventListener.RESULT_RECEIVING_SAME_CONTENT, new Throwable(nakMessage));
                        return;
                    }
                }

                // Figure out apt reject packet and reason
                Packet packetToWrite = null;
                // userInterested doubles as "accepted so far": each check below runs only while it
                // is true, and the first failing one sets the code and message the NAK carries.
                boolean userInterested = true;
                int rejectErrorCode = -1;
                String rejectMsg = null;
                itemToDownload = AnaFeedController.getAnaFeedItemFromContentIdAndProvider(this.manager.getContext(), mainContentId, provider);
                // A ready item is refused with RESULT_CONTENT_ALREADY_DOWNLOADED; a not-ready one
                // goes on to the next checks.
                if (itemToDownload != null && itemToDownload.isResourceReady()) {
                    userInterested = false;
                    rejectMsg = "Content already downloaded.";
                    rejectErrorCode = P2PEventListener.RESULT_CONTENT_ALREADY_DOWNLOADED;
                }

                if (userInterested) {
                    // check disk space available; a running background download keeps its files
                    if (itemToDownload != null && downloadManager.getRunnable(itemToDownload.getId()) == null) {
                        // Passes the existing not-ready item to deleteFeedInFileSystem unless the
                        // download manager holds a runnable for it.
                        AnaFeedController.deleteFeedInFileSystem(this.manager.getContext(), itemToDownload, false, false);
                    }
                    AnaDownloadPolicyManager adpm = new AnaDownloadPolicyManager(this.manager.getContext());
                    String resultPath = VocUtils.getMediaPath(this.manager.getContext(), itemToDownload);
                    String internalPath = AnaDiskUtils.getInternalStoragePath(this.manager.getContext());
                    // Exact string comparison tells the space check whether the target is internal
                    // storage.
                    boolean isResOnIntStorage = internalPath.equals(resultPath);
                    boolean spaceAvailable = AnaDiskUtils.isCacheStorageAvailable(objectSize, resultPath, this.manager.getContext(), isResOnIntStorage);
                    if (!spaceAvailable) {
                        userInterested = false;
                        rejectErrorCode = P2PEventListener.RESULT_SPACE_NOT_AVAILABLE;
                        rejectMsg = "Not enough space";
                    }

                    // check if user is interested in this content
                    if (userInterested) {
                        // Reached only when the content is not already ready and space is
                        // available.
                        userInterested = this.manager.onReceiveContent(mainContentId, provider, sourcePeer);
                        if (!userInterested) {
                            rejectErrorCode = P2PEventListener.RESULT_USER_NOT_INTERESTED;
                            rejectMsg = "User not interested";
                        }
                    }
                }

                if (userInterested) {
                    // Writes the manifest into the feed database; for new content the item is then
                    // looked up by the manifest's uniqueId rather than by content id.
                    AnaServiceUtil.parseFeedJSONAndUpdateDb(this.manager.getContext(), manifest);
                    if (itemToDownload == null) {
                        itemToDownload = VocUtils.getFeedItemById(this.manager.getContext(), manifest.getString("uniqueId"));
                        if (itemToDownload == null) {
                            userInterested = false;
                            rejectErrorCode = P2PEventListener.RESULT_GENERIC_EXCEPTION;
                            rejectMsg = "Unable to parse/insert metadata";
                            packetToWrite = Packet.createNak(PacketType.METADATA, "Unable to parse/insert metadata");
                        }
                    }
                    if (userInterested) {
                        // addRunnable returns false when the item already has a slot, such as a
                        // background download; holding the slot here keeps other downloads of this
                        // item out during the transfer.
                        if (!downloadManager.addRunnable(itemToDownload.getId(), null)) {
                            userInterested = false;
                            rejectErrorCode = P2PEventListener.RESULT_RECEIVING_SAME_CONTENT;
                            rejectMsg = "Already downloading same content through background downloads.";
                            packetToWrite = Packet.createNak(PacketType.METADATA, "Already downloading same content through background downloads.");
                        } else {
                            registered = true;
                            // The metadata ACK carries no skip flag and a length of 0.
                            packetToWrite = Packet.createAck(PacketType.METADATA, false, 0L);
                        }
                    }
                } else {
                    packetToWrite = Packet.createNak(PacketType.METADATA, rejectMsg);
                }

                if (!userInterested) {
                    // the sender reports the refusal with this code
                    packetToWrite.getPayload().put("code", rejectErrorCode);
                }
                P2pUtils.writePacket(packetToWrite, dos);
                if (!userInterested) {
                    // a refused item was not received here: its files and state stay as they are
                    this.manager.fireReceiveFailedEvent(sourcePeer, mainContentId, provider, rejectErrorCode, new Throwable(rejectMsg));
                    return;
                }

                // Recomputed now that the item exists; files without db metadata land under this
                // path.
                String resultPath = VocUtils.getMediaPath(this.manager.getContext(), itemToDownload);

                // When db_metadata is present, MAIN and SEGMENT files go under a content root
                // joined with relative_source_path instead of the media path.
                JSONObject metadataDb = manifest.optJSONObject("db_metadata");
                boolean metadataDBPresent = false;
                String filePath = "";
                String videoFileValue = "";
                String sourcePath = null;
                String contentRoot = null;

                if (metadataDb != null) {
                    filePath = metadataDb.optString("relative_source_path");
                    videoFileValue = metadataDb.optString("videofile");
                    metadataDBPresent = true;
                    ArrayList<String> configPaths = AnaUtils.getAllContentPaths(manager.getContext());

                    // The first configured content path is the root; paths are joined by plain
                    // concatenation, so "/data/content/" plus "show1/" gives
                    // "/data/content/show1/" and the root must end with a separator.
                    if (configPaths.size() > 0) {
                        contentRoot = configPaths.get(0);
                        sourcePath = contentRoot + filePath;
                    } else {
                        // With no configured path, a "downloads/" folder under the media path is
                        // created and registered through VocConfigBuilder with the full set of
                        // paths.
                        sourcePath = resultPath + "downloads/";
                        contentRoot = sourcePath;

                        //Create the directory if not found
                        File downloadsDir = new File(sourcePath);
                        if (!downloadsDir.exists()) {
                            downloadsDir.mkdirs();
                        }

                        //Add downloads folder to VOC config
                        configPaths.add(sourcePath);
                        VocConfigBuilder vocConfigBuilder = new VocConfigBuilder(manager.getContext());
                        vocConfigBuilder.addContentPaths(new HashSet<String>(configPaths));

                        sourcePath = sourcePath + filePath;
                    }

                    ContentValues values = new ContentValues();
                    values.put("sourcePath", sourcePath);
                    values.put("videofile", videoFileValue);
                    // Stores the source path and video file on the feed record before any file
                    // arrives.
                    upsertFeedRecord(mainContentId, provider, values);
                }

                // The manifest's uniqueId keys the status broadcasts; getString throws if it is
                // absent.
                String itemId = manifest.getString("uniqueId");

                int totalSegmentCount = -1;
                int fileCount = 0;
                long cumulativeBytesRead = 0;

                try {
                    if (signaturePayload != null) {
                        // get info about number of segment files to be received
                        totalSegmentCount = signaturePayload.getInt("segment_count");
                    }
                    AnaFeedController.markForDownload(manager.getContext(), new String[]{itemId});
                } catch (Exception e) {
                    // The metadata ACK has already gone out, so the sender only learns of this
                    // failure when the socket closes.
                    reportReceiveFailure(sourcePeer, mainContentId, provider, P2PEventListener.RESULT_GENERIC_EXCEPTION,
                            "Exception occurred: error message = " + e.getMessage());
                    return;
                }
                DownloadStatusUpdater.onFeedDownloadStarted(manager.getContext(), itemToDownload);
                long timestamp = System.currentTimeMillis();
                // Each pass handles one file: read its FILE packet, resolve the destination, reply
                // with an ACK, then read the EOSI and the bytes; the loop ends on COMPLETE, on the
                // last-file flag or on cancel.
                while (isReceiving()) {
                    Packet packetReceived = P2pUtils.readPacket(dis);

                    if (packetReceived != null) {
                        // A COMPLETE packet is acknowledged and ends the loop even before a file
                        // flagged as last arrives.
                        if (packetReceived.getType().matches(PacketType.COMPLETE)) {
                            packetToWrite = Packet.createAck(PacketType.COMPLETE, false, 0L);
                            P2pUtils.writePacket(packetToWrite, dos);
                            break;
                        }
                    }

                    // Anything other than a FILE packet here aborts the transfer with a CANCEL.
                    nakMessage = P2pUtils.validatePacketType(packetReceived, PacketType.FILE);
                    if (nakMessage != null) {
                        P2pUtils.writePacket(Packet.createCancel(nakMessage), dos);
                        reportReceiveFailure(sourcePeer, mainContentId, provider, P2PEventListener.RESULT_GENERIC_EXCEPTION, nakMessage);
                        return;
                    }

                    JSONObject filePayload = packetReceived.getPayload();
                    String relativeFileName = filePayload.optString("file_name");
                    String fileType = filePayload.optString("file_type");
                    long totalFileLength = filePayload.optLong("file_length", 0);
                    boolean isLastFile = filePayload.optBoolean("is_last_file", false);
                    // valueOf throws IllegalArgumentException for an empty or unknown file_type,
                    // which the outer catch reports.
                    FileAttributes.Type type = FileAttributes.Type.valueOf(fileType);
                    File fileToBeWritten = null;
                    String baseDir = null;

                    // MAIN and SEGMENT files go under the content source path when db metadata
                    // exists, else the media path; THUMB always goes under the media path; KEY
                    // goes under the app download path plus relative_source_path, which is ""
                    // without db metadata.
                    switch (type) {
                        case MAIN:
                        case SEGMENT:
                            if (metadataDBPresent) {
                                baseDir = contentRoot;
                                fileToBeWritten = new File(sourcePath + relativeFileName);
                            } else {
                                baseDir = resultPath;
                                fileToBeWritten = new File(resultPath + relativeFileName);
                            }
                            break;
                        case THUMB:
                            baseDir = resultPath;
                            fileToBeWritten = new File(resultPath + relativeFileName);
                            break;
                        case KEY:
                            baseDir = AnaUtils.getAppDownloadPath(this.manager.getContext());
                            fileToBeWritten = new File(baseDir + filePath + relativeFileName);
                            break;
                        default:
                            break;
                    }

                    // Compares canonical paths, so a file_name such as "../x" that resolves
                    // outside baseDir cancels the whole transfer.
                    if (fileToBeWritten != null && !isWithinDirectory(baseDir, fileToBeWritten)) {
                        nakMessage = "Invalid file name " + relativeFileName;
                        P2pUtils.writePacket(Packet.createCancel(nakMessage), dos);
                        reportReceiveFailure(sourcePeer, mainContentId, provider, P2PEventListener.RESULT_GENERIC_EXCEPTION, nakMessage);
                        return;
                    }

                    // compare the length on disk with the announced length and accordingly set the skip flag
                    boolean skipFile = false;
                    long fileSizeFound = 0;
                    // A missing file is created, so fileSizeFound stays 0 and the whole file is
                    // requested.
                    if (!fileToBeWritten.exists()) {
                        P2pUtils.ensureFileExists(fileToBeWritten);
                        Logger.dd("P2PManager:File " + fileToBeWritten.getName() + "doesn't exist, totalFileLength = " + totalFileLength);
                    } else {
                        fileSizeFound = fileToBeWritten.length();
                        Logger.dd("P2PManager:File " + fileToBeWritten.getName() + "exists,  file length = " + fileSizeFound
                                + ", totalFileLength = " + totalFileLength);
                    }

                    // Resume rule: announced 10,000 with 10,000 on disk skips the file; 4,000 on
                    // disk sends an ACK with 4,000 and appends what follows; an announced length
                    // of 0 is always skipped.
                    if (totalFileLength <= fileSizeFound) {
                        skipFile = true;
                        Logger.dd("P2PManager:File " + fileToBeWritten.getName() + "skipped");
                    }

                    // send 'ack' with the skip flag and the length already on disk
                    packetToWrite = Packet.createAck(PacketType.FILE, skipFile, fileSizeFound);
                    P2pUtils.writePacket(packetToWrite, dos);

                    if (!skipFile) {
                        byte[] buffer = new byte[8096];
                        // The EOSI precedes the raw bytes and gives their count; null means it
                        // could not be read.
                        EndOfStreamIdentifier eosi = EndOfStreamIdentifier.read(dis);
                        if (eosi == null) {
                            reportReceiveFailure(sourcePeer, mainContentId, provider, P2PEventListener.RESULT_GENERIC_EXCEPTION, "Couldn't read EOSI!");
                            return;
                        }
                        // Identify whether the stream is a packet or a file by using EOSI
                        if (!eosi.isPacket()) {
                            // Read to the buffer until you have size bytes i.e, while you have not read the entire file
                            long bytesToRead = eosi.getSize();
                            long bytesRead = 0;
                            int bytesCurrentlyRead;
                            // log, write to file
                            FileOutputStream fileOutputStream = null;
                            int bytesReadInForLoop;

                            // With a size of 0 the first read asks for 0 bytes and the loop leaves
                            // at once.
                            if (bytesToRead >= buffer.length) {
                                bytesReadInForLoop = buffer.length;
                            } else {
                                bytesReadInForLoop = (int) bytesToRead;
                            }

                            try {
                                // Appends when part of the file is already on disk, otherwise
                                // overwrites it.
                                fileOutputStream = new FileOutputStream(fileToBeWritten, fileSizeFound > 0);

                                Logger.dd("P2PManager:File " + fileToBeWritten.getName() + " to be written now, bytesToRead = " + bytesToRead);
                                while (isReceiving() &&
                                        (bytesCurrentlyRead = dis.read(buffer, 0, bytesReadInForLoop)) != -1) {

                                    fileOutputStream.write(buffer, 0, bytesCurrentlyRead);
                                    bytesRead += bytesCurrentlyRead;

                                    // mp4 progress per chunk is a share of objectSize, for example
                                    // 5,000,000 of 20,000,000 gives 25; bytesRead counts only this
                                    // stream, not bytes already on disk.
                                    if (objectType.equals("mp4")) {
                                        if (type == FileAttributes.Type.MAIN) {
                                            this.manager.fireReceiveProgressEvent(sourcePeer, mainContentId, provider, (int) (bytesRead * 100 / objectSize));
                                            DownloadStatusUpdater.onFeedDownloadStatus(manager.getContext(), itemId, bytesRead, objectSize - bytesRead, 0);
                                        }
                                    }

                                    // read may return fewer bytes than asked, so the cap is
                                    // recomputed from what is still missing on each pass.
                                    long bytesLeft = bytesToRead - bytesRead;
                                    if (bytesLeft > 0) {
                                        if (bytesLeft >= buffer.length) {
                                            bytesReadInForLoop = buffer.length;
                                        } else {
                                            bytesReadInForLoop = (int) bytesLeft;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                // A short stream is an error only while still receiving; a cancel
                                // mid-file leaves quietly and is reported after the loop.
                                if (isReceiving() && bytesRead < bytesToRead) {
                                    throw new IOException("Stream ended after " + bytesRead + " of " + bytesToRead + " bytes");
                                }

                                Logger.dd("P2PManager:Cumulative bytes read = " + bytesRead);
                                // m3u8 progress counts finished segments, for example 3 of 12
                                // gives 25, and the byte count uses the file's full length on
                                // disk.
                                if (objectType.equals("m3u8") && type == FileAttributes.Type.SEGMENT) {
                                    fileCount++;
                                    cumulativeBytesRead += fileToBeWritten.length();
                                    this.manager.fireReceiveProgressEvent(sourcePeer, mainContentId, provider, fileCount * 100 / totalSegmentCount);
                                    DownloadStatusUpdater.onFeedDownloadStatus(manager.getContext(), itemId, cumulativeBytesRead, objectSize - cumulativeBytesRead, 0);
                                }

                            } catch (Exception e) {
                                reportReceiveFailure(sourcePeer, mainContentId, provider, P2PEventListener.RESULT_GENERIC_EXCEPTION,
                                        "Exception occurred while receiving file " + fileToBeWritten.getName() + ", message = " + e.getMessage());
                                return;
                            } finally {
                                if (fileOutputStream != null) {
                                    // An IOException from close escapes to the outer catch.
                                    fileOutputStream.close();
                                }
                            }

                        } else {
                            // An EOSI marking a packet where file bytes were expected aborts the
                            // transfer.
                            reportReceiveFailure(sourcePeer, mainContentId, provider, P2PEventListener.RESULT_GENERIC_EXCEPTION, "Following stream not a file");
                            return;
                        }
                    } else {
                        // Skipped files still advance progress, so resumed transfers report the
                        // parts already on disk.
                        if (objectType.equals("m3u8") && type == FileAttributes.Type.SEGMENT) {
                            fileCount++;
                            cumulativeBytesRead += fileToBeWritten.length();
                            this.manager.fireReceiveProgressEvent(sourcePeer, mainContentId, provider, fileCount * 100 / totalSegmentCount);
                            DownloadStatusUpdater.onFeedDownloadStatus(manager.getContext(), itemId, cumulativeBytesRead, objectSize - cumulativeBytesRead, 0);
                        } else if (objectType.equals("mp4") && type == FileAttributes.Type.MAIN) {
                            cumulativeBytesRead += fileToBeWritten.length();
                            this.manager.fireReceiveProgressEvent(sourcePeer, mainContentId, provider, (int) (fileToBeWritten.length() * 100 / objectSize));
                            DownloadStatusUpdater.onFeedDownloadStatus(manager.getContext(), itemId, cumulativeBytesRead, objectSize - cumulativeBytesRead, 0);
                        }
                    }

                    // The last-file flag ends the loop without waiting for a COMPLETE packet.
                    if (!isReceiving() || isLastFile) {
                        break;
                    }
                }

                // receive completed
                Logger.d("P2PManager: After receiving all files, took " + (System.currentTimeMillis() - timestamp));
                // The outcome depends only on the flag: still receiving means complete, otherwise
                // the item is recorded as paused.
                if (isReceiving()) {
                    this.manager.fireReceiveTransferCompleteEvent(sourcePeer, mainContentId, provider);
                    // mark the feed as resource ready.
                    ContentValues values = new ContentValues();
                    // resourceready makes a later offer of the same content be refused as already
                    // downloaded.
                    values.put("resourceready", true);
                    values.put("syncPending", 1);
                    values.put("status", 0);
                    // With db metadata the source path was stored before the loop; without it the
                    // media path is stored now.
                    if (!metadataDBPresent) {
                        values.put("sourcePath", resultPath);
                    }
                    upsertFeedRecord(mainContentId, provider, values);
                    DownloadStatusUpdater.onFeedDownloadCompleted(this.manager.getContext(), itemId, VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_COMPLETED);
                } else {
                    // The failure report runs before the paused record is written, so the item is
                    // passed to deleteFeedInFileSystem first.
                    reportReceiveFailure(sourcePeer, mainContentId, provider, P2PEventListener.RESULT_RECEIVE_CANCELLED, "User cancelled receive");
                    ContentValues values = new ContentValues();
                    values.put("paused", true);
                    values.put("syncPending", 1);
                    values.put("status", 0);
                    upsertFeedRecord(mainContentId, provider, values);
                    DownloadStatusUpdater.onFeedDownloadFailed(this.manager.getContext(), itemId, VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED, "User cancelled");
                }
            }
        } catch (Exception e) {
            // Timeouts, JSON errors and I/O failures all end here and are reported with whatever
            // ids were parsed so far, which may be null.
            e.printStackTrace();
            reportReceiveFailure(sourcePeer, mainContentId, provider, P2PEventListener.RESULT_GENERIC_EXCEPTION, e.getMessage());
        } finally {
            // Closing a socket's stream also closes the socket, so the peer sees the connection
            // end on every exit path.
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

            // Runs on every path, including the refusal of a duplicate, so the listener can
            // release the key.
            if (this.contentPeerKeyListener != null) {
                this.contentPeerKeyListener.onReceiveDone(this.currentPeerKey);
            }
            // The slot is freed only when this call took it, so a refusal caused by a background
            // download leaves that download's slot alone.
            if (registered) {
                downloadManager.removeFeed(itemToDownload.getId(), false);
            }
        }
    }

    /**
     * @return Whether payload receiver has been cancelled or not.
     * True -> Payload receive has not been cancelled.
     */
    private synchronized boolean isReceiving() {
        // Synchronized with cancel() so the flag is read and written under the same lock.
        return receiving;
    }

    @Override
    public synchronized void cancel() {
        // A receive notices this at its next check, between chunks or between files; a blocked
        // read still waits up to the five-second timeout.
        this.receiving = false;
    }

    @Override
    public void setListener(OnContentPeerKeyUpdatedListener listener) {
        // Read at the start of the metadata checks and again in the finally block, so it should be
        // set before receive is called.
        this.contentPeerKeyListener = listener;
    }

    private static boolean isWithinDirectory(String baseDir, File file) throws IOException {
        // A null base is treated as "", which resolves to the working directory; canonicalization
        // may throw IOException.
        String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
        // The trailing separator keeps "/data/app" from accepting "/data/app2/f".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private void upsertFeedRecord(String contentId, String provider, ContentValues values) {

        // Looks the record up by content id and provider, inserts the values as a new row when
        // none exists, else updates that row through its item-id URI.
        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItemFromContentIdAndProvider(manager.getContext(), contentId, provider);
        if (feedItem == null) {
            manager.getContext().getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDS, values);
        } else {
            String itemId = feedItem.getId();
            manager.getContext().getContentResolver().update(Uri.withAppendedPath(
                    AnaProviderContract.CONTENT_URI_FEEDS, itemId), values, null, null);
        }
    }

    private void reportReceiveFailure(Peer sourcePeer, String contentId, String provider, int errorCode, String errorMessage) {
        // Fires the event and logs, then for an existing not-ready item passes it to
        // deleteFeedInFileSystem and broadcasts the failure with the same message.
        this.manager.fireReceiveFailedEvent(sourcePeer, contentId, provider, errorCode, new Throwable(errorMessage));
        Logger.e("P2PManager: Receive failed with error message = " + errorMessage);

        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItemFromContentIdAndProvider(this.manager.getContext(), contentId, provider);
        // a ready item is not what failed: its files stay
        if (feedItem == null || feedItem.isResourceReady()) {
            return;
        }
        AnaFeedController.deleteFeedInFileSystem(this.manager.getContext(), feedItem, false, false);
        DownloadStatusUpdater.onFeedDownloadFailed(this.manager.getContext(), feedItem.getId(), VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_UNKNOWN, errorMessage);
    }
}
