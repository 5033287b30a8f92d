/*
 * Downloads the media of one feed item to local storage and records the outcome in the feeds
 * content provider. run() checks the download policy and the cache room, then goes through
 * downloadFeed and downloadForType to dispatchDownload. dispatchDownload prepares the URL, cookies
 * and headers and hands off to the HLS, DASH or single-file downloader. Each downloader makes up
 * to three attempts while the instance is active and fills a DownloadResult, which
 * deriveFailureCode turns into the reported failureCode. pause() may be called from another
 * thread: it clears the volatile active flag that every download loop tests and stops the HLS or
 * DASH helper. Fields such as totalSize, timeToFirstByte, downloadDuration, responseHeaders and
 * feedType are written by the download methods and read back by run() to build the database update
 * and the statistics row.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocDownloadStatusReceiver;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocUrlTokenAuthInterface;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.dash.DashManifestTransformer;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.CommonUtils;
import com.akamai.android.sdk.util.ManifestUtils;
import com.akamai.android.sdk.util.VocUtils;
import com.akamai.authentication.URLToken.URLTokenFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runnable for one feed item. The constructor arguments fix the item, policy, duration cap and
 * file-keeping flag, and the mutable fields collect the results of a single run().
 */
class ResourceDownloadRunnable implements Runnable {

	private AnaDownloadPolicyManager policyManager;
	private Context context;
	private AnaFeedItem feedItem;
	/**
	 * Bytes of HLS segments found on disk by resolveResumePosition. downloadHls passes this value
	 * to the downloader as the resume offset and adds it to the newly fetched bytes to get
	 * totalSize.
	 */
	private long partialSize = 0;
	/**
	 * Milliseconds from the start of the download method to completion; the statistics row stores
	 * it divided by 1000, that is, in seconds.
	 */
	private long downloadDuration;
	/**
	 * Milliseconds until the first byte arrived, taken from the HLS or DASH helper or measured in
	 * the single-file read loop.
	 */
	private long timeToFirstByte;
	/**
	 * Expected size in bytes. It starts as the feed size, is set to Long.MIN_VALUE when that size
	 * is unknown, can be scaled down for maxDuration, and is corrected after a download from the
	 * content length, the file length or the HLS byte count.
	 */
	private long totalSize = 0;
	/**
	 * Feed size as read at the start of run(). It is used to detect a changed size worth writing
	 * back and a partial capped download.
	 */
	private long originalSize = 0;
	/**
	 * Response headers kept for web content. They are parsed from the stored row (looked up as
	 * "etag" and "last-modified") and merged with the headers of a new response by
	 * storeResponseHeaders.
	 */
	private Map<String, String> responseHeaders;
	/**
	 * Cache lifetime in seconds, from the response expiry in milliseconds divided by 1000; written
	 * to the row for web content.
	 */
	private long maxAge = 0;
	/**
	 * Content-Type of the latest single-file response. run() writes it as the feed type when it is
	 * non-empty and differs from the item's type.
	 */
	private String feedType = "";
	/**
	 * Volatile because pause() clears it from another thread while the download loops poll it.
	 * Once false, no loop starts another attempt.
	 */
	private volatile boolean active = true;
	private AnaHlsDownloader hlsDownloader = null;
	private DashManifestTransformer dashTransformer = null;
	/**
	 * When true, downloadNonHls appends a signed token to the feed URL on every attempt.
	 */
	private boolean urlTokenEnabled;
	/**
	 * False only in the SDK context compared in the constructor. When false, status callbacks, the
	 * statistics row and failure-code derivation are all skipped.
	 */
	private final boolean reportStatus;
	/**
	 * Web content counts as still fresh only while at least this much (15 minutes) of its max-age
	 * remains.
	 */
	private static final long refreshWindowMillis =
		TimeUnit.MINUTES.toMillis(15L);
	/**
	 * When positive, HLS and DASH downloads are capped to this many seconds of media. Zero or less
	 * means no cap, and in that case a changed size may be written back.
	 */
	private int  maxDuration = 0;
	private boolean keepFile = false;

	/**
	 * Set by the first code path that knows the cause. deriveFailureCode leaves any value other
	 * than -1 untouched, so the earliest specific cause wins.
	 */
	private int failureCode = -1; //unknown
	/**
	 * Result of the latest downloadForType call; getFailureDetail reads its errorCode.
	 */
	private DownloadResult result = null;

	ResourceDownloadRunnable(AnaFeedItem feedItem, AnaDownloadPolicyManager policyManager,
			Context context, boolean urlTokenEnabled, int maxDuration, boolean keepFile) {
		this.policyManager = policyManager;
		this.context = context;
		this.feedItem = feedItem;
		this.urlTokenEnabled = urlTokenEnabled;
		this.maxDuration = maxDuration;
		// The SDK context is read once, so reporting is fixed for the lifetime of the instance.
		this.reportStatus = AnaUtils.getSDKContext(this.context) != AnaConstants.SDK_CTX_WEBEX_SDK;
		this.keepFile = keepFile;
	}

