/*
 * Downloads an HLS alternative audio rendition to local storage and rewrites its playlists for
 * offline playback, acting as a callback of an AnaHlsDownloader. processSegmentPlaylist must run
 * first: it keeps the media playlist text and counts its segments. onKeyDownload collects keys in
 * arrival order, and processBuffer writes each segment, plus its key, to disk and records it in a
 * list. When every counted segment is saved, or downloadNextSegment finds the duration cap would
 * be exceeded, buildSegmentManifest writes a local media playlist and updateMasterManifest points
 * the matching EXT-X-MEDIA entry at it. Failures end the download through
 * downloader.finish(false).
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.amplite.hls.MemoryBufferProcessor;
import com.akamai.android.amplite.media.AnaMediaPlayer.DRM_TYPE;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Buffer processor that stores the segments of an alternative audio rendition
 * on disk and rewrites the media and master playlists to point to them.
 */
public class AltMediaRenditionDownloadProcessor implements MemoryBufferProcessor {

    private final String tag = AltMediaRenditionDownloadProcessor.class
			.getSimpleName();
	
	private AnaFeedItem feedItem;
	/**
	 * A value of zero or less disables the duration cap in downloadNextSegment.
	 */
	private int maxContentDuration; // for long form
	/**
	 * Segments written so far; compared with totalSegments to detect the end of the rendition.
	 */
	private int savedSegmentCount = 0;
	/**
	 * Name of the stored media playlist, set by buildSegmentManifest and substituted into the
	 * master manifest's URI attribute.
	 */
	private String manifestName;
	/**
	 * Key file currently in effect, set by storeKey and stamped together with keyIv on every
	 * segment saved after it; null until an encrypted segment arrives.
	 */
	private String keyFileName;
	private String keyIv;
	/**
	 * Saved segments in download order; buildSegmentManifest pairs them with the playlist's URI
	 * lines in that same order.
	 */
	private ArrayList<ManifestUtils.SegmentInfo> segments = new ArrayList<ManifestUtils.SegmentInfo>();
	private String baseUrl;
	private String playlistText;
	private int totalSegments;
	/**
	 * Keys in the order onKeyDownload received them; processBuffer looks them up by keyIndex.
	 */
	private List<AnaHlsDownloader.KeyInfo> keys = new ArrayList<AnaHlsDownloader.KeyInfo>();
	/**
	 * Sum of saved segment durations, compared in downloadNextSegment against maxContentDuration.
	 */
	private int accumulatedDuration = 0;
	private AnaHlsDownloader downloader = null;
    private Context context;
    private String mediaPath;
	
	private final AnaDownloadPolicyManager policyManager;

	
	public AltMediaRenditionDownloadProcessor(Context context, AnaFeedItem feed, int maxContentDuration, AnaHlsDownloader downloader) {
		this.context = context;
		this.feedItem = feed;
		this.maxContentDuration = maxContentDuration;
		this.downloader = downloader;
        this.mediaPath = VocUtils.getMediaPath(this.context, feed);
		this.policyManager = new AnaDownloadPolicyManager(context);
	}

