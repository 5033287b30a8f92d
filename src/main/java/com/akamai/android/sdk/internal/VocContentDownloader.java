package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.amplite.media.AnaMediaJniWrapper;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocDownloadStatusReceiver;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedCategory;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFileGroup;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

class VocContentDownloader extends AbstractContentDownloader {

	private boolean syncRequested = false;

	VocContentDownloader(Context ctx, boolean syncRequested) {
		super(ctx, syncRequested);
		this.syncRequested = syncRequested;
	}

	@Override
	DownloadState createState(boolean force,
			String notificationData) {
		DownloadState state = new DownloadState();

		if (isRegistered()) {
			Logger.d("AnaVocContentDownloader: regUpdate: "
					+ describeResult(ConfigFiles.registerUpdate(false, null,
							true, false, false)));
		}

		if (refreshManifest()) {
			context.sendBroadcast(AnaStatusHelper.createManifestDownloadedIntent(context));
			state.setManifestDownloaded(true);
		} else {
			state.setManifestDownloaded(false);
		}

		return state;
	}

	/**
	 * Checks if each feed meets policy and scheduling constraints before queuing it up for download.
	 * The feeds are processed in the configured download order.
	 * 
	 * When an item is processed for download it needs to meet certain criteria in order to get queued up:
	 * 
	 * 1. The accumulated size including it must still fit in the cache storage.
	 * 
	 * 2. It has not been queued up already.
	 * 
	 * 3. It matches the user's categories or is marked for download.
	 * 
	 * Additionally, HLS/DASH assets may be truncated if the duration is greater than the max duration to cache.
	 * 
	 * @return ids of the queued feeds whose resources are ready
	 */
	@Override
	protected List<String> filterIds(String[] ids) {

		List<String> updatedIds = new ArrayList<String>();
		loadContentSources();

		ArrayList<AnaFeedItem> refreshedItem = new ArrayList<AnaFeedItem>();

		String selectionClause = null;
		if (ids != null) {
			selectionClause = AnaProviderContract
					.getIdSelectionClause(new ArrayList<String>(Arrays
							.asList(ids)));
		}

		String orderby = AnaUtils.getDownloadOrderClause(context);
		Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
		Cursor cursor = context.getContentResolver().query(uri, null,
				selectionClause, null, orderby);

		AnaDownloadManager downloadManager = AnaDownloadManager
				.getInstance(context);

		try {
			// Zero means downloads are permitted; any other value is broadcast once and no feed is
			// queued.
			int storagePolicy = downloadPolicyManager.isDownloadPermitted();

			int notEligibleCount = 0;

			if (cursor != null) {
				cursor.moveToFirst();

				ArrayList<AnaFeedCategory> categories = AnaServiceUtil
						.getCategories(context);

				downloadPolicyManager.verifyDayUsageTimestamp();

				downloadPolicyManager.dailyUsagePrefs();

				long accumulatedSize = 0;

				boolean policyNotified = false;

				if (storagePolicy != AnaDownloadPolicyManager.POLICY_OK) {
					context.sendBroadcast(AnaStatusHelper.createPolicyResultIntent(context, storagePolicy));
				} else {
					while (!cursor.isAfterLast()) {

						AnaFeedItem item = new AnaFeedItem(cursor);

						long newLength = 0;

						int maxDuration = AnaUtils.getMaxDurationToCache(context,
								item.getId());
						AnaContentSource contentSource = contentSources.get(item
								.getProvider());

						// A feed qualifies when its provider is subscribed or it is marked for
						// download, it is not marked for delete, its priority is accepted, and it
						// is either marked, not yet resource ready or web content.
						if (((contentSource != null && contentSource
								.isSubscriptionStatus()) || item.isMarkedForDownload())
								&& !item.isMarkedForDelete()
								&& (item.isMarkedForDownload()
									|| (!item.isResourceReady() 
										|| item.getScope() == VocScope.WEBCONTENT)
									)


								&& downloadPolicyManager.isAcceptedPriority(item.getPriority())) {

							newLength = item.getSize();

							// HLS and DASH feeds longer than the cache limit are charged in
							// proportion; a 600 second, 60000000 byte feed with a 120 second limit
							// counts as 12000000 bytes.
							if (maxDuration > 0
									&& AnaUtils.isFeedTypeHLSOrDASH(item.getType())
									&& item.getDuration() > maxDuration) {

								newLength = (long) ((double) item.getSize()
										/ item.getDuration() * maxDuration);
							}

							// Bytes already on disk are subtracted so partly downloaded feeds are
							// only charged for what remains.
							long existingLength = AnaUtils.getBytesDownloaded(
									context, item);

							// A null source path means the running total no longer fits, which is
							// reported as policy 4.
							storagePolicy = AnaUtils.getSourcePathForfeedItem(context,
									item,
									(accumulatedSize + newLength - existingLength)) == null ? AnaDownloadPolicyManager.POLICY_CACHE_FULL
									: AnaDownloadPolicyManager.POLICY_OK;

							if (storagePolicy == AnaDownloadPolicyManager.POLICY_OK) {

								if ((AnaServiceUtil.isCategoryMatch(categories,
										item) || item.isMarkedForDownload())) {

									// Feeds that already have a runnable in the download manager
									// are skipped and add nothing to the total.
									if (downloadManager.getRunnable(item.getId()) == null) {

										accumulatedSize += newLength
												- existingLength;
										refreshedItem.add(item);
										updatedIds.add(item.getId());
									}
								}
							} else {

								// Policy 4 is reported to the feed as error 6, every other policy
								// as error 5.
								if (storagePolicy == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
									DownloadStatusUpdater.onFeedDownloadFailed(context, item.getId(), 
											VocDownloadStatusReceiver.DOWNLOAD_ERROR_CACHE_FULL, "");
								} else {
									DownloadStatusUpdater.onFeedDownloadFailed(context, item.getId(),
											VocDownloadStatusReceiver.DOWNLOAD_ERROR_OUT_OF_POLICY, "");
								}

								// Policy 8 is broadcast at most once per pass, and only when
								// prefetch is allowed.
								if (storagePolicy == AnaDownloadPolicyManager.POLICY_DAY_LIMIT_REACHED && 
									AnaUtils.isPrefetchAllowed(context) && 
														!policyNotified) {
									context.sendBroadcast(AnaStatusHelper.createPolicyResultIntent(context,
											storagePolicy));
									policyNotified = true;
								}

								// Policies 9 and 4 skip just this feed; any other value ends the
								// loop, so later feeds in download order are not examined.
								if (storagePolicy == AnaDownloadPolicyManager.POLICY_INVALID_PRIORITY_FOR_CELL
										|| storagePolicy == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
									++notEligibleCount;
								} else {
									Logger.d("AnaVocContentDownloader: PCD Content: Done queueing for download "
											+ storagePolicy
											+ " size "
											+ updatedIds.size());
									// any other policy stops the queueing
									break;
								}
							}
						}
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			/*
			 * Poll for network congestion while the downloads run.
			 */

			long interval = AnaUtils.getCongestionPollInterval(context) * 1000L;
			// The timer is created in every case so it can be cancelled at the end even when
			// nothing was scheduled.
			final Timer timer = new Timer();

			if (updatedIds.size() > 0) {
				// mark all selected feeds to visible so they will show in the
				// feed list
				ContentValues values = new ContentValues();
				// Selected feeds are unhidden before downloading so they show in the feed list.
				values.put("hidden", AnaFeedItem.FEED_NOT_HIDDEN);
				context.getContentResolver()
						.update(AnaProviderContract.CONTENT_URI_FEEDS,
								values,
								AnaProviderContract.getIdSelectionClause(updatedIds),
								null);
				CongestionDetector.getInstance(context).resetStatus();
				if (AnaUtils.isCongestionControlEnabled()) {
					// Congestion is first checked one second after scheduling and then every poll
					// interval, until the timer is cancelled.
					timer.scheduleAtFixedRate(
							new TimerTask() {
								public void run() {
									CongestionDetector.getInstance(context).detectCongestion();

								}
							}, 1000, interval);
				}
			}
			// The thumbnail and extra file steps get their own copy of the list.
			ArrayList<AnaFeedItem> itemsCopy = new ArrayList<AnaFeedItem>(
					refreshedItem);

			// download thumbnails first
			downloadThumbnails(itemsCopy);

			// then extra files
			downloadExtraFiles(itemsCopy);

			Set<String> pruned = new HashSet<String>();

			// The cache is pruned only when this pass queued feeds or ran out of space.
			if (AnaUtils.isPrefetchAllowed(context)
					&& (refreshedItem.size() > 0 || storagePolicy == AnaDownloadPolicyManager.POLICY_CACHE_FULL)) {
				// whenever we changed cache, prune it.
				pruned = getPrefetchIds();
			}

			if (!AnaMediaJniWrapper.getInstance().isVmxInitialized()) {
				try {
					AnaUtils.setupVmx(context);
				} catch (Exception ex) {
					Logger.e("AnaVocContentDownloader: setupVmx", ex);
				}

			}

			List<AnaFeedItem> prefetchList = null;

			// Under the Gfntv theme no feed downloads are started and prefetchList stays null.
			if (!AnaUtils.isAppThemeGfntv(context)) {
				
				if (AnaUtils.isPrefetchAllowed(context)) {
					prefetchList = filterReadyForDownload(pruned,
							refreshedItem);
				} else {
					Logger.d("AnaVocContentDownloader: prefetch not allowed");
					// Without prefetch only feeds with status 1 are queued, and paused ones only
					// on a user sync.
					prefetchList = filterQueueable(pruned, refreshedItem);
				}
				Logger.d("AnaVocContentDownloader: PCD Content Queued for download  "
						                       + prefetchList.size()
						+ " skip " + notEligibleCount
						+ " policy  " + storagePolicy + " pruned " + pruned.size());
				if (prefetchList.isEmpty() == false) {
					final ExecutorService service = downloadManager
							.downloadFeeds(prefetchList, syncRequested);

					// per prefetch request, we wait for downloads to end.
					if (service != null && syncRequested == false) {
						try {
							service.shutdown();
							service.awaitTermination(Long.MAX_VALUE,
									TimeUnit.NANOSECONDS);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}
			}

			// A user sync with nothing to download clears the in-progress flag here, since no
			// download remains to clear it.
			if ((prefetchList == null || prefetchList.isEmpty())
					&& syncRequested == true) {

				/*
				 * if there was nothing left to download and the sync was
				 * started on demand by the user then switch the flag off now.
				 */
				AnaCacheService.setSyncInProgress(false);
			}

			Logger.d("AnaVocContentDownloader: PCD Content: Done");
			AnaCacheService.setAbortedServerNotification(context, false);
			timer.cancel();
		} catch (Exception e) {
			Logger.e("AnaVocContentDownloader: Exception on downloadContent ", e);
		}

		// Ids are queried again so only feeds whose resources became ready are returned.
		return collectReadyIds(updatedIds);

	}

	/**
	 * Keeps unpruned feeds that are not paused and have no pending sync.
	 */
	private List<AnaFeedItem> filterReadyForDownload(Set<String> prunedIds,
			ArrayList<AnaFeedItem> refreshedItem) {

		List<AnaFeedItem> list = new ArrayList<AnaFeedItem>();

		for (AnaFeedItem i : refreshedItem) {
			if (prunedIds.contains(i.getId()) == false
					&& i.isDownloadPaused() == false && i.getSyncPending() == 0) {
				/* ensure that the id is not in the pruned list */
				list.add(i);
			}
		}
		return list;
	}

	/**
	 * Keeps unpruned feeds with status 1 and no pending sync that isDownloadAllowed accepts.
	 */
	private List<AnaFeedItem> filterQueueable(Set<String> pruned,
			ArrayList<AnaFeedItem> refreshedItem) {

		List<AnaFeedItem> list = new ArrayList<AnaFeedItem>();

		for (AnaFeedItem i : refreshedItem) {
			if (pruned.contains(i.getId()) == false && 
					i.getStatus() == AnaFeedItem.STATUS_MARKED_FOR_DOWNLOAD &&
					i.getSyncPending() == 0 && 
					isDownloadAllowed(i))  {
				/* ensure that the id is not in the pruned list */
				list.add(i);
			}
		}
		return list;
	}
	
	/**
	 * If a sync request is on demand, by the user,  it is allowed to try to download the file.
	 * This is regardless if it was paused before or not.
	 * 
	 * If not, it requires the feed file to be not in paused state.
	 */
	private boolean isDownloadAllowed(AnaFeedItem feedItem) {
		if (syncRequested)
			return true;
		return feedItem.isDownloadPaused() == false;
	}

	/**
	 * Updates the providers, the user topics and the provider thumbnails from the manifest.
	 * 
	 * @return true if the manifest is ready.
	 */
	private boolean refreshManifest() {
		boolean result = false;

		JSONArray arr = ConfigFiles.getProviderList();
		// With no provider list, topics and provider thumbnails are left as they are, but
		// readiness is still reported.
		if (arr != null) {
			AnaServiceUtil.updateProviderList(context, arr);
			this.syncUserTopics(ConfigFiles.getUserTopics());

			for (AnaContentSource source : AnaServiceUtil
					.getContentSources(context).values()) {
				downloadThumbnail(source.getThumbFile());
			}

		}

		result = ConfigFiles.isReady();

		return result;
	}

	/**
	 * Returns those of the given feed ids whose resources are ready.
	 */
	private List<String> collectReadyIds(List<String> ids) {
		List<String> result = new ArrayList<String>();
		// An empty id list would select every feed.
		if (ids.isEmpty()) {
			return result;
		}

		Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
		Cursor cursor = context.getContentResolver().query(
				uri,
				null,
				AnaProviderContract
						.getIdSelectionClause(ids), null, null);
		if (cursor != null) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				AnaFeedItem f = new AnaFeedItem(cursor);
				if (f.isResourceReady()) {
					result.add(f.getId());
				}
				cursor.moveToNext();
			}

			cursor.close();
		}
		return result;
	}

	/**
	 * Removes expired feeds and then prunes the cache.
	 */
	protected Set<String> getPrefetchIds() {

		Set<String> pruned = pruneExpiredFeeds();
		return pruneCache(pruned);
	}

	/**
	 * Deletes audio and video feeds that are not ready, not saved and older
	 * than a day.
	 * 
	 * @return ids of the removed feeds
	 */
	private Set<String> pruneExpiredFeeds() {

		Set<String> pruned = new HashSet<String>();

		if (!AnaUtils.isPrefetchAllowed(context)) {
			return pruned;
		}

		List<String> excluded = new ArrayList<String>();
		excluded.add(VocScope.AUDIO.name());
		excluded.add(VocScope.VIDEO.name());

		String selection = AnaProviderContract.getSelectionClauseByName(
				"scope", excluded);

		Cursor cursor = context.getContentResolver().query(
				Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
				null, 
				selection, 
				null, 
				null);

		long today = AnaUtils.getCurrentUTCTimeInMillis();

		if (cursor != null) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				AnaFeedItem f = new AnaFeedItem(cursor);
				// 86400000 ms is one day; saved feeds (status 1) are never removed here.
				if (f.isResourceReady() == false && (today - f.getCreationTimestamp()) > 86400000L
						&& f.getSavedStatus() != 1) {
					Logger.d("AnaVocContentDownloader: Removing old content " + today
							+ " " + f.getCreationTimestamp() + f.getTitle());
					// Related ids are removed together with the expired feed.
					for (String id : AnaServiceUtil.getRelatedIds(f, context)) {
						pruned.add(id);
					}

				}
				cursor.moveToNext();
			}

			if (pruned.size() > 0) {
				context
						.getContentResolver()
						.delete(AnaProviderContract.CONTENT_URI_FEEDS,
								AnaProviderContract.getIdSelectionClause(pruned),
								null);
			}
			cursor.close();
		}
		return pruned;
	}

	private void downloadExtraFiles(List<AnaFeedItem> feeds) {

		Logger.d("AnaVocContentDownloader: downloading extra files: "
				+ feeds.size());

		// downloading extra files may take some time, sync should not block on
		// this

		new Thread(new Runnable() {
			@Override
			public void run() {

				downloadFileGroups(feeds);

			}
		}).start();

	}

	// downloads the auto-download file groups of each feed; the file group of
	// the feed's thumbnail only gets the feed's thumbnail file name
	private void downloadFileGroups(List<AnaFeedItem> feeds) {

		for (AnaFeedItem feed : feeds) {

			String rootPath = VocUtils.getMediaPath(context, feed);
			String selection = "feedid"
					+ "=?";
			String args[] = { feed.getId() };

			Cursor cursor = context.getContentResolver().query(
					AnaProviderContract.FILEGROUP_URI, null,
					selection, args, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						AnaFileGroup fg = new AnaFileGroup(context, cursor);
						// The thumbnail's file group is not downloaded here; only its file name is
						// rewritten to the feed's thumbnail file name.
						if (fg.getUrl().equals(feed.getThumbFile())) {
							String fileSelection = "filename"
									+ "=?";
							String[] fileArgs = { fg.getFileName() };

							ContentValues values = new ContentValues();
							values.put("filename",
									feed.getThumbFileName());

							context.getContentResolver().update(
									AnaProviderContract.FILEGROUP_URI,
									values, fileSelection, fileArgs);
						} else if (fg.isResourceReady() == false
								&& fg.isAutoDownload()
								&& !TextUtils.isEmpty(fg.getFileName())) {
							File feedFile = new File(rootPath + fg.getFileName());

							// File names that resolve outside the media directory, or files
							// already present, are skipped.
							if (isWithinDirectory(rootPath, feedFile)
									&& !feedFile.exists()) {
								// Resource ready is set only after a successful download, so a
								// failed file is tried again next pass.
								if (downloadFile(fg.getUrl(), feedFile, feed)) {
									String fileSelection = "filename"
											+ "=?";
									String fileArgs[] = { fg.getFileName() };

									ContentValues values = new ContentValues();
									values.put(
											"resourceready",
											true);
									context.getContentResolver().update(
											AnaProviderContract.FILEGROUP_URI,
											values, fileSelection, fileArgs);
								}
							}
						}
						cursor.moveToNext();
					}
				}
				cursor.close();

			}
		}
	}

	private void downloadThumbnail(String thumbnailUrl) {

		if (!TextUtils.isEmpty(thumbnailUrl)) {

			String dataDir = VocUtils.getDataPath(context);

			// Only the last path segment names the local file, while the download uses the full
			// path under the server base url.
			File file = new File(dataDir + Uri.parse(thumbnailUrl).getLastPathSegment());

			if (isWithinDirectory(dataDir, file) && !file.exists()) {
				downloadFile(getServerBaseUrl() + thumbnailUrl, file, null);
			}
		}
	}

	/*
	 * add default topics and sync user list come from manifest file. All topics
	 * are default to not subscribed, i.e. subscribed=false.
	 */
	private void syncUserTopics(JSONArray jarray) {

		Cursor cursor = context
				.getContentResolver()
				.query(Uri.parse(AnaProviderContract.FEED_TOPICS_URI.toString()),
						null, null, null, null);

		HashSet<String> idList = new HashSet<String>();

		if (cursor != null) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String id = cursor
						.getString(cursor
								.getColumnIndex("_id"));
				idList.add(id);
				cursor.moveToNext();
			}
			cursor.close();
		}

		// A null topic list leaves the stored topics unchanged rather than deleting them all.
		if (jarray != null) {

			int len = jarray.length();
			int i = 0;
			try {
				while (i < len) {

					ContentValues values = new ContentValues();
					String id = jarray.getString(i);
					// New topics start unsubscribed; known ones are removed from idList so only
					// topics missing from the manifest remain to delete.
					if (!idList.contains(id)) {
						values.put(
								"_id",
								jarray.getString(i));
						values.put(
								"subscribed",
								0);
						context.getContentResolver().insert(
								AnaProviderContract.FEED_TOPICS_URI,
								values);
					} else {
						// topic is already stored, keep it
						idList.remove(id);

					}
					++i;
				}

				// remaining id is not in the topic list from manifest so remove
				// it
				for (String id : idList) {
					context.getContentResolver()
							.delete(AnaProviderContract.FEED_TOPICS_URI,
									"_id=?",
									new String[] { id });
				}

			} catch (JSONException e) {
				Logger.e("AnaVocContentDownloader: addUserTopics", e);
			}
		}

	}

	private String getServerBaseUrl() {
		return "http://" + AnaUtils.getServerIpAddress(context) + "/";
	}

	// checks that the file lies inside the directory that basePath names
	private static boolean isWithinDirectory(String basePath, File file) {
		try {
			// Appending a name and taking its parent gives the directory basePath names, whether
			// or not it ends in a separator.
			File base = new File(basePath + "x").getAbsoluteFile().getParentFile();
			if (base == null) {
				return false;
			}
			String baseCanonical = base.getCanonicalPath();
			// The trailing separator stops a sibling such as data2 from matching base data.
			if (!baseCanonical.endsWith(File.separator)) {
				baseCanonical += File.separator;
			}
			return file.getCanonicalPath().startsWith(baseCanonical);
		} catch (IOException e) {
			return false;
		}
	}

}
