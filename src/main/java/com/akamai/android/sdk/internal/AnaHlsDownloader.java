/*
 * Downloads one HLS rendition of a feed item to local storage, acting as the MemoryBufferProcessor
 * that its HlsClient calls back with playlists, keys and segment data. startDownload opens the
 * temp manifest, which holds progress from earlier runs, then picks the variant nearest the
 * requested bitrate. processSegmentPlaylist counts segments and checks a stored signature, and
 * processBuffer writes each segment and its AES key to disk and records them for resume. When
 * stored plus new segments reach the playlist's count, or the duration limit stops the run,
 * generateCustomManifest writes a playlist pointing at local files and rewrites the master
 * playlist around it. finish sets the result flags, stops the client and wakes threads waiting on
 * this object.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.amplite.hls.HlsClient;
import com.akamai.android.amplite.hls.MemoryBufferProcessor;
import com.akamai.android.amplite.hls.VariantItem;
import com.akamai.android.amplite.media.AnaMediaPlayer;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.CommonUtils;
import com.akamai.android.sdk.util.ManifestUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class AnaHlsDownloader implements MemoryBufferProcessor {
	
	/**
	 * One AES key received through onKeyDownload: its URL, raw bytes, the local file name it is
	 * stored under and its IV. equals compares only the key bytes and, when both sides have one,
	 * the IV. Two keys with the same bytes are equal even if one IV is null, and an instance with
	 * null keyData equals nothing.
	 */
	public static class KeyInfo{
    	String keyUrl;
    	byte[] keyData;
    	String fileName;
    	String iv;
    	public KeyInfo(String keyUrl, byte[] keyData, String fileName, String iv){
    		this.keyUrl = keyUrl;
    		this.keyData = keyData;
    		this.fileName = fileName;
    		this.iv = iv;
    	}
    	
    	@Override
    	public boolean equals(Object o) {
    		boolean equal = false;
    		if ((o != null) && (o instanceof KeyInfo)){
    			KeyInfo k = (KeyInfo) o;
    			if ((keyData != null) && (k.keyData != null)){
    				equal = Arrays.equals(keyData, k.keyData);
    			}
    			
    			if (equal && (iv != null) && (k.iv != null)){
    				equal = iv.equals(k.iv);
    			}
    		}
    		
    		return equal;
    	}
    }
    
	/**
	 * Mutable text of one master-playlist entry, so that a STREAM-INF tag and the URI line after
	 * it can be built up and placed in the output as a single unit.
	 */
	private class ManifestLine{
    	StringBuilder text; 
    	
    	ManifestLine() {
    		text = new StringBuilder();
    	}
    }
    private HlsClient hlsClient;
    /**
     * These three flags are volatile because other threads poll them through isComplete,
     * isSucceeded and isMismatchDetected while the client's callbacks set them.
     */
    private volatile boolean downloadComplete;
    private volatile boolean mismatchDetected;
    private volatile boolean downloadSucceeded;
    private StringBuilder manifestBuilder;
	/**
	 * Segments recorded by earlier runs in the temp manifest. Together with downloadedSegments,
	 * which holds this run's segments, their combined size is compared with segmentCount to decide
	 * when the copy is complete.
	 */
	private List<ManifestUtils.SegmentInfo> manifestSegments;
	private List<ManifestUtils.SegmentInfo> downloadedSegments;
	private String baseUrl;
	/**
	 * Stays null until onMainPlaylistDownloaded runs. Whether it is set decides the stored
	 * playlist's file name and whether the master playlist is rewritten.
	 */
	private String mainPlaylist;
	private String segmentPlaylist;
	private String mediaPath;
	
	/**
	 * Holds -1 until startDownload picks a variant; processSegmentPlaylist and onKeyDownload
	 * ignore their calls while it is -1.
	 */
	private int bitrate = -1;
	private int segmentCount = 0;
	
	/**
	 * Indexed by the keyIndex that processBuffer receives. Each entry's file name ends in "_key_"
	 * plus its list position.
	 */
	private List<KeyInfo> keyInfos = new ArrayList<KeyInfo>();
	/**
	 * When set, storeManifest writes the playlist without calling finish(true), so the caller must
	 * end the download itself.
	 */
	private boolean deferCompletion;
	/**
	 * Sum of the durations of the segments stored so far, kept in the same units as maxDuration so
	 * downloadNextSegment can compare the two.
	 */
	private int durationDownloaded;
	private Context context;
	private AnaFeedItem feedItem;
	private HashMap<String, String> billingHeaders;
	private HashMap<String, String> requestHeaders;
	private ManifestUtils.TempManifestGenerator tempManifestGenerator;
	private AltMediaRenditionDownloadProcessor altRenditionDownloader;
	
	
	private AnaMediaPlayer.DRM_TYPE drmType = AnaMediaPlayer.DRM_TYPE.DRM_NONE;
	private File drmFile;
	private boolean segmentPlaylistProcessed;
	private volatile boolean sendStats = true;
	private long totalSize;
	private long startTime = 0;
	private long downloadedBytes;
	private long ttfb;
	private boolean resumable = false;
	private int maxDuration;
	/**
	 * File name and IV of the key currently in effect; processBuffer copies them into each
	 * SegmentInfo so the custom playlist can emit matching EXT-X-KEY lines.
	 */
	private String keyName = "";
	private String keyIv = "";
	
	private final String logTag = "HlsDownloader";
	private int policyReason;
	private AnaDownloadPolicyManager downloadPolicyManager;
	/**
	 * Stays -1 unless setLastErrorCode receives error code 7.
	 */
	private int httpErrorCode = -1;
	private boolean diskFull = false;
	
	/**
	 * Resolves the DRM type and media folder, then calls reset, which builds the HlsClient and the
	 * alternate-rendition downloader that startDownload relies on.
	 */
	public AnaHlsDownloader(Context context, AnaFeedItem feedItem, int maxDuration, HashMap<String, String> billingHeaders, HashMap<String, String> requestHeaders, boolean resumable){
		this.context = context;
		this.feedItem = feedItem;
		this.maxDuration = maxDuration;
		downloadPolicyManager = new AnaDownloadPolicyManager(this.context);
		drmType = AnaUtils.getDrmType(feedItem.getDrmType());
		this.billingHeaders = billingHeaders;
		this.requestHeaders = requestHeaders;
		this.resumable = resumable;
		this.mediaPath = VocUtils.getMediaPath(this.context, this.feedItem);
		reset();
	}
	
	public void setDeferCompletion(boolean deferCompletion){
		this.deferCompletion = deferCompletion;
	}

	/**
	 * The bitrate parameter shadows the field, and only the field receives the chosen variant.
	 * Example: a request of 800000 against variants 400000, 1200000 and 900000 first takes 400000
	 * (diff 400000). 1200000 ties at 400000 and is skipped, since a tie keeps the earlier variant,
	 * and 900000 (diff 100000) wins. An exact match stops the search at once.
	 */
	public void startDownload(String mainPlaylistUrl, int bitrate, int durationDownloaded, long totalSize){
		// The temp manifest must be loaded first, because it supplies manifestSegments and the
		// signature that processSegmentPlaylist checks.
		if (!initManifest()){
			finish(false);
			return;
		}
		this.totalSize = totalSize;
		// A value of -1 means nothing has been downloaded yet.
		this.durationDownloaded = (durationDownloaded==-1) ? 0 :durationDownloaded;
		VariantItem [] availBw = hlsClient.loadMainPlaylist(mainPlaylistUrl);
		Logger.dd(logTag + ": available bandwidths: " + Arrays.toString(availBw));
		if( (availBw == null) || (availBw.length == 0)){
			Logger.e(logTag + ": There was an error while trying to load the master playlists or the playlist was empty");
			finish(false);
			return;
		}
		// Non-positive requests fall back to 1048576 bits per second.
		if(bitrate <= 0){
			bitrate = 1024*1024;
		}
		int diff = Integer.MAX_VALUE;
		int currDiff;
		for (VariantItem iter : availBw){
			int b = iter.getBitrate();
			currDiff = Math.abs(bitrate - b);
			if (currDiff < diff){
				this.bitrate = b;
				if (currDiff == 0){
					break;
				}
				diff = currDiff;
			}
		}

		if(this.bitrate < 0){
			Logger.e(logTag + ": There was an error while trying to set the starting bitrate");
			finish(false);
			return;
		}

		Logger.d(logTag + ": Selected bitrate: " + this.bitrate);
		// startTime is the reference point for the elapsed times that processBuffer reports with
		// its download stats.
		startTime = System.currentTimeMillis();//keep the download start time
		// The caller's durationDownloaded is passed exactly as given, including -1, rather than
		// the normalized field.
		hlsClient.start(this.bitrate, -1, -1, durationDownloaded, true);
	}
	
	/**
	 * This downloader has no bandwidth, queue or netsession figures to report, so these interface
	 * hooks return fixed values, and getType reports 1.
	 */
	@Override
	public boolean forceBufferProcessing() {
		return false;
	}

	@Override
	public int getBandwidth() {
		return 0;
	}

	@Override
	public int getBuffersInQueue() {
		return 0;
	}

	@Override
	public int getNetsessionMode() {
		return 0;
	}

	@Override
	public int getType() {
		return 1;
	}

	/**
	 * Clears the per-download state and builds a fresh HlsClient wired to a new
	 * alternate-rendition processor. The chosen bitrate and manifestSegments are not cleared here;
	 * manifestSegments is reloaded by initManifest.
	 */
	public void reset(){
		
		mismatchDetected = downloadComplete = downloadSucceeded = false;
		manifestBuilder = new StringBuilder();
		hlsClient = new HlsClient(this);
		altRenditionDownloader = new AltMediaRenditionDownloadProcessor(this.context, this.feedItem, maxDuration, this);
		hlsClient.setAltRenditionDownloader(altRenditionDownloader);
		totalSize = downloadedBytes = 0;
		durationDownloaded = 0;
		downloadedSegments = new ArrayList<ManifestUtils.SegmentInfo>();
		keyName = keyIv = "";
		segmentPlaylistProcessed = false;
		segmentPlaylist = "";
		segmentCount = 0;
		keyInfos.clear();
		
	}
	
	public boolean isMismatchDetected() {
		return mismatchDetected;
	}

	/**
	 * Opens the temp manifest for this feed's video file and takes the segments it records from
	 * earlier runs. Any exception yields false, and startDownload then finishes as failed.
	 */
	private boolean initManifest() {
		try{
			tempManifestGenerator = new ManifestUtils.TempManifestGenerator(mediaPath, feedItem.getVideoFileName());
			tempManifestGenerator.init();
			manifestSegments = tempManifestGenerator.getManifest();
			return true;
		}catch(Exception e){
			Logger.e(logTag + ": init failed: tempManifestGen", e);
			return false;
		}
	}
	
	void finish(boolean success) {
		// Every caller passes true when the copy was stored and false on an error, stop or policy
		// break, and ResourceDownloadRunnable reads it back through isSucceeded().
		// A signature mismatch never counts as complete, even when finish is reached through the
		// normal path.
		this.downloadComplete = !mismatchDetected;
		this.downloadSucceeded = success;
		// Stopping the client ends further callbacks for this download.
		if (hlsClient != null) {
			hlsClient.stop(true);
		}
		if (tempManifestGenerator != null) {
			tempManifestGenerator.closeQuietly();
			// The temp manifest is deleted only once the copy is stored with every segment
			// accounted for; partial progress is kept so a later run can resume.
			if (success && (manifestSegments.size() + downloadedSegments.size() == segmentCount)) {
				tempManifestGenerator.delete();
			}
		}
		
		// Wakes any thread blocked in wait() on this downloader, such as one polling isComplete.
		synchronized(this) {
			notifyAll();
		}
	}
	
	public boolean isComplete(){
		return downloadComplete;
	}

	public boolean isSucceeded(){
		return downloadSucceeded;
	}
	
	@Override
	public boolean processBuffer(String url, byte[] data, int crc,
			boolean isTextTrack, boolean endOfMedia, int segmentStart,
			int mediaType, int segmentIndex, boolean discontinuity,
			int duration, String keyUrl, int keyIndex) {
		// Called once for each fetched segment. Returning false tells the client to stop, and
		// every false path has already called finish(false).
		KeyInfo keyInfo = null;
		BufferedOutputStream out = null;
		/*Key handling - Start*/
		if (getDrmType() == AnaMediaPlayer.DRM_TYPE.DRM_NONE && !TextUtils.isEmpty(keyUrl)) {
			//keyInfos may not hold an entry for this index yet
			try{keyInfo = keyInfos.get(keyIndex);}catch(Exception e){Logger.dd(logTag + ": processBuffer, keyListSz: " + keyInfos.size() + ", keyIdx: " + keyIndex + ", keyUrl: " + keyUrl);};
			// For streams with no DRM system, a key URL means AES-128 encryption, and keyIndex
			// must point at a key already delivered through onKeyDownload.
			if (keyInfo == null) {
				Logger.e(logTag + ": Missing key info for URL: " + keyUrl);
				finish(false);
				return false;
			}
			// storeKey writes the key file when needed and sets keyName and keyIv, which are then
			// recorded with this segment.
			if(!storeKey(keyInfo)) {
				Logger.e(logTag + ": Unable to save key: " + keyUrl);
				finish(false);
				return false;
			}
		}
		 /*Key handling - End*/
		 
		int segmentEnd = segmentStart + duration - 1;
		// The segment file name carries the start and end of its range, e.g. segmentStart 100 and
		// duration 10 give "<video>_100_109"; the same name is recorded in the temp manifest so
		// the segment can be found again on resume.
		File segFile = new File(mediaPath + feedItem.getVideoFileName() + "_" + segmentStart + "_" + segmentEnd);
		try{
			out = new BufferedOutputStream(new FileOutputStream(segFile));
			out.write(data);
			out.flush();
			// The segment enters the temp manifest only after its bytes are written, so a resumed
			// run never lists a half-written file.
			tempManifestGenerator.addSegment(segFile.getName());
			ManifestUtils.SegmentInfo info = new ManifestUtils.SegmentInfo();
			info.keyName = keyName;
			info.segmentName = segFile.getName();
			info.iv = keyIv;
			downloadedSegments.add(info);
			totalSize += data.length;
			long downloadCompleted = System.currentTimeMillis();//the current download time. 
			//average the total expected size based on the number of segments downloaded
			long approximateAssetSize = feedItem.getSize() * (segmentIndex + 1) / segmentCount;// 1 padded since segmentIndex starts from 0
			if (sendStats) {
				AnaUtils.sendDownloadData(context, feedItem.getId(), approximateAssetSize, (downloadCompleted - startTime));
			}
			downloadedBytes += data.length;
			durationDownloaded += duration;
		}catch(Exception e){
			Logger.e(logTag + ": processBuffer - Exception Saving segment: " + e);
			//free space is reported in GB
			if (AnaDiskUtils.freeMemory(segFile.getAbsolutePath()) * (1024f * 1024f * 1024f) < data.length) {
				diskFull = true;
			}
			// The failed file is renamed to a timestamped name and that name is deleted.
			File partFile = new File (segFile.getAbsolutePath() + System.currentTimeMillis()); 
			segFile.renameTo(partFile);	//rename the corrupt file before deleting it
			partFile.delete();
			finish(false);
			return false;
		}finally{
			// Any failure while closing is ignored, including the case where the stream was never
			// opened.
			try{out.flush();out.close();}catch(Exception e1){}
		}
		// If we have downloaded all segments, 
		// then we can write the custom manifest now.
		if (downloadedSegments.size() + manifestSegments.size() == segmentCount) {
			Logger.dd(logTag + ": Generating Custom manifest...");
			generateCustomManifest(true);
		}
		return true;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	/**
	 * Rebuilds the segment playlist line by line. KEY, EXTINF and BYTERANGE tags are held until
	 * the next URI line, the FAXS-CM tag is pointed at the local DRM file, and other tags are
	 * copied as they are. Each URI line takes the next stored segment, first from earlier runs and
	 * then from this run, in playlist order. Stored segments get their local name, and the rest
	 * keep their remote URL made absolute.
	 */
	private void generateCustomManifest(boolean completed){
		String manifestLines[] = segmentPlaylist.split("[\\r\\n]+"); //out of caution windows lines are handled as well, \n is not enough
		Iterator<ManifestUtils.SegmentInfo> manifestIterator = manifestSegments.iterator();
		Iterator<ManifestUtils.SegmentInfo> downloadIterator = downloadedSegments.iterator();
		String drmLine = "";
		String extLine = "";
		String byteRangeLine = "";
		String keyLine = "";
		String prevKeyLine = "";
		String currKeyLine = "";
		// The query string is cut from baseUrl so that relative segment paths are joined to its
		// path.
		if(baseUrl.contains("?")){
			baseUrl = baseUrl.substring(0, baseUrl.indexOf('?'));
		}
		int baseUrlLen = baseUrl.length();
		for (String line : manifestLines){
			if(line.startsWith("#")){
				if(line.startsWith("#EXT-X-KEY")){
					keyLine = line;
				}else if(line.startsWith("#EXTINF")){
					extLine = line;
				}else if(line.startsWith("#EXT-X-FAXS-CM")){
					drmLine = rewriteDrmLine(line);
					if (TextUtils.isEmpty(drmLine)) {
						Logger.e(logTag + ": Can't form DRM line, original: " + line + ", drmFile: " + drmFile);
						finish(false);
						return;
					}
					
					manifestBuilder.append(drmLine).append('\n');
				}else if (line.startsWith("#EXT-X-BYTERANGE")){
					byteRangeLine = line;
				}else{
					manifestBuilder.append(line).append('\n');
				}
				
			}else{
				ManifestUtils.SegmentInfo sInfo = null;
				try{sInfo = manifestIterator.next();}catch(Exception e){}
				if(sInfo == null){
					try{sInfo = downloadIterator.next();}catch(Exception e){}
				}
				// For DRM streams, the source EXT-X-KEY tag is repeated before every segment,
				// whether local or remote.
				if (getDrmType() != AnaMediaPlayer.DRM_TYPE.DRM_NONE) {
					if(!TextUtils.isEmpty(keyLine)){ //propagate the EXT-X-KEY
						manifestBuilder.append(keyLine).append('\n');
					}
				}
				if(sInfo != null){
					Logger.dd(logTag + ": Segment PATH on disk = " + sInfo.segmentName);
					// prevKeyLine holds back a key line identical to the one already written, so
					// runs of segments sharing a key get a single tag.
					if ((getDrmType() == AnaMediaPlayer.DRM_TYPE.DRM_NONE) && (!TextUtils.isEmpty(sInfo.keyName))) {
						String keyInfoLine = buildKeyLine(sInfo);
						if (!keyInfoLine.equals(prevKeyLine)) {
							manifestBuilder.append(keyInfoLine).append('\n');
							prevKeyLine = keyInfoLine;
						}
					}
					if(!TextUtils.isEmpty(extLine)){
						manifestBuilder.append(extLine).append('\n');
					}
					// No BYTERANGE line is written for a stored segment.
					manifestBuilder.append(sInfo.segmentName).append('\n');
				} else {
					// A remote segment gets the key tag that preceded it, or else the one carried
					// over from the previous segment, which is written once and then cleared.
					if (getDrmType() == AnaMediaPlayer.DRM_TYPE.DRM_NONE){
						if (!TextUtils.isEmpty(keyLine)) {
							manifestBuilder.append(keyLine).append('\n');
						} else if (!TextUtils.isEmpty(currKeyLine)) {
							manifestBuilder.append(currKeyLine).append('\n');
							currKeyLine = "";
						}
					}
					if(!TextUtils.isEmpty(extLine)){
						manifestBuilder.append(extLine).append('\n');
						extLine = "";
					}
					if(!TextUtils.isEmpty(byteRangeLine)){
						manifestBuilder.append(byteRangeLine).append('\n');
						byteRangeLine = "";
					}
					
					if(!line.startsWith("http")){//http handling
						String segmentPath = "";
						if(baseUrl.charAt(baseUrlLen-1) == '/'){
							segmentPath = baseUrl + line;
						}else{
							//lastIndexOf('/') returns 6 for "http://"
							int slashIndex = baseUrl.lastIndexOf('/');
							if(line.charAt(0) == '/'){
								int offset = baseUrl.indexOf("//") + 2;//skip to the domain start
								segmentPath = baseUrl.substring(0, baseUrl.indexOf('/', offset)) + line;
							}else if(slashIndex > 6){//check for "slash" afters "http://"
								segmentPath = baseUrl.substring(0, slashIndex) + "/" + line;
							}else{
								segmentPath = baseUrl + "/" + line;
							}
						}
						line = segmentPath;
					}
					Logger.dd(logTag + ": Segment ABSOLUTE http path = " + line);
					manifestBuilder.append(line).append('\n');
				}
				// When no new key tag came before this segment, the previous key stays current;
				// the pending key and EXTINF lines are then cleared for the next segment.
				keyLine = (TextUtils.isEmpty(keyLine)) ? currKeyLine : keyLine;
				currKeyLine = keyLine;
				keyLine = extLine = ""; //Clear both for next key-segment
			}

		}
		
		// The stored file gets a variant name only when a master playlist was seen, and
		// writeMasterManifest then points that playlist at it.
		boolean isVariantManifest = (mainPlaylist != null);
		String storedManifest = storeManifest(manifestBuilder.toString(), isVariantManifest);
		writeMasterManifest(storedManifest, completed);
	}
	/**
	 * Rewrites the master playlist at the video file's path. The chosen bandwidth's entry points
	 * at the local playlist, and the other variants are kept with absolute URIs only when
	 * completed is false. The local entry is inserted where the first kept variant sits, so it
	 * comes first among the variants. Without a master playlist nothing is written here, because
	 * storeManifest has already used that path.
	 */
	private void writeMasterManifest(String manifestAbsPath, boolean completed) {
		String line = "";
		//write the new manifest over the default one
		File masterManifest = new File (mediaPath + feedItem.getVideoFileName());
			ArrayList<ManifestLine> stripSRLines = new ArrayList<ManifestLine>();
			File partFile = null;
			boolean appendSegRendLines = false;
            ManifestLine currManifestItem = null;
            String prevLine = "";
            int index = -1;
            	BufferedWriter os = null;
				try {
					if (!TextUtils.isEmpty(mainPlaylist)) {
	            		BufferedReader in = new BufferedReader (new StringReader(mainPlaylist));
	            		//The code below is to strip the Apple segment rendition 
	            		//lines and attach the custom manifest url back to the variant manifest URL.
                        while(((line = in.readLine()) != null)) {
                         	if(line.contains("#EXT-X-STREAM-INF")) {
                         		currManifestItem = new ManifestLine();
                         		Map<String, Object> attrs = new HashMap<String, Object>();
                         		parseAttributes(line, attrs);
                         		// A STREAM-INF line with no bandwidth value makes parseInt throw;
                         		// the catch logs it and the master file is left unwritten.
                         		int bw = Integer.parseInt((String) attrs.get("bandwidth"));
                         		if (bitrate == bw){
                         			currManifestItem.text.append(line).append("\n");
                         			appendSegRendLines = true;
                         		}else{
                         			if(!completed){
                         				currManifestItem.text.append(line).append("\n");
                         			}
                         			appendSegRendLines = false;
                         		}
                         		
                         	} else if (line.contains("#")){
                                // Media rendition URIs are made absolute before the tag is kept,
                                // since the rewritten master playlist sits in local storage.
                                if (line.contains("#EXT-X-MEDIA")){
                                	//try to rewrite before saving
                                	line = resolveAttributeUrl(line, "uri");                              	
                                }
                                currManifestItem  = new ManifestLine();
                                currManifestItem.text.append(line).append("\n");
                                stripSRLines.add(currManifestItem);
                            } 
                            else {
                                // Segment Rendition must be found now.
                                // Start from here.
                                if(prevLine.contains("#EXT-X-STREAM-INF")){
                                	if (currManifestItem != null){
                                		if(appendSegRendLines){
                                			currManifestItem.text.append(manifestAbsPath).append("\n");
                                			if (index != -1){
                                				stripSRLines.add(index, currManifestItem);
                                			} else {
                                				stripSRLines.add(currManifestItem);
                                			}
                                		} else {
                                			if (!completed){
                                				//we have to replace the child settings and provide URI to variant manifest.
                         						String segRenditionLine = line;
                         						if (!line.contains("://")) {
                         							segRenditionLine = hlsClient.getAbsoluteUrlPath(line);
                         						} 
                         						currManifestItem.text.append(segRenditionLine).append("\n");
                         						stripSRLines.add(currManifestItem);
                         						if(index == -1){
                         							index = stripSRLines.size() - 1;
                         						}
                                			}
                                		}
                                		
                                	} else {
                                		//logging error
                                		Logger.e("HlsDownloaderUnexpected error: current manifest element is null!");
                                	}
                         			
                         		} 
                                else {
                                	currManifestItem = new ManifestLine();
                                	currManifestItem.text.append(line).append("\n");
                                	stripSRLines.add(currManifestItem);
                                }
                            }
                            prevLine = line;
                        }
                        
                        in.close();
                        // Lines go to a timestamped file that is then renamed over the master; the
                        // delete only has an effect when the rename failed.
                        partFile = new File (masterManifest.getAbsolutePath() + System.currentTimeMillis());
                        os = new BufferedWriter(new FileWriter(partFile));
                        for(ManifestLine mItem : stripSRLines){
                        	os.write(mItem.text.toString());
                        }
						os.flush();
						partFile.renameTo(masterManifest);
		            	partFile.delete();
					}
				} catch (Exception e) {
					Logger.e("HlsDownloader Exception in generateMasterManifestFile: " + e);
				} finally {
					// Threads waiting on the alternate-rendition downloader are woken on both
					// success and failure.
					if (altRenditionDownloader != null) {
						synchronized (altRenditionDownloader) {
							altRenditionDownloader.notifyAll();
						}
					}
					try{os.close();}catch(Exception innerE){}    			
				}		
	}
	
	/**
	 * Replaces the first place the parsed attribute value appears in the line with the absolute
	 * URL from the client. The line is returned unchanged when the value is missing, cannot be
	 * found in the line, or cannot be cut out of it.
	 */
	private String resolveAttributeUrl(String line, String  attr) {
		if (TextUtils.isEmpty(attr) || (TextUtils.isEmpty(line))){
			return line;
		}
		attr = attr.toLowerCase(); 
		Map<String, Object> attrs = new HashMap<String, Object>();
		parseAttributes(line, attrs);
		String attrOrigPath = (String) attrs.get(attr);
		// an entry without the attribute, e.g. closed captions without a URI, is kept as it is
		if (attrOrigPath == null) {
			return line;
		}
		String attrAbsolutePath = hlsClient.getAbsoluteUrlPath(attrOrigPath);
		int index = line.indexOf(attrOrigPath);
        if (index == -1){
            return line;
        } 
        String resolvedUrl = line;
        try {
        	resolvedUrl = line.substring(0, index) + attrAbsolutePath + line.substring(index + attrOrigPath.length());
        }catch(StringIndexOutOfBoundsException e) {
        	//cover the case where the manifest is buggy and the index of the attribute is wrong
        }
        return resolvedUrl;
	}
	
	/**
	 * Example: with a DRM file named "v.drm", "#EXT-X-FAXS-CM:URI=\"remote.drm\",X=1" becomes
	 * "#EXT-X-FAXS-CM:URI=\"v.drm\",X=1". An empty result is returned when the DRM file is missing
	 * or empty, or when URI=" or its closing quote is absent, and the caller then fails the
	 * download.
	 */
	private String rewriteDrmLine(String drmLine) {
		String newDrmLine = "";
		if ((drmFile == null) || (!drmFile.exists()) || (drmFile.length() == 0)){
			Logger.e("HlsDownloader: DRM file is empty or does not exists");
			return newDrmLine;
		}
		int index = drmLine.indexOf("URI=\"");
        if (index != -1) {
        	String drmLinePrefix = new StringBuilder().append(drmLine.substring(0, index+5)).append(drmFile.getName()).append("\"").toString();
            int postIndex = drmLine.indexOf("\"", index+5); //search for the post double quote, index + 5 is the current index +5 (for the string URI=\" )
            if (postIndex != -1) {
            	newDrmLine = new StringBuilder().append(drmLinePrefix).append(drmLine.substring(postIndex + 1)).toString();
            }
        }
		return newDrmLine;
	}

	/**
	 * Example: keyName "movie_key_0" with no IV gives #EXT-X-KEY:METHOD=AES-128,URI="movie_key_0".
	 * A stored IV is appended as ",IV=" followed by the value exactly as it was stored.
	 */
	String buildKeyLine(ManifestUtils.SegmentInfo sInfo) {
		StringBuilder builder = new StringBuilder ("#EXT-X-KEY:METHOD=AES-128,");
		builder.append("URI=\"").append(sInfo.keyName).append("\"");
		String keyLine = builder.toString();
		if (!TextUtils.isEmpty(sInfo.iv)) {
			keyLine = new StringBuilder(keyLine).append(",").append("IV=").append(sInfo.iv).toString();
		}
		return keyLine;
	}

	/**
	 * Returns true at once when this key's file name is already the current keyName. If a file
	 * with the same name exists, the newest file whose name contains it is reused when its bytes
	 * match. Otherwise the key is written under the name plus "_" and the session id. Each new
	 * file is recorded in the temp manifest with its IV.
	 */
	private boolean storeKey(KeyInfo keyInfoItem){
		if ((keyInfoItem == null) || (keyInfoItem.keyData == null)) {
			return false;
		}
		if ((keyName != null) && (keyName.equals(keyInfoItem.fileName))){
			return true;
		}
		boolean bRes; 
		BufferedOutputStream out = null;
		String downloadPath = AnaUtils.getAppDownloadPath(context);
		File currentKeyFile = new File(downloadPath + keyInfoItem.fileName);
		try{
        	//If a key file with this name already exists, compare the latest matching file with the key in memory.
        	//If there is a match then we use the key file on disk, otherwise we generate a new unique key file.
            if(currentKeyFile.exists()){
            	File keyFileLatest = findLatestFile(keyInfoItem.fileName);
            	if(keyMatches(keyFileLatest, keyInfoItem)){
            		keyName = keyFileLatest.getName();
            		keyIv = keyInfoItem.iv;
            		return true;
                }
                currentKeyFile = new File(downloadPath + keyInfoItem.fileName + "_" + tempManifestGenerator.sessionId);
            }
        	out = new BufferedOutputStream(new FileOutputStream(currentKeyFile));
            out.write(keyInfoItem.keyData);
            out.flush();
            tempManifestGenerator.addKey(currentKeyFile.getName(), keyInfoItem.iv);
            keyName = currentKeyFile.getName();
            keyIv = keyInfoItem.iv;
            bRes = true;
        }catch(Exception e){
            Logger.e(logTag + ": storeKey - Exception: " + e);
            File partFile = new File (currentKeyFile.getAbsolutePath() + System.currentTimeMillis()); 
            currentKeyFile.renameTo(partFile); //rename for delete
            partFile.delete();
            bRes = false;
        }finally{
        	try{out.flush();out.close();}catch(Exception e1){}
        }
        return bRes;
	}
	
	/**
	 * Every file in the download folder whose name contains fileName is a candidate, including
	 * suffixed copies, and the one modified most recently wins. Returns null when the folder is
	 * missing or nothing matches.
	 */
	File findLatestFile(String fileName){

		File dir = new File(AnaUtils.getAppDownloadPath(context));
		File selectedFile = null;
		if (dir.exists() && dir.isDirectory()){
			long ts = Long.MIN_VALUE;
			File [] entries = dir.listFiles();
			if(entries != null){
				for (File f : entries){
	                if(!f.getName().contains(fileName)){
	                        continue;
	                }
	                long lm = f.lastModified();
	                if (lm > ts){
	                        ts = lm;
	                        selectedFile = f;
	                }

	        	}
			}
		}
		return selectedFile;
	}
	
	/**
	 * A file that cannot be read counts as a mismatch.
	 */
	boolean keyMatches(File keyFile, KeyInfo keyInfoItem) {
		byte[] expectedKey = CommonUtils.readFileToByteArray(keyFile);
		byte[] keyFromMem = keyInfoItem.keyData;
		return (expectedKey != null) && Arrays.equals(expectedKey, keyFromMem);
	}
	
	/**
	 * Single playlists are written under the video file name, and variant playlists under
	 * "<video>_variant_<bitrate>.m3u8". The bare file name is returned even after a failed write,
	 * and it becomes the URI in the master playlist.
	 */
	private String storeManifest(String manifest, boolean variantManifest){
		Logger.dd(logTag + ": Manifest generated = " + manifest);
        File rawCopy = new File(mediaPath + feedItem.getVideoFileName());
        if (variantManifest) {
            rawCopy = new File(mediaPath + feedItem.getVideoFileName() + "_variant_" + bitrate + ".m3u8");
        }
        BufferedOutputStream out = null;
        try{
            out = new BufferedOutputStream(new FileOutputStream(rawCopy));
            out.write(manifest.getBytes());
            out.flush();
            out.close();
            if (!deferCompletion) {
            	finish(true);
            }
        }catch(Exception e){
            Logger.e(logTag + ": storeManifest - Exception: ", e);
            try{out.close();}catch(Exception e1){}
            File partFile = new File (rawCopy.getAbsolutePath() + System.currentTimeMillis()); 
            rawCopy.renameTo(partFile); //rename for delete
            partFile.delete();
            finish(false);
        }
        return rawCopy.getName();
	}
	
	/**
	 * Turning sendStats off stops processBuffer from reporting further progress for segments still
	 * in flight.
	 */
	public void stop() {
		Logger.d(logTag + ": Stopping HLS download");
		sendStats = false;
		if (hlsClient != null) {
			hlsClient.stop(true);
		}
		finish(false);
	}
	
	/**
	 * Only error code 7 records the HTTP status for getHttpErrorCode, and every code ends the
	 * download as failed.
	 */
	public void setLastErrorCode(int errorCode, int httpErrorCode) {
		Logger.e(logTag + ": setLastErrorCode - " + errorCode + ", httpErrorCode = " + httpErrorCode);
		switch (errorCode) {
		case 7:
			this.httpErrorCode = httpErrorCode;
			break;
		}
		finish(false);
	}
	
	public int getHttpErrorCode() {
		return httpErrorCode;
	}

	/**
	 * Runs once per download, under this object's lock. Each EXTINF counts as a segment and any
	 * EXT-X-KEY marks the playlist encrypted. These values and the bitrate form a signature
	 * compared with the one a previous run stored. On a mismatch the stored files are deleted and
	 * the run is marked as a mismatch; a first run stores its signature.
	 */
	public  void processSegmentPlaylist(String baseUrl, String playlistString) {
		
		//bitrate == -1 indicate reset state
		synchronized (this) {
			if (segmentPlaylistProcessed || (bitrate == -1)) {
				return;
			}
			
			segmentPlaylistProcessed = true;
			this.baseUrl = baseUrl;
			Logger.dd(logTag + ": Base URL = " + this.baseUrl);
			Logger.dd(logTag + ": Segment playlist = " + playlistString);
			if (TextUtils.isEmpty(playlistString)) {
				Logger.e(logTag + ": processSegmentPlaylist - Playlist data is empty!!!");
				finish(false);
				return;
			}
			segmentPlaylist = playlistString;
			String manifestLines[] = playlistString.split("[\\r\\n]+"); //out of caution windows lines are handled as well, \n is not enough
			segmentCount = 0;
			boolean drm = false;
			for (String line: manifestLines) {
				if(line.startsWith("#EXTINF")){
					segmentCount++;
				} else if (line.startsWith("#EXT-X-KEY")) {
					drm = true;
				}
			}
			
			ManifestUtils.ManifestSignature segmentPlaylistSig = new ManifestUtils.ManifestSignature();
			segmentPlaylistSig.encrypted = drm;
			segmentPlaylistSig.segmentCount = segmentCount;
			segmentPlaylistSig.bitrate = bitrate;
			ManifestUtils.ManifestSignature existingSignature = tempManifestGenerator.getSignature();
			if (existingSignature != null) {
				if (!existingSignature.equals(segmentPlaylistSig)) {
					Logger.dd(logTag + ": Signature mismatch, curr = " + segmentPlaylistSig + ", prev = " + existingSignature);
					AnaFeedController.deleteFeedInFileSystem(context, feedItem, false, false);
					mismatchDetected = true;
					finish(false);
				} else {
					Logger.dd(logTag + ": Signature matches...");
				}
			} else {
				tempManifestGenerator.addSignature(segmentPlaylistSig);
			}
			
			Logger.d(logTag + ": Number of segments = " + segmentCount);
			
			// If we have downloaded all segments, then we can write the custom manifest now.
			if (segmentPlaylistProcessed && (manifestSegments.size() + downloadedSegments.size() == segmentCount)) {
				Logger.d(logTag + ": Generating Custom manifest...");
				generateCustomManifest(true);
			}
		}
	}

	/**
	 * The text is decoded with the platform default charset and kept for writeMasterManifest; null
	 * data is ignored.
	 */
	public  void onMainPlaylistDownloaded(String masterPlaylistUrl, byte[] data) {
		if (data == null) {
			return;
		}
		mainPlaylist = new String(data);
	}

	public AnaMediaPlayer.DRM_TYPE getDrmType() {
		return drmType;
	}
	
	/**
	 * Asked before each segment, and returning false stops the download. A policy refusal stores
	 * its reason and fails the run. Otherwise, with maxDuration 600 and 590 already stored, segLen
	 * 10 continues because 600 is not over the limit. segLen 11 writes a partial playlist, keeping
	 * the other variants, and stops.
	 */
	public boolean downloadNextSegment(int segLen) {
		//check for long-form duration
		//also see startDownload()
		int policyReason = downloadPolicyManager.isDownloadPermitted();
		if (policyReason == AnaDownloadPolicyManager.POLICY_OK) {
			if ((maxDuration > 0) && (durationDownloaded + segLen > maxDuration)) {
				Logger.d(logTag + ": Reached max. duration for long form content...Generating Custom manifest");
				generateCustomManifest(false);
				return false;
			}
		} else {
			setPolicyReason(policyReason);
			String reason = AnaDownloadPolicyManager.getPolicyDescription(policyReason);
			Logger.d(logTag + ": downloadNextSegment: Out of policy break, reason: " + reason);
			finish(false);
			return false;
		}
		return true;
	}
	
	void setPolicyReason(int policyReason) {
		this.policyReason = policyReason;
	}
	
	int getPolicyReason() {
		return policyReason;
	}
	
	public void onKeyDownload(String keyUrl, byte[] keyData, String iv) {
		//bitrate == -1 indicate reset state
		if(bitrate == -1){
			return;
		}
		synchronized (this) {
			// The index in the name is the list position this key is about to take, which is the
			// position processBuffer later reads through keyInfos.get(keyIndex).
			String fileName = feedItem.getVideoFileName() + "_key_" + keyInfos.size();
			
			keyInfos.add(new KeyInfo(keyUrl, keyData, fileName, iv));
		}
	}

	public HashMap<String, String> getBillingHeaders() {
		return billingHeaders;
	}

	/**
	 * Only successful results write anything. One DRM type writes a fixed status value to the
	 * feed's row by its id URI. DRM_OTHER writes its mapped status and updates drmType only when
	 * it differs from the current type.
	 */
	public void setDrmKeyStatus(boolean success, AnaMediaPlayer.DRM_TYPE drmType) {
	    Logger.d(logTag + ": setDrmKeyStatus " + feedItem.getUrl() + " " + success);
	    ContentValues values = new ContentValues();
	    if (success) {
	      if (drmType == AnaMediaPlayer.DRM_TYPE.VERIMATRIX) {
	        values.put("drmstatus", 65537);
	        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS + "/" + feedItem.getId()), values, null, null);
	      }else if((drmType == AnaMediaPlayer.DRM_TYPE.DRM_OTHER) && (this.drmType != drmType)){
	        this.drmType = drmType;
	        values.put("drmstatus", AnaUtils.getDrmStatus(drmType));
	        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, values, "_id=?", new String [] {feedItem.getId()});
	      }
	    }
	}
	
	/**
	 * A copy is made on each call so the cookies attached for this URL do not end up in the shared
	 * request headers.
	 */
	@Override
	public HashMap<String, String> getRequestHeaders(String url) {
		HashMap<String, String> clonedMap = new HashMap<String, String>(requestHeaders);
		ResourceDownloadRunnable.attachCookies(url, "", clonedMap);
		return clonedMap; 
	}

	@Override
	public void updateCookies(String url, Map<String, List<String>> headerFields) {
		// Response cookies are saved in the shared cookie manager; a bad URL or any other error is
		// ignored.
		try{AnaCookieManager.getInstance().put(new URI(url), headerFields);}catch(Exception e){}
	}
	
	/**
	 * Sets drmType, then writes the data to "<video>.drm" only if that file does not exist yet,
	 * returning true without any write when it does. The bytes go to a temp file first, and only
	 * on success is the feed row updated with the file path and status before the temp file is
	 * renamed into place.
	 */
	public boolean storeDrmData(byte[] drmData, AnaMediaPlayer.DRM_TYPE dataType) {
		if (drmData == null){
			return false;
		}
		this.drmType = dataType;
		drmFile = new File(AnaUtils.getAppDownloadPath(context) + feedItem.getVideoFileName() + ".drm");
		if(!drmFile.exists())
		{
			File tempDrm = new File(AnaUtils.getAppDownloadPath(context) + "temp_drm_" + System.currentTimeMillis());
			BufferedOutputStream out = null;
			boolean error = false;
			try{
				out = new BufferedOutputStream(new FileOutputStream(tempDrm));
				out.write(drmData);
				out.flush();
            }catch(Exception e){
	            Logger.e(logTag + ": storeDrmData - Exception: " + e);
	            error = true;
	            //remove old file
	            File partFile = new File (tempDrm.getAbsolutePath() + System.currentTimeMillis());
	            tempDrm.renameTo(partFile); //rename for delete
	            partFile.delete();
	            return false;
            }finally{
            	try{out.flush();out.close();}catch(Exception e1){}
            	if(!error) {
            		ContentValues values = new ContentValues(1);
            		values.put("drmfile", drmFile.getAbsolutePath());
            		values.put("drmstatus", AnaUtils.getDrmStatus(dataType));
                    context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, values, "_id=?", new String[]{feedItem.getId()});
                    tempDrm.renameTo(drmFile);
            	}
            }
        }
        return true;
	}
	
	
	/**
	 * The value is stored as given, and getTtfb reads it back.
	 */
	public void setTTFB(long firstByteReceivedTime){
		this.ttfb = firstByteReceivedTime;
	}
	
	public long getTtfb() {
		return this.ttfb;
	}
	
	/**
	 * Fills the map with the line's attributes using the client's parser, which the bandwidth and
	 * URI lookups in this class depend on.
	 */
	void parseAttributes(String line, Map<String, Object> attributes) {
        hlsClient.parseLineAttributes(line, attributes);
    }
	
	/**
	 * Set only when saving a segment failed and free space was smaller than that segment.
	 */
	public boolean isDiskFull() {
		return this.diskFull;
	}
	
	/**
	 * Returns the variant bitrate chosen by startDownload, or -1 before one is chosen.
	 */
	protected int getBitrate() {
		return bitrate;
	}
}