	/**
	 * Saves one downloaded segment as "<video>_aud_<start>_<end>" under the media path, where end
	 * is startTime + duration - 1, so startTime 30 and duration 6 give "_aud_30_35". Returns true
	 * to keep downloading, and false on any failure or once the last counted segment is saved and
	 * the playlists are written.
	 */
	@Override
	public boolean processBuffer(String url, byte[] data, int crc,
			boolean isTextTrack, boolean endOfMedia, int startTime, int mediaType,
			int segmentIndex, boolean discontinuity, int duration, String keyBaseUrl, int keyIndex) {
		
		Log.e(tag, "processBuffer: url = " + url);
		
		if (!TextUtils.isEmpty(keyBaseUrl)) {
			// The segment is encrypted; its key was downloaded earlier and is looked up by index.
			AnaHlsDownloader.KeyInfo key = null;
			// An index beyond the list throws, is logged, and leaves key null, so the download
			// fails just below.
			try {
				key = keys.get(keyIndex);
			} catch (Exception e) {
				Logger.dd(tag + ": processBuffer, keyListSz: " + keys.size() + ", keyIdx: " + keyIndex + ", keyUrl: " + keyBaseUrl);
			}
			if (key == null) {
				Logger.e(tag + ": Missing key info for URL: " + keyBaseUrl);
				downloader.finish(false);
				return false;
			} 
			if (!storeKey(key)) {
				Logger.e(tag + ": Unable to save key: " + keyBaseUrl);
				downloader.finish(false);
				return false;
			}
		} 
		
		int end = startTime + duration - 1;
		
		File segmentPath = new File(mediaPath + feedItem.getVideoFileName() + "_aud_" + startTime + "_" + end);
		BufferedOutputStream out = null;
		
		try {
			out = new BufferedOutputStream(new FileOutputStream(segmentPath));
			out.write(data);
			out.flush();
			savedSegmentCount++;
			
			ManifestUtils.SegmentInfo segInfo = new ManifestUtils.SegmentInfo();
			segInfo.keyName = this.keyFileName;
			segInfo.segmentName = segmentPath.getName();
			segInfo.iv = this.keyIv;

			segments.add(segInfo);
			accumulatedDuration += duration;
		} catch (Exception e) {
			Log.e(tag, "processBuffer - Exception Saving segment: " + e);
			return false;
		} finally {
			if (out != null) {
				try {out.flush(); out.close();} catch (Exception e) {}
			}
		}
		
		// A playlist with 4 EXTINF entries ends here when the fourth segment is written; done=true
		// makes the master manifest drop the other renditions' entries.
		if (totalSegments <= savedSegmentCount) {
			buildSegmentManifest(playlistText, this.baseUrl, true);
			// Done with download
			return false; 
		}

		return true;
	}

	@Override
	public boolean forceBufferProcessing() {
		return false;
	}

	@Override
	public int getBandwidth() {
		return 0;
	}

	@Override
	public void setTTFB(long ttfb) {
		
	}

	@Override
	public int getBuffersInQueue() {
		return 0;
	}

	@Override
	public int getType() {
		return 1; // Media rendition
	}

	@Override
	public int getNetsessionMode() {
		return 0;
	}

	@Override
	public boolean storeDrmData(byte[] data, DRM_TYPE type) {
		return false;
	}

	@Override
	public void setDrmKeyStatus(boolean success, DRM_TYPE type) {
		
	}

	@Override
	public void setLastErrorCode(int code, int httpStatus) {
		downloader.setLastErrorCode(code, httpStatus);
	}

	/**
	 * Must run before processBuffer: totalSegments starts at zero, so otherwise the first saved
	 * segment would already end the download. Segments are counted as EXTINF lines, so a playlist
	 * with 10 EXTINF tags needs 10 saved segments. Deferring completion leaves the final finish
	 * call to this processor.
	 */
	@Override
	public void processSegmentPlaylist(String baseUrl, String playlist) {
		Log.e(tag, "processSegmentPlaylist: baseUrl = " + baseUrl);
		
		downloader.setDeferCompletion(true);
		this.baseUrl = baseUrl;
		this.playlistText = playlist;

		String[] lines = playlist.split("[\\r\\n]+");
		
		totalSegments = 0;
		
		for (String line : lines) {
			if (line.startsWith("#EXTINF")) {
				totalSegments++;
			}
		}
	}

	@Override
	public void onMainPlaylistDownloaded(String baseUrl, byte[] data) {
		Log.e(tag, "onMainPlaylistDownloaded: baseUrl = " + baseUrl);
	}

	/**
	 * Called before each segment; false stops the download. A policy refusal records its reason
	 * and fails the download. With a positive cap, the next segment is refused if it would exceed
	 * the cap: 590 accumulated plus 12 against 600 gives 602, so the partial playlist is built
	 * with done=false.
	 */
	@Override
	public boolean downloadNextSegment(int segmentDuration) {
		
		Log.e(tag, "downloadNextSegment: segmentDuration = " + segmentDuration);
		
		int policyStatus = policyManager.isDownloadPermitted();
		if (policyStatus != AnaDownloadPolicyManager.POLICY_OK) {
			downloader.setPolicyReason(policyStatus);
			Logger.d(tag + ": downloadNextSegment: Out of policy break, reason: " + AnaDownloadPolicyManager.getPolicyDescription(policyStatus));
			downloader.finish(false);
			return false;
		}

		if (maxContentDuration <= 0) {
			return true;
		}
		
		if (accumulatedDuration + segmentDuration > maxContentDuration) {
			Logger.d(tag + ": Reached max. duration for long form content...Generating Custom manifest");
			buildSegmentManifest(playlistText, baseUrl, false);
			return false;
		}
		
		return true;
	}

