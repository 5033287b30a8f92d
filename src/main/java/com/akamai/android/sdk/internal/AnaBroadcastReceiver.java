/*
 * Receives system and SDK broadcasts and turns each into cache work. Wi-Fi connection and power
 * connection request a periodic cache fill, SDK push messages request a sync, storage mount and
 * unmount events update removable-storage handling, and download actions start feed downloads.
 * Work is queued on AnaCacheService through sendCacheIntent or run on new threads, and onReceive
 * returns without waiting for it.
 */
package com.akamai.android.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;

public class AnaBroadcastReceiver extends BroadcastReceiver {

    /**
     * Bound to the looper of the thread that creates the receiver; the delayed Wi-Fi check runs
     * there.
     */
    private Handler handler = new Handler();

    /**
     * This receiver receives broadcast for:
     * <ul>
     * <li>Network connection (wifi) changes</li>
     * <li>Power connected</li>
     * <li>C2DM push notifications</li>
     * <li>BOOT completed</li>
     * <li>SD Card availability</li>
     * <li>Feed download requests</li>
     * </ul>
     *
     * @param context context
     * @param intent intent
     */
	@Override
	public void onReceive(Context context, final Intent intent) {

		String action = intent.getAction();
		final SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
		
		if (action == null)
	    	return;
		
		final String mediaPath = VocUtils.getMediaPath(context, null);
		
		switch (action) {
			case "android.net.wifi.STATE_CHANGE":
				ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
				// Only an active, connected Wi-Fi network starts the timer. After five minutes
				// (1000 * 60 * 5 ms) Wi-Fi is checked again, so a connection that drops within
				// that time requests no fill.
				if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					handler.postDelayed(new Thread() {
						public void run() {
							if(AnaUtils.isWifiConnected(context))
								sendCacheIntent(context, "com.akamai.anaina.PERIODIC_FILL_CACHE", "");
						}
					}, 1000 * 60 * 5);
				}
				break;
	
			case "android.intent.action.ACTION_POWER_CONNECTED":
				sendCacheIntent(context, "com.akamai.anaina.PERIODIC_FILL_CACHE", "");
				break;
		
			case "com.google.android.c2dm.intent.RECEIVE":
				// Push messages without the SDK extra are skipped; the extra's value becomes the
				// sync's push id.
				if (intent.hasExtra("com.akamai.vocsdk")) {
					String pushId = intent.getStringExtra("com.akamai.vocsdk");
					Logger.dd("AnaBroadcastReceiver: Gcm rcv Prepare sync " + pushId);
					sendCacheIntent(context, "com.akamai.anaina.PREPARE_SYNC", pushId);
				} else {
					Logger.dd("AnaBroadcastReceiver: Not a sdk Gcm, skipping");
				}
				break;
				
			case "android.intent.action.BOOT_COMPLETED":
				// "sdcardAvailable" holds the removable storage recorded earlier; if it is set but
				// no removable path is found after boot, the card is handled as removed.
				String storage = prefs.getString("sdcardAvailable", "");
				
				if (!TextUtils.isEmpty(storage)) {
					final String path = AnaDiskUtils.getRemovableStoragePath(context, false);
					if (TextUtils.isEmpty(path)) {
						AnaUtils.handleBadStorageRemoval(context, storage);
					}
				}
				break;
		
			case "android.intent.action.MEDIA_UNMOUNTED":
				Uri uri = intent.getData();
				try { 
					// A missing data Uri throws NullPointerException, which is caught below. The
					// app's files directory on the unmounted volume is compared with the media
					// path: if media lived there the removal is handled, otherwise observers are
					// only told storage went away.
					StringBuilder externalPath = new StringBuilder(uri.getPath());
					externalPath.append("/Android/data/" + context.getPackageName() + "/files/");

					if (mediaPath.equals(externalPath.toString()))
						AnaUtils.handleBadStorageRemoval(context, externalPath.toString());
					
					if (!mediaPath.equals(externalPath.toString())) {
						AnaRemovableStorageHandler.getInstance().notifyObservers(AnaRemovableStorageActionObservable.AnaRemovableStorageActions.STORAGE_REMOVED);
					}
				} catch (NullPointerException e) {
					Logger.e("AnaBroadcastReceiver: " + e.getMessage());
				}
				
				break;
		
			case "android.intent.action.MEDIA_MOUNTED":
				try {
					uri = intent.getData();
					String volPath = Environment.getExternalStorageDirectory().getPath();
					if (!volPath.endsWith("/"))
						volPath += "/";
					
					String mountedPath = uri.getPath();
					if (!mountedPath.endsWith("/"))
						mountedPath += "/";
					
					// skip the primary external storage
					if (!mountedPath.equals(volPath)) {
						
						final String mediaDir = mountedPath + "Android/data/" + context.getPackageName() + "/files/";
						File sdCardDir = new File(mediaDir);
						// Only when the app directory already exists on the new volume and no
						// removable storage is recorded is it registered, with the cache manager
						// told on a new thread. A missing directory is created instead. Observers
						// hear STORAGE_ADDED in every case, the primary volume included.
						if (sdCardDir.exists() && sdCardDir.isDirectory()) {
							final String sdcardStorage = prefs.getString("sdcardAvailable", "");
							
							if (TextUtils.isEmpty(sdcardStorage)) {
								AnaDiskUtils.getRemovableStoragePath(context, true);
								
								new Thread(new Runnable() {
									public void run() {
										AnaCacheManager.createAnaCacheManager(context.getApplicationContext()).handleSDCardMount(mediaDir);
									}
								}).start();
							}
						} else {
							if (!sdCardDir.exists()) {
								sdCardDir.mkdirs();
							}
						}
					}
					
					AnaRemovableStorageHandler.getInstance().notifyObservers(AnaRemovableStorageActionObservable.AnaRemovableStorageActions.STORAGE_ADDED);
				} catch (Exception e) {
					Logger.e("AnaBroadcastReceiver: " + e.getMessage());
				}
				break;
	
			case "com.akamai.android.sdk.ACTION_DOWNLOAD_SINGLE_FEED":
				// The feed item travels inside a nested Bundle under the same "feed_item" key; a
				// missing duration extra means 0, and a feed the download manager already holds is
				// not queued again.
				int maxContentDuration = intent.getIntExtra("max_content_duration", 0);
				Bundle bundle = intent.getExtras();
				Bundle feedItemBundle = bundle.getParcelable("feed_item");
				AnaFeedItem feedItem = feedItemBundle.getParcelable("feed_item");
				AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(context);
				if (!downloadManager.containsFeed(feedItem.getId()))
					downloadManager.downloadSingleFeed(feedItem, maxContentDuration);
				break;
	
			case "com.akamai.anaina.ACTION_DOWNLOAD_FEEDS":
				
				final String[] ids = intent.getStringArrayExtra("fillcacheids");
				final boolean showNotification = intent.getBooleanExtra("show_notification", true);
				// While a sync runs and fewer download threads are free than there are feed ids,
				// the request is queued on AnaCacheService; otherwise downloads start at once on a
				// new thread.
				if(AnaCacheService.isSyncInProgress() && AnaDownloadManager.getInstance(context).getFreeThreadCount() < ids.length) {
					Intent serviceIntent = new Intent(context, AnaCacheService.class);
					serviceIntent.setAction("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS");
					serviceIntent.putExtra("fillcacheids", ids);
					serviceIntent.putExtra("show_notification", showNotification);
					AnaCacheService.enqueueWork(context, serviceIntent);
					break;
				}
				
				new Thread(new Runnable() {
					public void run() {
						AnaCacheService.downloadFeeds(context, ids, showNotification);
					}
				}).start();
				break;
	
			default:
		}
	}
    
	/**
	 * Queues the action as work for AnaCacheService; the push id extra is added only when
	 * non-empty, so fill requests pass "".
	 */
	private void sendCacheIntent(Context ctx, String action, String pushId) {
		Intent intent = new Intent(ctx, AnaCacheService.class);
		intent.setAction(action);
		if(!TextUtils.isEmpty(pushId))
			intent.putExtra("com.akamai.vocsdk", pushId);
		AnaCacheService.enqueueWork(ctx, intent);
	}
}