    /**
     * Clears active first, so the download loops stop at their next check. It then marks the row
     * paused, stops any HLS or DASH helper currently in use, and updates the pause statistics.
     */
    public void pause(){
		this.active = false;
		//mark UI
		ContentValues values = new ContentValues();
        values.put("paused", true);
        // Rows are addressed by appending the feed id to the feeds content URI; every update in
        // this class uses this pattern.
        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), values, null, null);
        if (hlsDownloader != null) {
        	hlsDownloader.stop();
        }
        if (dashTransformer != null){
        	dashTransformer.stopDownload();
        }
        //update stats
        DownloadStatsUpdater.getInstance(context).onDownloadPaused();
    }

    /**
     * Pauses only if the ids match and this runnable is still active, so a repeated request
     * neither updates the row nor counts a pause twice.
     */
    public void pauseMatching(AnaFeedItem feedItem) {
    	if (this.feedItem.getId().equals(feedItem.getId()) && active) {
    		pause();
    	}
    }

	/**
	 * Downloads the feed item if the download policy permits it,
	 * updates the feed in the database and reports the outcome.
	 */
	@Override
	public void run() {
		boolean downloadSuccess = false;
		AnaDownloadManager sharedDownloadManager = AnaDownloadManager.getInstance(context);
		DownloadResult downloadResult = new DownloadResult();
		// When addFeed returns false, nothing is downloaded, nothing is written and no status is
		// reported.
		if (sharedDownloadManager.addFeed(feedItem.getId())) {
			int result = 0;
			try {

				originalSize = feedItem.getSize();
				totalSize = originalSize;
				if (totalSize <= 0) {
					// Long.MIN_VALUE marks an unknown size, so every later totalSize > 0 test
					// skips writing a size back.
					totalSize = Long.MIN_VALUE;
				}

				// Check if the video is longer than the maximum duration to download.
				// If it is longer, calculate the potential size of the max duration part
				// and update the feed item.
				if ((maxDuration > 0) && AnaUtils.isFeedTypeHLSOrDASH(feedItem.getType())) {
					if (feedItem.getDuration() > maxDuration) {
						// Estimates the capped size linearly. For example, 104,857,600 bytes over
						// 600 s gives about 174,762.67 bytes per second, and a 120 s cap gives
						// totalSize 20,971,520.
						double sizePerSec = totalSize / (double)feedItem.getDuration();
						totalSize = (long)(sizePerSec * maxDuration);
					}
				}

				// A permitted download still needs cache room for the bytes not yet on disk. A
				// null source path turns the result into POLICY_CACHE_FULL.
				result = policyManager.isDownloadPermitted();
				if (result == AnaDownloadPolicyManager.POLICY_OK) {
					long downloadedBytes = AnaUtils.getBytesDownloaded(context, feedItem);
					// The item's size is set to the possibly capped total before the source path
					// lookup that receives the remaining byte count.
					feedItem.setSize(totalSize);
					if (AnaUtils.getSourcePathForfeedItem(context, feedItem, (totalSize - downloadedBytes)) == null) {
						result = AnaDownloadPolicyManager.POLICY_CACHE_FULL;
					} else {
						result = AnaDownloadPolicyManager.POLICY_OK;
					}
				}

				ContentValues values = new ContentValues();

				if (result == AnaDownloadPolicyManager.POLICY_OK) {
					//if it's web content, check if it's expired, if it is not, there is nothing to download
					if (feedItem.getScope() == VocScope.WEBCONTENT) {
						long refreshTime = feedItem.getRefreshTimeStamp();
						boolean expired = true;
						// A cached copy counts as fresh only if it has a refresh time, is ready,
						// and its refresh time plus max-age lies at least 15 minutes ahead.
						// Example: refreshed at T with max-age 3600 s, a run at T+40 min sees 20
						// min left and skips, while a run at T+50 min sees 10 min left and
						// refreshes.
						if (refreshTime > 0 && feedItem.isResourceReady()) {
							long assetMaxAge = 0;
							assetMaxAge = TimeUnit.SECONDS.toMillis(
								AkaHttpUtils.getMaxAge(feedItem, AnaUtils.getSDKSharedPreferences(context)));
							if (refreshTime + assetMaxAge - System.currentTimeMillis() >= refreshWindowMillis) {
								expired = false;
							}
						}
						if (!expired) {
							Logger.dd("AnaResourceDndRunnable: Web Content not expired, url: " + feedItem.getUrl());
							values.clear();
                            values.put("resourceready", true);
                            context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), values, null, null);
							downloadSuccess = true;
							// Returning from inside try still runs the finally block, which
							// releases the feed and reports completion because downloadSuccess is
							// true.
							return;
						} else {
							values.clear();
							values.put("resourceready", false);
							// While the refresh runs, the row shows the resource as not ready.
							context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), values, null, null);
						}
					}
					if (downloadFeed()) {
                        values.clear();
                        values.put("resourceready", true);
                        values.put("status", AnaFeedItem.STATUS_DEFAULT);
                        values.put("preferredstream", feedItem.getPreferredBitrate());
                        // A size is written back only when it is known, has changed, and no
                        // duration cap made it an estimate.
                        if (totalSize > 0
								&& totalSize != originalSize
								&& maxDuration <= 0) {
							values.put("size", totalSize);
						}
                        if (feedItem.getScope() == VocScope.WEBCONTENT) {
							// Stores the headers, max-age and refresh time that the freshness
							// check above and the conditional request in downloadNonHls use on the
							// next run.
							values.put("responseheaders", AkaHttpUtils.convertToStringHeaders(responseHeaders));
							values.put("maxage", maxAge);
							values.put("refreshtimestamp", System.currentTimeMillis());
							
							if (!TextUtils.isEmpty(feedType) && !feedType.equals(feedItem.getType())) {
								values.put("feedtype", feedType);
							}
						}
                        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), values, null, null);
                        downloadSuccess = true;
                        //record the download statistics
                        if (reportStatus) {
                        	values.clear();
                        	values.put("_id", feedItem.getId());
                        	values.put("downloadsize", totalSize);
                        	values.put("downloadtime", System.currentTimeMillis());
                        	// Stored in seconds, converted from milliseconds.
                        	values.put("downloadduration", downloadDuration / 1000.0F);
                        	values.put("downloadtype", AnaUtils.getCurrentNetworkType(context));
                        	values.put("downloadquality", AnaUtils.getPreferredQuality(context, feedItem));
                        	values.put("ttfb", timeToFirstByte);
                        	context.getContentResolver().insert(AnaProviderContract.DOWNLOAD_STATS_URI, values);
                        }
					} else{
						//db update, not downloaded
						if (active) { //dont hide if it is paused
							values.put("hidden", AnaFeedItem.FEED_HIDDEN);
						} else {
							values.put("hidden", AnaFeedItem.FEED_NOT_HIDDEN);
						}
						if (totalSize > 0
								&& totalSize != originalSize
								&& maxDuration <= 0
								&& active //is not paused
								) {
							values.put("size", totalSize);
						}
						if (feedItem.getScope() == VocScope.WEBCONTENT) {
							if (!TextUtils.isEmpty(feedType) && !feedType.equals(feedItem.getType())) {
								values.put("feedtype", feedType);
							}
						}
	                    context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), values, null, null);
					}
				} else {
					Logger.d("AnaResourceDndRunnable:  Out of policy window, break " + feedItem.getVideoFileName());
					//db update, not downloaded
					values.put("hidden", AnaFeedItem.FEED_HIDDEN);
                    context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), values, null, null);
				}
			} catch (Exception ex) {
				Logger.e("AnaResourceDndRunnable", ex);
				// freeMemory's result is scaled by 2^30 to bytes. Less than 1 MiB free marks the
				// failure as out of space.
				float availableBytes = AnaDiskUtils.freeMemory(feedItem.getSourcePath()) * 1073741824f;
				if (availableBytes < 1048576f) { // if file system is Full
					downloadResult.outOfSpace = true;
		        }
			} finally {
                // Always runs, including after the early return and after exceptions, so the
                // shared manager never keeps this feed id registered.
                sharedDownloadManager.removeFeed(feedItem.getId(), keepFile);
                if (reportStatus) {
	                if (downloadSuccess) {
						long downBytes = AnaUtils.getBytesDownloaded(context, feedItem);
	                	boolean partial = false;
	                	// A capped HLS or DASH download that holds fewer bytes than the original
	                	// size is reported as partial rather than completed.
	                	if ((maxDuration > 0)
	                	  && AnaUtils.isFeedTypeHLSOrDASH(feedItem.getType())
	                	  && (downBytes < originalSize)) {
							partial = true;
						}
	                	final int status = partial? VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_PARTIAL
	                			: VocDownloadStatusReceiver.TYPE_DOWNLOAD_STATE_COMPLETED;
	                	// Sends a final progress value with the bytes on disk before the
	                	// completion callback.
	                	DownloadStatusUpdater.onFeedDownloadStatus(
	                				context, feedItem.getId(),
	                				downBytes, 0, 0);
	                	DownloadStatusUpdater.onFeedDownloadCompleted(
	                			context, feedItem.getId(), status);
	                } else {
	                	// The local result is the policy outcome of run(). If a downloader already
	                	// set failureCode, deriveFailureCode keeps that value.
	                	downloadResult.status = result;
	                	deriveFailureCode(downloadResult);
	                	DownloadStatusUpdater.onFeedDownloadFailed(
	                			context, feedItem.getId(), 
	                			failureCode, getFailureDetail());
	                }
                }
			}
		}
	}

	/**
	 * Checks the temporary manifest left by an earlier HLS run. It returns the second from which
	 * to resume, or -1 to start over. Every listed segment file must exist, and so must its key
	 * file when the segment names one; otherwise the temp file is deleted and -1 is returned.
	 */
	private int resolveResumePosition(File mediaFile) {
		int startPosition = -1;
		if (mediaFile.exists()) {
			// Reset before the check, so a value from an earlier attempt does not survive a failed
			// resume.
			partialSize = 0;
			long downloadedSize = 0;
			String targetFilePath = VocUtils.getMediaPath(context, feedItem);
			String tmpFilesDir = VocUtils.getDataPath(context) + "app_downloads/";
			ManifestUtils.TempManifestGenerator tmpManifestGen =
				new ManifestUtils.TempManifestGenerator(targetFilePath, feedItem.getVideoFileName());
			try {
				tmpManifestGen.init();
				List<ManifestUtils.SegmentInfo> segments = tmpManifestGen.getManifest();
				ManifestUtils.ManifestSignature previousSig = tmpManifestGen.getSignature();
				if (previousSig != null) {
					if (!segments.isEmpty()) {
						for (ManifestUtils.SegmentInfo segment : segments) {
							File downloadedTsFile = new File(targetFilePath + segment.segmentName);
							if (downloadedTsFile.exists()) {
								// A segment with no key name needs only its own file. A segment
								// with a key needs the key file in the downloads directory as
								// well.
								if (TextUtils.isEmpty(segment.keyName)
										|| new File(tmpFilesDir + segment.keyName).exists()) {
									downloadedSize += downloadedTsFile.length();
								} else {
									tmpManifestGen.closeQuietly();
									mediaFile.delete();
									Logger.dd("AnaResourceDndRunnable: missing previously downloaded key: " + segment.keyName);
									return startPosition;
								}
							} else {
								tmpManifestGen.closeQuietly();
								mediaFile.delete();
								Logger.dd("AnaResourceDndRunnable: missing previously downloaded segment: " + segment.segmentName);
								return startPosition;
							}
						}
						// The last listed segment decides where to resume. A name that splits on
						// "_" into three or more parts ends in a number, and the download resumes
						// one second after it; for example a trailing part of 42 gives start
						// position 43.
						ManifestUtils.SegmentInfo segment = segments.get(segments.size() - 1);
						int startTime = 0;
						String[] segmentParts = segment.segmentName.split("_");
						// Names with fewer than three parts leave the position at -1 and
						// partialSize at 0, but the temp file is not deleted here.
						if (segmentParts.length >= 3) {
							//continue downloading from the next segment
							startTime = Integer.parseInt(segmentParts[segmentParts.length - 1]) + 1;
							startPosition = startTime;
							partialSize = downloadedSize;
						}
					} else {
						tmpManifestGen.closeQuietly();
						mediaFile.delete();
					}
				} else {
					tmpManifestGen.closeQuietly();
					mediaFile.delete();
				}
			} catch (Exception ex) {
				// Any exception, such as a non-numeric trailing part, is logged and the method
				// returns whatever position was set so far, usually -1.
				Logger.dd("AnaResourceDndRunnable: getHlsStartPosition ex: ", ex);
			} finally {
				tmpManifestGen.closeQuietly();
			}
		}
		return startPosition;
	}

	/**
	 * Announces the start, then chooses the downloader. An empty type or any type that is not HLS
	 * or DASH takes the "mp4" route, which dispatchDownload sends to the single-file downloader.
	 */
	private boolean downloadFeed() {
		if (reportStatus) {
			DownloadStatusUpdater.onFeedDownloadStarted(context, feedItem);
		}
		boolean isHlsOrDash = false;
		String feedType = feedItem.getType();
		if (!TextUtils.isEmpty(feedType)) {
			isHlsOrDash = AnaUtils.isFeedTypeHLSOrDASH(feedType);
		}
		if (isHlsOrDash) {
			return downloadForType(feedType);
		} else {
			return downloadForType("mp4");
		}
	}

	/**
	 * Creates a fresh DownloadResult for each call. If the item uses a low-cost map URL, that URL
	 * is tried first with its host as the fallback host, and the plain feed URL is the second
	 * choice.
	 */
	private boolean downloadForType(String downloadType) {
		result = new DownloadResult();
		boolean success = false;
		if (!feedItem.isUseLowcostMap()) {
			success = dispatchDownload(downloadType,
					feedItem.getUrl(), null, result);
		} else {
			// The flag is set but no map URL is stored, so the row's flag is cleared and the feed
			// URL is used directly.
			if (TextUtils.isEmpty(feedItem.getLowcostMapUrl())) {
				updateLowcostMapUse(false);
				success = dispatchDownload(downloadType,
						feedItem.getUrl(), null, result);
			} else {
				success = dispatchDownload(downloadType,
						feedItem.getLowcostMapUrl(), feedItem.getLowcostMapHost(), result);
				if (!success) {
					// The feed URL is tried only when the network is up, no retry was requested,
					// the policy allowed the download and it was not paused. The files from the
					// failed attempt are deleted first so the second download starts clean.
					if (policyManager.isNetworkAvailable()
							&& !result.needsRetry
							&& result.status == AnaDownloadPolicyManager.POLICY_OK
							&& active) {
						//finally attempt the download with the actual playlist
						//remove the downloaded assets first
						AnaFeedController.deleteFeedInFileSystem(context, feedItem, false, false);
						updateLowcostMapUse(false);
						success = dispatchDownload(downloadType,
								feedItem.getUrl(), null, result);
					}
				}
			}
		}
		return success;
	}

	/**
	 * Builds the request URL and headers shared by all three downloaders. The tokenizer is given
	 * the feed item, not urlToDownload, and may add headers to headersMap. A null or empty
	 * tokenized URL falls back to urlToDownload.
	 */
	private boolean dispatchDownload(String downloadType, String urlToDownload, String fallbackHost, DownloadResult result) {
		boolean success = false;
		HashMap<String, String> headersMap = new HashMap<String, String>();
		VocUrlTokenAuthInterface urlTokenAuth = VocService.createVocService(context).getUrlTokenizer();
		String tokenUrl = null;
		if(urlTokenAuth != null) {
			tokenUrl = urlTokenAuth.getTokenizedUrl(feedItem,headersMap);
			if(!TextUtils.isEmpty(tokenUrl)) {
				Logger.dd("AnaResourceDndRunnable: Tokenized URL: " + tokenUrl);
			} else {
				Logger.dd("AnaResourceDndRunnable: Original URL: " + urlToDownload);
				tokenUrl = urlToDownload;
			}
		} else {
			Logger.dd("AnaResourceDndRunnable: Original URL: " + urlToDownload);
			tokenUrl = urlToDownload;
		}
		// Cookies are looked up for urlToDownload with the fallback host substituted, not for the
		// tokenized URL.
		attachCookies(urlToDownload, fallbackHost, headersMap);
		if (reportStatus) {
			String appVersion = AnaUtils.getHostAppVersion(context);
			headersMap.put(
				"Akamai-Pcd-Download",
				context.getApplicationContext().getPackageName() +
				(TextUtils.isEmpty(appVersion)? "" : "/" + appVersion));
		}
		// "m3u8" selects HLS, "mpd" selects DASH, and every other type, including "mp4", goes to
		// the single-file download.
		switch (downloadType) {
			case "m3u8":
				success = downloadHls(tokenUrl, fallbackHost, headersMap, result);
				break;
			case "mpd":
				success = downloadDash(tokenUrl, fallbackHost, headersMap, result);
				break;
			default:
				success = downloadNonHls(tokenUrl, fallbackHost, headersMap, result);
				break;
		}
		return success;
	}

	/**
	 * Adds a single Cookie header built from the cache entry for the URL, with its values joined
	 * by ";". Any exception, including a cache result that has no Cookie entry, leaves headersMap
	 * as it was.
	 */
	static void attachCookies(String url, String fallbackHost, Map<String, String> headersMap) {
		try {
			URI uri = new URI(replaceHost(url, fallbackHost));
			// The cache lookup expects multi-valued request headers, so the plain map is converted
			// first.
			Map<String, List<String>> cookies = CookieCache.getInstance().get(uri, toMultiValueMap(headersMap));
			if (cookies != null && !cookies.isEmpty()) {
				List<String> cookieList = cookies.get("Cookie");
				StringBuilder builder = new StringBuilder();
				for (String cookie : cookieList) {
					if (builder.length() > 0) {
						builder.append(";");
					}
					builder.append(cookie);
				}
				headersMap.put("Cookie", builder.toString());
			}
		} catch (Exception ex) {
			//ignore
		}
	}

	/**
	 * With a non-empty fallback host, the first occurrence of the parsed host in the URL string is
	 * replaced by it. A URL that cannot be parsed is returned unchanged.
	 */
	static String replaceHost(String url, String fallbackHost) {
		if (!TextUtils.isEmpty(fallbackHost)) {
			try {
				URL parsedUrl = new URL(url);
				String actualHost = parsedUrl.getHost();
				url = url.replaceFirst(actualHost, fallbackHost);
			} catch (Exception ex) {
				//ignore
			}
		}
		return url;
	}

	/**
	 * Wraps each header value in a one-element list under the same key; an empty map gives an
	 * empty map.
	 */
	static Map<String, List<String>> toMultiValueMap(Map<String, String> headersMap) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for (Map.Entry<String, String> headerEntry : headersMap.entrySet()) {
			String key = headerEntry.getKey();
			String value = headerEntry.getValue();
			List<String> list = new ArrayList<String>();
			list.add(value);
			map.put(key, list);
		}
		return map;
	}

	/**
	 * Writes 1 or 0 to the row with this feed id, so later runs see whether the low-cost map is in
	 * use.
	 */
	private void updateLowcostMapUse(boolean use) {
		ContentValues cv = new ContentValues();
		cv.put("lowcost_map_use", use?1:0);
		context.getContentResolver().update(
				AnaProviderContract.CONTENT_URI_FEEDS, cv,
				"_id =? " , new String[]{feedItem.getId()});
	}

    /**
     * Downloads a DASH stream through DashManifestTransformer, making at most three attempts while
     * not successful and still active. Each attempt rechecks the policy and cache room. Whatever
     * the outcome, the finally block writes the policy response into result.
     */
    private boolean downloadDash(String url, String fallbackHost, HashMap<String, String> headersMap, DownloadResult result) {
        int maxRetry = 3;
        int nretry = 0;
        boolean result_success = false;
        int response = 0;
        long startTime = System.currentTimeMillis();
        this.failureCode = -1;
        boolean playPauseOut = false;

        try {

            while (!result_success && (nretry < maxRetry) && active) {
                response = policyManager.isDownloadPermitted();
                if (response == AnaDownloadPolicyManager.POLICY_OK) {
                    long downloadedBytes = AnaUtils.getBytesDownloaded(context, feedItem);
                    feedItem.setSize(totalSize);
                    if(AnaUtils.getSourcePathForfeedItem(context, feedItem, (totalSize - downloadedBytes)) == null){
                        response = AnaDownloadPolicyManager.POLICY_CACHE_FULL;
                    } else {
                        response = AnaDownloadPolicyManager.POLICY_OK;
                    }
                    Logger.d("AnaResourceDndRunnable: downloadUrlDash: downloading url = " + url + ", id = " + feedItem.getId());
                    
                    // A new transformer is created for each attempt and kept in the field, so
                    // pause() can stop the one currently running.
                    dashTransformer = new DashManifestTransformer(context, maxDuration);
                    HashMap<String, String> billingHeaders = AnaUtils.getBillingHeaders(context, feedItem.getId());
                    if (!TextUtils.isEmpty(fallbackHost)) {
                    	// A fallback host is sent as the Host header on the billing headers.
                    	billingHeaders.put("Host", fallbackHost);
                    }
					dashTransformer.transformManifestFile(feedItem, url, billingHeaders, headersMap, keepFile);
                    // Measured from the start of the first attempt, so retries are included.
                    downloadDuration = System.currentTimeMillis() - startTime;
                    timeToFirstByte = dashTransformer.getTTFB();

                    if(dashTransformer.isDownloadFailed()) {
                        int httpErrorCode = dashTransformer.getHttpErrorCode();
                        // A positive HTTP code fixes the failure as an HTTP error. Other failures
                        // are logged and left for deriveFailureCode.
                        if (httpErrorCode > 0) {
                            failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_HTTP_ERROR;
                            Logger.e("AnaResourceDndRunnable: downloadUrlDash content name: " + feedItem.getVideoFileName() + "; failed with httperrorcode = " + httpErrorCode);
                        } else {
                            Logger.e("AnaResourceDndRunnable: downloadUrlDash content name: " + feedItem.getVideoFileName() + "; failed with error = " + dashTransformer.getDownloadFailureCause());
                        }
                    } else if(!active){ //dnd is paused
						failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED;
						Logger.e("AnaResourceDndRunnable: downloadUrlDash content name: " + feedItem.getVideoFileName() + "; paused");
                    } else {
                        Logger.d("AnaResourceDndRunnable: downloadUrlDash content name: " + feedItem.getVideoFileName() + "; took " + downloadDuration);
                        result_success = true; //break loop
                    }
                } else {
                    playPauseOut = true;
                    Logger.d("AnaResourceDndRunnabledownloadUrlDash: Out of policy window, break " + feedItem.getVideoFileName());
                }
                nretry++;
            }

            // After every attempt has failed for reasons other than policy or pause, the feed
            // moves to its next source. The logs read the return values as 0 for changed, 1 for id
            // not found and 2 for no next stream.
            if (!result_success && !playPauseOut && active) {
                //pick source streaming url from next one in the list
                int changeSourceStreamResponse = AnaFeedController.switchFeedSource(context, feedItem.getId());
                if (changeSourceStreamResponse == 0) {
                    Logger.d("AnaResourceDndRunnable: downloadUrlDash: Changing feed stream... url: " + url);
                } else if (changeSourceStreamResponse == 1) {
                    Logger.e("AnaResourceDndRunnable: downloadUrlDash: Feed id not found!!! Feed id = " + feedItem.getId());
                } else if (changeSourceStreamResponse == 2) {
                    Logger.d("AnaResourceDndRunnable: downloadUrlDash: Next Feed stream not available...");
                }
            }

        } finally {

            if(result != null) {
            	result.needsRetry = false;
            	result.status = response;
            }
            // Only a failed download derives a failure code; a code already set stays in place.
            if (!result_success) {
	        	deriveFailureCode(result);
            }
        }

        return result_success;
    }

    /**
     * Downloads an HLS stream, resuming from earlier segments when the temp manifest allows it. It
     * makes at most three attempts while active and stops early on success, a full disk, or a
     * policy refusal before an attempt. The finally block copies the policy response, last HTTP
     * code and disk-full state into result.
     */
    private boolean downloadHls(String hlsPath, String fallbackHost, HashMap<String, String> headersMap, DownloadResult result) {
        int maxRetry = 3;
        boolean result_success = false;
        boolean policyStopped = false;
        int errorCode = -1;
        int response = 0;
        int nretry = 0;
        long fetchedBytes = 0;
        long downloadTime = System.currentTimeMillis();
        this.failureCode = -1; //unknown

        try {

            while ((nretry < maxRetry) && active) {
                response = policyManager.isDownloadPermitted();
                if (response == AnaDownloadPolicyManager.POLICY_OK) {
                    long downloadedBytes = AnaUtils.getBytesDownloaded(context, feedItem);
                    feedItem.setSize(totalSize);
                    if(AnaUtils.getSourcePathForfeedItem(context, feedItem, (totalSize - downloadedBytes)) == null){
                        response = AnaDownloadPolicyManager.POLICY_CACHE_FULL;
                    } else {
                        response = AnaDownloadPolicyManager.POLICY_OK;
                    }
                }
                if (response == AnaDownloadPolicyManager.POLICY_OK) {
                    Logger.d("AnaResourceDndRunnable: downloadUrlHls: downloading url = " + hlsPath + ", id = " + feedItem.getId() + " to path " + feedItem.getSourcePath());
           
                    int startPosition; //start of the previous downloaded hls
                    HashMap<String, String> billingHeaders = AnaUtils.getBillingHeaders(context, feedItem.getId());
                    if (!TextUtils.isEmpty(fallbackHost)) {
                    	billingHeaders.put("Host", fallbackHost);
                    }
                    // A new downloader is created for each attempt and kept in the field, so
                    // pause() can stop it.
                    hlsDownloader = new AnaHlsDownloader(context, feedItem, maxDuration, billingHeaders, headersMap, keepFile);
                    // The "_temp" file beside the media holds the manifest of an earlier run. If
                    // it is non-empty, resume is tried, and a -1 result deletes the item's files
                    // so the download starts fresh.
                    File tempFile = new File(VocUtils.getMediaPath(context, feedItem) + feedItem.getVideoFileName() + "_temp");
                    if (!CommonUtils.isFileEmpty(tempFile)) {
						startPosition = resolveResumePosition(tempFile);
						if (startPosition == -1) {
							AnaFeedController.deleteFeedInFileSystem(context, feedItem, false, false);
						}
                    } else if (!feedItem.isResourceReady()) {
						AnaFeedController.deleteFeedInFileSystem(context, feedItem, false, false);
						startPosition = -1;
                    } else {
                        //already downloaded, nothing to resume
                        result_success = true;
                        // No temp manifest and a ready resource mean the content is already
                        // complete; the finally block still fills in result.
                        return true;
                    }
                    if (partialSize > 0) {
                        Logger.d("AnaResourceDndRunnable: downloadUrlHls: Resuming download from: " + startPosition + " sec, partial dwnld size: " + partialSize);
                    }
                    hlsDownloader.startDownload(hlsPath, feedItem.getPreferredBitrate(), startPosition, partialSize);
                    // Waits on the downloader's monitor until it reports completion. Because the
                    // loop rechecks isComplete after each wake-up, an early wake-up only repeats
                    // the check.
                    synchronized (hlsDownloader) {
                        while (!hlsDownloader.isComplete()) {
                            boolean mismatchDetected = hlsDownloader.isMismatchDetected();
                            // On a mismatch, the downloader is reset and restarted from the
                            // beginning, discarding the resumed byte count.
                            if (mismatchDetected) {
                                hlsDownloader.reset();
                                partialSize = 0;
                                hlsDownloader.startDownload(hlsPath, feedItem.getPreferredBitrate(), -1, partialSize);
                            }
                            try {
                                hlsDownloader.wait();
                            } catch(InterruptedException e) {
                                Logger.e("AnaResourceDndRunnable: downloadUrlHls: " + e);
                                // An interrupt leaves the wait loop with the interrupted code set,
                                // and the results below are still read.
                                failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED;
                                break;
                            }
                        }
                    }
                    timeToFirstByte = hlsDownloader.getTtfb();
                    downloadDuration = System.currentTimeMillis() - downloadTime;
                    fetchedBytes = hlsDownloader.getDownloadedBytes();
                    if (hlsDownloader.isSucceeded()) {
                        Logger.d("AnaResourceDndRunnable: Downloaded HLS content name: " + feedItem.getVideoFileName() + "*, size =  " + fetchedBytes + " took " + downloadDuration);
                        result_success = true;
                        policyStopped = false;
                        policyManager.updateDayUsage(fetchedBytes);
                        // Resumed plus new bytes. For example, 30,000,000 bytes resumed and
                        // 70,000,000 fetched give a totalSize of 100,000,000.
                        totalSize = partialSize + fetchedBytes;

                        int bitrate = hlsDownloader.getBitrate();
                        if (bitrate > 0 && bitrate != feedItem.getPreferredBitrate()) {
                            feedItem.setPreferredBitrate(bitrate);
                        }
                        break;
                    } else if (hlsDownloader.isDiskFull()) {
                        policyStopped = false;
                        break;
                    } else if (fetchedBytes > 0) {
                        Logger.d("AnaResourceDndRunnable: Partial HLS content download, size = " + fetchedBytes + "/" + totalSize);
                        // A partial download takes the downloader's policy reason. A reason other
                        // than POLICY_OK marks the download as stopped by policy, and the next
                        // attempt's check decides whether to go on.
                        response = hlsDownloader.getPolicyReason();
                        policyStopped = (response != AnaDownloadPolicyManager.POLICY_OK);
                    } else {
                        policyStopped = false;
                    }
                    errorCode = hlsDownloader.getHttpErrorCode();
                } else {
                    Logger.d("AnaResourceDndRunnable downloadUrlHls: Out of policy window, break " + feedItem.getVideoFileName());
                    policyStopped = true;
                    break;
                }
                nretry++;
            }
            if (!result_success) {
                if (fetchedBytes > 0) {
                    Logger.d("AnaResourceDndRunnable: downloadUrlHls: Partial download downloadUrlHls: total size = " + totalSize + ", downloaded = " + fetchedBytes + " took " + downloadDuration);
                    // Bytes from a failed attempt still count toward the day's usage.
                    policyManager.updateDayUsage(fetchedBytes);
                }

                // The source is switched only for failures that were not caused by policy or
                // pause, and only for items not marked for download.
                if (!policyStopped && active && !feedItem.isMarkedForDownload()) {
                    //pick source streaming url from next one in the list
                    int changeSourceStreamResponse = AnaFeedController.switchFeedSource(context, feedItem.getId());
                    if (changeSourceStreamResponse == 0) {
                        Logger.d("AnaResourceDndRunnable: downloadUrlHls: Changing feed stream... url: " + hlsPath);
                    } else if (changeSourceStreamResponse == 1) {
                        Logger.e("AnaResourceDndRunnable: downloadUrlHls: Feed id not found!!! Feed id = " + feedItem.getId());
                    } else if (changeSourceStreamResponse == 2) {
                        Logger.d("AnaResourceDndRunnable: downloadUrlHls: Next Feed stream not available...");
                    }
                }
            }

        } finally { //update when hls fails or stopped
            if (result != null) {
                result.status = response;
                result.needsRetry = false;
                result.errorCode = errorCode;
                if (hlsDownloader != null) {
                	result.outOfSpace = hlsDownloader.isDiskFull();
                }
				if (!result_success) {
        			deriveFailureCode(result);
                }
            }
        }
     
        return result_success;
    }

	/**
	 * Downloads one file over HTTP with up to three attempts. It resumes by Range when the server
	 * supports it, and for web content it sends conditional requests. expectedSize snapshots
	 * totalSize and decides, after the loop, whether the file on disk counts as complete.
	 */
	private boolean downloadNonHls(final String feedUrl, String fallbackHost, HashMap<String, String> headersMap,
			DownloadResult result) {
		long expectedSize = totalSize;
		boolean success = false;
		boolean rangeSupported = false;
		boolean policyStopped = false;
		String url = feedUrl;
		int policyResult = 0;
		int maxRetry = 3;
		int retryCount = 0;
		String mediaPath = VocUtils.getMediaPath(context, feedItem);
		File file = new File(mediaPath + feedItem.getVideoFileName());
		failureCode = -1; //Unknown
		boolean isWebContent = (feedItem.getScope() == VocScope.WEBCONTENT);

		try {
			long downloadTime = System.currentTimeMillis();
			// Lowers the calling thread's priority; it is not restored in this method.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			while (active && (retryCount < maxRetry)) {
				// The 4 KiB buffer size also serves as the free-space threshold in the catch
				// block.
				byte[] buffer = new byte[1024 * 4];
				AkaURLConnection connection = null;
				BufferedOutputStream bout = null;
				try {
					policyResult = policyManager.isDownloadPermitted();
					if (policyResult == AnaDownloadPolicyManager.POLICY_OK) {
						long downloadedBytes = AnaUtils.getBytesDownloaded(context, feedItem);
						feedItem.setSize(totalSize);
						if(AnaUtils.getSourcePathForfeedItem(context, feedItem, (totalSize - downloadedBytes)) == null){
							policyResult = AnaDownloadPolicyManager.POLICY_CACHE_FULL;
						} else {
							policyResult = AnaDownloadPolicyManager.POLICY_OK;
						}
					}
					if (policyResult == AnaDownloadPolicyManager.POLICY_OK) {
						policyStopped = false;
						boolean rangeDownload = false;
						long existingFileSize = 0;
						Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: downloading url = " + url + " to path " + feedItem.getSourcePath());
						if (urlTokenEnabled) {
							// The token is always computed from feedUrl, so repeated attempts do
							// not stack tokens.
							url = appendUrlToken(feedUrl);
						}

						// The custom stream handler makes openConnection return the
						// AkaURLConnection type used below.
						URL urlObj = new URL(null, url, new AkaURLStreamHandler());
						connection =  (AkaURLConnection) urlObj.openConnection();
						String userAgent = null;
						if (isWebContent) {
							// Web content sends the system WebView user agent on API 17 and later,
							// and the fixed string below on older releases. Other content sends
							// the SDK's own agent.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
								userAgent = WebSettings.getDefaultUserAgent(context);
							} else {
								userAgent = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58K; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/46.0.2490.76 Mobile Safari/537.36";
							}
						} else {
							userAgent = AnaUtils.getUserAgentString(context);
						}
						if (!isWebContent) {
							// Range support is probed with a HEAD request only for non-web
							// content, since web content is always fetched whole.
							rangeSupported = supportsRange(url, fallbackHost, headersMap);
						}
						if (file.exists()) {
							// An existing web file turns the request into a conditional one using
							// the stored ETag (quoted) and Last-Modified, so an unchanged resource
							// can answer 304.
							if (isWebContent) {
								responseHeaders = AkaHttpUtils.parseHeadersFromString(feedItem.getRespHeaders());
								String eTag = responseHeaders.get("etag");
								if (!TextUtils.isEmpty(eTag)) {
									connection.setRequestProperty("If-None-Match", AkaHttpUtils.getQuotedString(eTag));
								}
								String lastModified = responseHeaders.get("last-modified");
								if (!TextUtils.isEmpty(lastModified)) {
									connection.setRequestProperty("If-Modified-Since", lastModified);
								}
							} else {
								// An existing non-web file is a candidate for resuming from its
								// current length.
								existingFileSize = file.length();
							}
						} else {
							file.createNewFile();
						}
						connection.setRequestProperty("x-user-type", "sdk");
						connection.setRequestProperty("User-Agent", userAgent);
						if (!TextUtils.isEmpty(fallbackHost)) {
							connection.setRequestProperty("Host", fallbackHost);
						}
						connection.setRequestMethod("GET");

						connection.setReadTimeout(10000);
						HashMap<String, String> billingHeaders = AnaUtils.getBillingHeaders(context, feedItem.getId());
						if(billingHeaders != null && !billingHeaders.isEmpty()) {

							for (Map.Entry<String, String> entry : billingHeaders.entrySet()) {
								connection.setRequestProperty(entry.getKey(), entry.getValue());
							}
						}
						// Caller headers are set after the billing headers, so a header name
						// present in both takes the caller's value.
						if(!headersMap.isEmpty()) {
							for (Map.Entry<String, String> entry : headersMap.entrySet()) {
								connection.setRequestProperty(entry.getKey(), entry.getValue());
							}
						}
						if (existingFileSize > 0 && rangeSupported && !isWebContent) {
							rangeDownload = true;
							Logger.d("AnaResourceDndRunnable: Resume download "
									+ file.getName() + " feed " + feedItem.getTitle()
									+ " from " + existingFileSize);
							// Asks for the rest of the file and appends to it. For example,
							// 5,000,000 bytes on disk give "bytes=5000000-".
							connection.setRequestProperty("Range", "bytes=" + existingFileSize + "-");
							bout = new BufferedOutputStream(new FileOutputStream(file, true));
						}
						connection.connect();
						int responseCode = connection.getResponseCode();
						feedType = connection.getContentType();
						AkaResponseHeaderParser headersParser = new AkaResponseHeaderParser(connection.getResponseHeaders(true));
						CookieCache cookieCache = CookieCache.getInstance();
						// Only 200 and 206 are read, and 304 is handled below. Any other status
						// neither writes nor waits, and the loop moves on to the next attempt.
						if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_PARTIAL)) {
							cookieCache.put(new URI(replaceHost(url, fallbackHost)), connection.getHeaderFields());
							if (isWebContent) {
								// Web content whose response headers forbid downloading ends the
								// method here; the inner and outer finally blocks still run.
								if (!headersParser.canDownload()) {
									Logger.e("AnaResourceDndRunnable: Content not downloadable: " + url);
									failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NOT_DOWNLOADABLE;
									success = false;
									return success;
								}
							}
							// Without a resume, the file is overwritten from the start.
							if (bout == null) {
								bout = new BufferedOutputStream(new FileOutputStream(file));
							}
							InputStream in = connection.getInputStream();
							if (isWebContent) {
								if (urlObj.getProtocol().equals("https")) {
									in = new CipherHelper(context).wrapEncryptedStream(in);
								}
							}
							// getContentLength returns -1 when unknown. Only web content adopts a
							// positive length as totalSize.
							int size = connection.getContentLength();
							if ((size > 0) && isWebContent) {
								totalSize = size;
							}
							long downloadedSize = 0;
							int read = 0;
							//the download policy is checked again every 2 MB
							long policyCheckpoint = 2097152L;

							while ((read = in.read(buffer)) > 0) {
								if (active) {
									if (timeToFirstByte <= 0) {
										timeToFirstByte = System.currentTimeMillis() - downloadTime;
									}
									if (downloadedSize >= policyCheckpoint) {
										int permitted = policyManager.isDownloadPermitted();
										if (permitted != AnaDownloadPolicyManager.POLICY_OK) {
											policyStopped = true;
											throw new Exception("Out of Policy break, result: " +
													AnaDownloadPolicyManager.getPolicyDescription(permitted));
										} else {
											policyCheckpoint += 2097152L;
										}
									}
									bout.write(buffer, 0, read);
									bout.flush();
									downloadedSize = downloadedSize + read;
									// Progress counts resumed bytes too, so it reports the full
									// file position.
									AnaUtils.sendDownloadData(context, feedItem.getId(), downloadedSize + existingFileSize, System.currentTimeMillis() - downloadTime);
								} else {
									// A pause throws, so the stream and connection are closed in
									// the inner finally block.
									throw new Exception("Download paused: " + feedItem.getId());
								}
							}

							in.close();
							// When the total differs from the response length, the file length is
							// used instead; after a 206 the response length covers only the
							// remaining bytes.
							if (totalSize != size) {
								totalSize = file.length();
							}
							// The download is retried only if both the file is short of
							// expectedSize and fewer bytes arrived than the content length
							// announced. With an unknown length (-1), the second test is false, so
							// the download counts as complete.
							if (file.length() < expectedSize && downloadedSize < size) {
								//incomplete download, try again
							} else {
								downloadDuration = System.currentTimeMillis() - downloadTime;
								if (!rangeDownload) {
									Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Downloaded  file with size "
										+ file.getName() + " " +  file.length()
										+ " took " + downloadDuration + " " + downloadedSize);
								} else {
									Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Range Downloaded  file with size "
										+ file.getName() + " " +  file.length()
										+ " took " + downloadDuration + " " + downloadedSize);
								}
								// expectedSize adopts the actual length, so the size check after
								// the loop treats this file as complete.
								if (file.length() != expectedSize) {
									expectedSize = file.length();
								}
								success = true;
								policyManager.updateDayUsage(downloadedSize);
								storeResponseHeaders(headersParser);
								break;
							}
						} else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
							//refresh 304 cache
							cookieCache.put(new URI(replaceHost(url, fallbackHost)), connection.getHeaderFields());
							downloadDuration = System.currentTimeMillis() - downloadTime;
							Logger.d("AnaResourceDndRunnable: 304 not modified: " + url);
							storeResponseHeaders(headersParser);
							success = true;
							return success;
						}
					} else {
						Logger.e("AnaResourceDndRunnable downloadUrlNonHls: Out of policy window, break " + file.getName() + " " + file.length());
						policyStopped = true;
						break;
					}
				} catch (Exception ex) {
					Logger.e("AnaResourceDndRunnable: " + ex.getMessage());
					// With less free space than one buffer, the attempt is recorded as out of
					// space and retrying stops.
					if (AnaDiskUtils.freeMemory(feedItem.getSourcePath()) * 1073741824f < buffer.length) { // if file system is Full
						result.outOfSpace = true;
						break;
					}
					// Waits two seconds on this object's monitor before the next attempt; an
					// interrupt only cuts the wait short.
					synchronized (this) {
						try {
							Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Cannot get connection, wait and attempt " + retryCount);
							wait(2000L);
						} catch (InterruptedException ie) { }
					}
				} finally {
					if (bout != null) {
						try {
							bout.flush();
							bout.close();
						} catch (Exception ex) { }
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
				retryCount++;
			}
		} catch (Exception ex) {
			Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Cannot download file " + file.getName());
		} finally {
			if (result != null) {
				result.needsRetry = false;
				result.status = policyResult;
				if (!success) {
					deriveFailureCode(result);
	            }
			}
		}

		// After the loop, a file whose length differs from expectedSize is partial. A non-empty
		// file is kept when Range is supported, so a later run can resume it, and the return value
		// stays as set above.
		if (file.length() != expectedSize) {
			if (file.length() > 0) {
				Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Partial download " + file.getName() + " "
						+ file.length() + " took " + downloadDuration);
				policyManager.updateDayUsage(file.length());
			}
			if (!rangeSupported || file.length() == 0) {
				Logger.e("AnaResourceDndRunnable: deleting file: " + file.getName() + ", rangeSupported: " + rangeSupported
						+ ", file len: " + file.length());
				//move the file aside before deleting it
				File discardedFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
				file.renameTo(discardedFile);
				discardedFile.delete();
				// The source is switched only when the failure was not caused by policy or pause.
				if (!policyStopped && active) {
					//pick source streaming url from next one in the list
					int changeSourceStreamResponse = AnaFeedController.switchFeedSource(context, feedItem.getId());
					if (changeSourceStreamResponse == 0) {
						Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Changing feed stream... url: " + url);
					} else if (changeSourceStreamResponse == 1) {
						Logger.e("AnaResourceDndRunnable: downloadUrlNonHls: Feed id not found!!! Feed id = "
								+ feedItem.getId());
					} else if (changeSourceStreamResponse == 2) {
						Logger.d("AnaResourceDndRunnable: downloadUrlNonHls: Next Feed stream not available...");
					}
				}
				success = false;
			}
		} else {
			// A length equal to expectedSize counts as success however the loop ended.
			success = true;
		}
		return success;
	}

	/**
	 * Applies only to web content. New header values overwrite stored ones with the same key, and
	 * the expiry in milliseconds becomes maxAge in seconds.
	 */
	private void storeResponseHeaders(AkaResponseHeaderParser headersParser) {
		if (feedItem.getScope() == VocScope.WEBCONTENT) {
			Map<String, String> headers = headersParser.getBareHeaders();
			if (responseHeaders == null) {
				responseHeaders = headers;
			} else {
				for (String headerKey : headers.keySet()) {
					responseHeaders.put(headerKey, headers.get(headerKey));
				}
			}
			maxAge = (headersParser.getExpiry() / 1000);
		}
	}

	/**
	 * Signs only the URL's path, with a 3000-second window from the current Unix time in seconds.
	 * The part of the signed URL after its first "?" is appended to the original URL. If signing
	 * throws or yields no query part, the URL is returned unchanged.
	 */
	public String appendUrlToken(String url) {
		// The secret depends on the item's provider; getProvider is called outside the try block.
		String secret = feedItem.getProvider().equals("cnbc") ? "REPLACE_WITH_PROVIDER_TOKEN_SECRET" : "REPLACE_WITH_DEFAULT_TOKEN_SECRET";
		String hashType = "";
		long timestamp = System.currentTimeMillis()/1000;
		long slidingWindow = 3000; //multiple of 60
		boolean earlyURL = false;
		String realURL = url;

		try {
			String fileLocation = (new URL(realURL)).getPath();
			URLTokenFactory urlTokenfactory = new URLTokenFactory();
			String signedURL = urlTokenfactory.generateURL(fileLocation, null, slidingWindow, secret, hashType, timestamp, earlyURL);
			String token = "";

			String[] parts = signedURL.split("\\?");
		    if(parts.length > 1) {
		    	token = parts[1];
		    	StringBuffer buffer = new StringBuffer();
		    	buffer.append(realURL);
		        buffer.append("?");
		        buffer.append(token);
		        url = buffer.toString();
		    }
		} catch (Exception e) {
			Logger.d("AnaResourceDndRunnable: Exception generating token" + url);
		}
		return url;
	}

	/**
	 * Check if the supplied URL supports HTTP range using Accept-Ranges
	 */
	private boolean supportsRange(String urlValue, String fallbackHost, HashMap<String, String> headersMap) {
		boolean supportsRange = false;
		HttpURLConnection con = null;
		try {
			URL url = new URL(urlValue);
			// Uses the platform's URL handler rather than the custom stream handler, and sends
			// only the shared headers and the fallback Host.
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("HEAD");
			if (!TextUtils.isEmpty(fallbackHost)) {
				con.setRequestProperty("Host", fallbackHost);
			}
			if (!headersMap.isEmpty()) {
				for (Map.Entry<String, String> entry : headersMap.entrySet()) {
					con.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// The status code is read only to send the request. Any status lets the header be
			// checked, and an IOException means no range support.
			con.getResponseCode();
			String acceptRange = con.getHeaderField("Accept-Ranges");
			// Only the exact value "bytes" counts as support.
			if (acceptRange != null && acceptRange.equals("bytes")) {
				supportsRange = true;
			}
		} catch (IOException ex) {
			//ignore, not supported
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return supportsRange;
	}

	/**
	 * Maps a failed download to one reported code, checking causes in a fixed order: pause, then
	 * HTTP error, disk space, network, and finally policy status. For example, a paused download
	 * that also got a 404 reports interrupted. The method does nothing when reporting is off or a
	 * code is already set.
	 */
	private void deriveFailureCode(DownloadResult result) {
		if (!reportStatus) {
			return;
		}
		if (failureCode != -1) {
			//failure code has already been determined
			return;
		}
		if (!active) {
			failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_INTERRUPTED;
		} else if (isHttpError(result.errorCode)) {
			failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_HTTP_ERROR;
		} else if (result.outOfSpace) {
			failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_DISK_SPACE_NA;
		} else if (!policyManager.isNetworkAvailable()) {
			failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NETWORK_UNAVAILABLE;
		} else if (result.status != AnaDownloadPolicyManager.POLICY_OK) {
			// A cache-full status gets its own code. No-network and no-Wi-Fi statuses count as
			// network unavailable, and any other refusal is out of policy.
			if (result.status == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
				failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CACHE_FULL;
			} else if (result.status == AnaDownloadPolicyManager.POLICY_NO_NETWORK
					|| result.status == AnaDownloadPolicyManager.POLICY_NO_WIFI) {
				failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NETWORK_UNAVAILABLE;
			} else {
				failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_OUT_OF_POLICY;
			}
		} else {
			// A failure with the policy satisfied and no other cause found is reported as network
			// unavailable.
			failureCode = VocDownloadStatusReceiver.DOWNLOAD_ERROR_CODE_NETWORK_UNAVAILABLE;
		}
	}

	public boolean getKeepFile() {
		return keepFile;
	}

	/**
	 * Only HTTP errors carry detail: the status code from the latest downloadForType result, as
	 * text.
	 */
	private String getFailureDetail() {
		if (failureCode == VocDownloadStatusReceiver.DOWNLOAD_ERROR_HTTP_ERROR) {
			return "" + result.errorCode;
		}
		return "";
	}

	private boolean isHttpError(int errorCode) {
		// Codes from 400 to 599 count; the default of -1 does not.
		return (errorCode >= 400 && errorCode < 600);
	}

	/**
	 * Outcome of one download method, read by deriveFailureCode and getFailureDetail. status holds
	 * the last policy response, errorCode the last HTTP code (-1 when none), and outOfSpace marks
	 * a full disk.
	 */
	private class DownloadResult {
        boolean needsRetry;
        int status;
        boolean outOfSpace;
        int errorCode = -1;
    }

}