	/**
	 * Synchronized so that key names, derived from the list size, stay unique: the first key is
	 * "<video>_aud_key_0", the next "_aud_key_1". The list position is what processBuffer's
	 * keyIndex selects.
	 */
	@Override
	public void onKeyDownload(String keyBaseUrl, byte[] data, String iv) {
		
		Log.e(tag, "onKeyDownload: keyUrl = " + keyBaseUrl);
		
		synchronized (this) {
			String keyName = feedItem.getVideoFileName() + "_aud_key_" + keys.size();
			keys.add(new AnaHlsDownloader.KeyInfo(keyBaseUrl, data, keyName, iv));
		}
	}

	@Override
	public DRM_TYPE getDrmType() {
		return downloader.getDrmType();
	}

    @Override
    public HashMap<String, String> getBillingHeaders() {
        return downloader.getBillingHeaders();
    }
	@Override
	public HashMap<String, String> getRequestHeaders(String segUrl) {
		return downloader.getRequestHeaders(segUrl);
	}

	@Override
	public void updateCookies(String host, Map<String,List<String>> cookies) {
		downloader.updateCookies(host, cookies);
	}

	/**
	 * Rebuilds the media playlist line by line. KEY, EXTINF and BYTERANGE tags are held back until
	 * the next URI line, and other tags are copied unchanged. Each URI line takes the next saved
	 * segment in order: saved ones are written by local file name and the rest as absolute URLs. A
	 * capped download therefore plays its first part from disk and the remainder over the network.
	 */
	private void buildSegmentManifest(String playlist, String baseUrl, boolean done) {
		String[] lines = playlist.split("[\\r\\n]+");
		Iterator<ManifestUtils.SegmentInfo> iter = segments.iterator();
		String baseUrlSubstring;
		
		StringBuilder sb = new StringBuilder();
		
		int lastSlash;
		// The query string is removed before relative segment URIs are resolved.
		if (baseUrl.contains("?")) {
			baseUrlSubstring = baseUrl.substring(0, baseUrl.indexOf('?'));
		} else {
			baseUrlSubstring = baseUrl;
		}
		final int sz = baseUrlSubstring.length();
		String prevKeyLine = "";
		String lastKeyLine = "";
		String curKeyLine = "";
		String inf = "";
		String bytes = "";
		for (String line : lines) {

			if (line.startsWith("#")) {
				if (line.startsWith("#EXT-X-KEY")) {
					curKeyLine = line;
					continue;
				} else if (line.startsWith("#EXTINF")) { // save it
					inf = line;
					continue;
				} else if (line.startsWith("#EXT-X-BYTERANGE")) { // save it
					bytes = line;
					continue;
				}
				// write the line
				sb.append(line).append('\n');
			} else {

				// next() throws once every saved segment is used; info then stays null and the
				// line is treated as a remote segment.
				ManifestUtils.SegmentInfo info = null;
				
				try {
					info = iter.next();
				} catch (Exception e) {}
				
				// With DRM, the playlist's own key line is kept as it is.
				if (getDrmType() != DRM_TYPE.DRM_NONE) {
					// Write EXT_X_KEY if it exists
					if (!TextUtils.isEmpty(curKeyLine)) {
						sb.append(curKeyLine).append('\n');
					}
				}
				
				if (info != null) {
					
					Logger.dd(tag + ": Segment PATH on disk = " + info.segmentName);
					
					if (getDrmType() == DRM_TYPE.DRM_NONE && !TextUtils.isEmpty(info.keyName)) {
						// Key line for the locally stored key, written only when it changes
						final String keyLine = downloader.buildKeyLine(info);
						if (!keyLine.equals(prevKeyLine)) {
							// write the key
							sb.append(keyLine).append('\n');
							prevKeyLine = keyLine;
						} 
					}

					if (!TextUtils.isEmpty(inf)) {
						sb.append(inf).append('\n');
					}
					sb.append(info.segmentName).append('\n');
					
				} else { 
					// For remote segments without DRM, the playlist's current key line is
					// repeated, or else the last one seen, so the segment still carries a key tag
					// after local segments.
					if (getDrmType() == DRM_TYPE.DRM_NONE) {
						if (!TextUtils.isEmpty(curKeyLine)) {
							sb.append(curKeyLine).append('\n');
						} else if (!TextUtils.isEmpty(lastKeyLine)) {
							// write the last good key line
							sb.append(lastKeyLine).append('\n');
							lastKeyLine = "";
						}
					} 
					
					if (!TextUtils.isEmpty(inf)) {
						sb.append(inf).append('\n');
					} 
					if (!TextUtils.isEmpty(bytes)) {
						sb.append(bytes).append('\n');
						bytes = "";
					}
					
					// Segments not on disk: resolve relative URLs against the base URL
					if (!line.startsWith("http")) {
						if (baseUrlSubstring.charAt(sz - 1) == '/') {
							line = baseUrlSubstring + line;
						} else {
							lastSlash = baseUrlSubstring.lastIndexOf('/');
							if (line.charAt(0) == '/') {
								// first part is the scheme
								line = baseUrlSubstring.substring(0, baseUrlSubstring.indexOf('/', baseUrlSubstring.indexOf("//") + 2)) + line;
							} else if (lastSlash > 6) {
								line = baseUrlSubstring.substring(0, lastSlash) + "/" + line;
							} else {
								line = baseUrlSubstring + "/" + line;
							}
						}
					}
					
					Logger.dd(tag + ": Segment ABSOLUTE http path = " + line);
					
					sb.append(line).append('\n');
				}
				
				// Per-segment state resets here; lastKeyLine remembers the most recent key line so
				// later segments without their own KEY tag can reuse it.
				inf = "";
				if (TextUtils.isEmpty(curKeyLine)) {
					curKeyLine = lastKeyLine;
				} else {
					lastKeyLine = curKeyLine;
				}
				curKeyLine = "";
			}
		}

		manifestName = storeManifest(sb.toString(), true);
		// a playlist that could not be written has already failed the download
		if (manifestName != null) {
			updateMasterManifest(done);
		}
	}

