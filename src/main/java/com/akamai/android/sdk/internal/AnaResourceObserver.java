package com.akamai.android.sdk.internal;

import android.content.Context;
import android.os.FileObserver;

import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

/**
 * Class to get notifications of user opening of file for consumption and reporting the feed
 * consumption to VOC SDK.
 *
 */
public class AnaResourceObserver {

	/**
	 * Created eagerly at class load, so getInstance needs no locking.
	 */
	private static AnaResourceObserver instance = new AnaResourceObserver();
	private FileObserver fileObserver;
	private long startTimeMillis;
	private AnaFeedItem feedItem;
	private Context context;

	/**
	 * Reset on every startWatching, so each watched file reports consumption at most once.
	 */
	boolean consumptionReported = false;

	/**
	 * Constructor set to private.
	 */
	private AnaResourceObserver() {

	}

	/**
	 * making the AnaResourceObserver as Singleton
	 */
	public static AnaResourceObserver getInstance() {
		return instance;
	}

	/**
	 * Sets the FileObserver to listen on events like open or close on the content file.
	 * This method will check for any existing observation and will stop it manually. Only
	 * one file could be observed at a time.
	 *
	 * @param context application context
	 * @param feedItem  feed to observe
	 * @param filePath contents file path
	 */
	public synchronized void startWatching(Context context, AnaFeedItem feedItem, String filePath) {

		// Only one file is observed at a time; the previous observer is stopped before its fields
		// are overwritten.
		if (fileObserver != null) {
			fileObserver.stopWatching();
			fileObserver = null;
		}

		this.context = context;
		this.feedItem = feedItem;

		// Set here as a fallback, then refreshed on every OPEN event so the reported start is the
		// latest open.
		startTimeMillis = AnaUtils.getCurrentUTCTimeInMillis();

		fileObserver = new FileObserver(filePath, FileObserver.CLOSE_NOWRITE|FileObserver.OPEN) {

			@Override
			public void onEvent(int event, String path) {

				// The mask covers only OPEN and CLOSE_NOWRITE, so a close after writing never
				// triggers a report.
				if (event == FileObserver.OPEN) {
					startTimeMillis = AnaUtils.getCurrentUTCTimeInMillis();
				} else if (event == FileObserver.CLOSE_NOWRITE) {
					reportFeedConsumption();
				}
			}

		};

		// Reset before startWatching so an event from the new observer cannot see the previous
		// watch's flag.
		consumptionReported = false;
		
		fileObserver.startWatching();
	}

	private void reportFeedConsumption() {
		// Report the consumption only once per watch.
		if (!consumptionReported) {
			long duration = feedItem.getDuration();
			// Negative durations and web content are reported as 1 second; e.g. duration -1 is
			// sent as 1000 ms.
			if (duration < 0 || feedItem.getScope() == VocScope.WEBCONTENT) {
				duration = 1;	// 1 second is reported in these cases.
			}
			AnaFeedController.markAsRead(context, feedItem);
			// Duration is in seconds here and converted to milliseconds, e.g. 30 becomes 30000.
			AnaFeedController.updateFeedConsumptionStats(context, feedItem, startTimeMillis, duration*1000, 1);
			// Set before the accelerator call so a second CLOSE_NOWRITE does not repeat the
			// report.
			consumptionReported = true;
			VocAccelerator.getInstance().updateFeedStats(feedItem, startTimeMillis, false);
		}
		
	}
	
}