	/**
	 * Utility method to write the media playlist to disk.
	 *
	 * @param manifest playlist content
	 * @param isVariant whether to store it as the audio variant playlist
	 * @return the name of the stored file, or null when it could not be written
	 */
	private String storeManifest(String manifest, boolean isVariant) {
		Logger.dd(tag + ": Manifest generated = " + manifest);

        // Without isVariant the master manifest's own path is used; the variant name adds the
        // downloader's bitrate, e.g. "<video>_audio_variant_128000.m3u8".
        File manifestFile = new File(mediaPath + feedItem.getVideoFileName());
        if (isVariant) {
            manifestFile = new File(
                    mediaPath + feedItem.getVideoFileName() + "_audio_variant_" + downloader.getBitrate() + ".m3u8");
        }

		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(manifestFile));
			out.write(manifest.getBytes());
			out.flush();
			out.close();

		} catch (Exception e ) {
			Logger.e(tag + ": storeManifest - Exception: ", e);
			try {out.close();} catch (Exception e1) {}
			// A partly written file is renamed to a timestamped name and deleted, then the whole
			// download is failed.
			File corrupt = new File(manifestFile.getAbsolutePath() + System.currentTimeMillis());
			manifestFile.renameTo(corrupt);
			corrupt.delete();
			downloader.finish(false);
			return null;
		} 
		return manifestFile.getName();
	}

	/**
	 * Utility method to write the key to disk.
	 *
	 * @param key key information
	 * @return whether the key is available on disk
	 */
	private boolean storeKey(AnaHlsDownloader.KeyInfo key) {
		if (key == null || key.keyData == null) {
			return false;
		}
		
		// A key already in use for saved segments is not written again.
		if (keyFileName != null) {
			if (keyFileName.equals(key.fileName)) {
				return true;
			}
		}
		
		String path = AnaUtils.getAppDownloadPath(context);
		File keyPath = new File(path + key.fileName);
		BufferedOutputStream out = null;
		
		try {
			// An existing file of the same name is reused when the downloader finds that its
			// latest copy matches this key; otherwise the key is written beside it under a
			// timestamp suffix.
			if (keyPath.exists()) {
				File localKey = downloader.findLatestFile(key.fileName);
				if (downloader.keyMatches(localKey, key)) {
					keyFileName = localKey.getName();
					keyIv = key.iv;
					return true;
				}
				keyPath = new File(path + key.fileName + "_" + System.currentTimeMillis());
			}
			
			out = new BufferedOutputStream(new FileOutputStream(keyPath));
			out.write(key.keyData);
			out.flush();
			// From here on, segments saved by processBuffer carry this key file and IV.
			keyFileName = keyPath.getName();
			keyIv = key.iv;
		} catch (Exception e ) {
			Logger.e(tag + ": storeKey - Exception: " + e);
			File corrupt = new File(keyPath.getAbsolutePath() + System.currentTimeMillis());
			keyPath.renameTo(corrupt);
			corrupt.delete();
			return false;
		} finally {
			if (out != null) {
				try {out.flush(); out.close();} catch (Exception e) {}
			}
		}
		return true;
	}
	
	/**
	 * Points this rendition's EXT-X-MEDIA entry in the master manifest to the stored playlist.
	 *
	 * @param success when true, the other EXT-X-MEDIA entries with a URI are dropped
	 */
	private void updateMasterManifest(boolean success) {
		// The master manifest is "<media path><video file name>", the same path storeManifest uses
		// when isVariant is false.
		File toReplace = new File(mediaPath + feedItem.getVideoFileName());
		BufferedWriter out = null;
		
		try {
				
			// If the master manifest is absent, the thread blocks on this object's monitor until a
			// notify wakes it, and gives up if the file is still missing.
			if (!toReplace.exists()) {
				synchronized (this) {
 					this.wait();
				}
			}
			
			if (!toReplace.exists()) {
				Logger.e(tag + " Master manifest file doesn't exist.");
				return;
			}
			
			StringBuilder newManifest = new StringBuilder();
			
			String manifestData = new String(CommonUtils.readFileToByteArray(toReplace));

			BufferedReader manifestReader = new BufferedReader(new StringReader(manifestData));
			String line;
			
			Map<String, Object> attribs;
			
			while ((line = manifestReader.readLine()) != null) {
				// The entry whose uri equals this rendition's base URL gets the stored playlist
				// name. Offset 5 skips `URI="`, so URI="<baseUrl>" becomes URI="<manifestName>",
				// keeping the closing quote and the following attributes.
				if (line.contains("#EXT-X-MEDIA")) {
					attribs = new HashMap<String, Object>();
					downloader.parseAttributes(line, attribs);
					String lineBaseUrl = (String) attribs.get("uri");
					
					if (baseUrl.equals(lineBaseUrl)) {
						newManifest.append(line.substring(0, line.indexOf("URI=") + 5) + manifestName + line.substring(line.indexOf("URI=") + 5 + lineBaseUrl.length())).append('\n');
					} else {
						// an entry without a URI (e.g. closed captions) is kept
						if (!success || lineBaseUrl == null) {
							newManifest.append(line).append('\n');
						}
					}
				} else {
					newManifest.append(line).append('\n');
				}
			}

			manifestReader.close();
			
			// The new content goes to a timestamp-suffixed file first and is then renamed over the
			// master manifest; the later delete only has an effect if the rename fails.
			File tmp = new File(toReplace.getAbsolutePath() + System.currentTimeMillis());
			out = new BufferedWriter(new FileWriter(tmp));
			out.write(newManifest.toString());
			out.flush();
			
			// Completion is reported after the new content is flushed but before the rename.
			downloader.finish(true);

			// Replace the master manifest with the updated copy
			tmp.renameTo(toReplace);
			tmp.delete();
			
		} catch (Exception e) {
			Logger.e(tag + " Exception in updateMasterManifestFile: " + e);
		} finally {
			try {out.close();} catch (Exception e) {}
		}
	}

}
