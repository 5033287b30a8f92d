package com.akamai.android.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.akamai.android.sdk.VocResultCallback;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.VocVideoContentType;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaConstants;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaResourceObserver;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.internal.dash.drm.DrmUtils;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.model.AnaFileGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A utility class to make using the SDK APIs a bit more convenient with common use cases.
 */
public class VocUtils {
  /**
   * Default interval between download status updates, in milliseconds; read and written only through
   * the static getter and setter, with no range check.
   */
  private static long downloadStatusInterval = 1000;

  public static String getDataPath(Context context) {
    try {
      // The app's own data folder, from the context; the fallback is returned if reading it
      // throws.
      return context.getApplicationInfo().dataDir + "/";
    } catch (Exception e) {
      return "/data/data/com.akamai.anaina/";
    }
  }

  public static String getMediaPath(Context context, AnaFeedItem feedItem) {
    // A source path stored on the feed item takes precedence over the configured or default media
    // location.
    if (feedItem != null && !TextUtils.isEmpty(feedItem.getSourcePath())) {
      return feedItem.getSourcePath();
    }

    String extMedia = "";

    try {
      SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
      extMedia = sp.getString("media_path", "");

      if (extMedia.isEmpty()) {
        String packageName = context.getPackageName();
        // Used only when no "media_path" preference is stored; the result ends with a slash so a
        // file name can be appended directly.
        extMedia = Environment.getExternalStorageDirectory() + "/Android/data/" + packageName + "/files/";
      }
    } catch (Exception e) {
      // Any failure leaves the empty string, so callers appending a file name get a bare relative
      // name.
      ;
    }

    return extMedia;
  }

  private static int getMediaServerPort(Context context) {
    VocService service = VocService.createVocService(context);
    if (service.isMediaServerRunning()) {
      SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
      return sp.getInt("server_port", -1);
    }
    return -1;
  }

  /**
   * Get video resource path reference.
   * <p>
   * Wrapper utility for feed identifier and Android application context info.
   *
   * @param feedId          feed identifier of interest
   * @param context         application context
   * @param vocResultCallback receives the prepared result
   *
   * @throws Exception configuration error, detailed in exception message
   */
  public static void getResourcePath(String feedId, final Context context,
      VocResultCallback vocResultCallback) throws Exception {
    final AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);
    getResourcePath(feedItem, context, vocResultCallback);
  }

  /**
   * Get video resource path reference.
   *
   * @param feedItem        feed item of interest
   * @param context         application context
   * @param vocResultCallback parsed and prepared result
   *
   * @throws Exception configuration error, detailed in exception message
   */
  public static void getResourcePath(final AnaFeedItem feedItem, final Context context,
      final VocResultCallback vocResultCallback) throws Exception {
    if (feedItem == null || context == null || vocResultCallback == null) {
      throw new Exception("feedItem == null || context == null || vocResultCallback == null");
    }

    // Runs off the caller's thread; the result always comes back through the callback on the main
    // thread.
    new Thread(new ResourceDownloadTask(feedItem, context, vocResultCallback)).start();
  }

  /**
   * Get video resource path reference.
   *
   * @param feedId   feed item identifier of interest
   * @param context  application context
   *
   * @return resource path, or an empty string if the identifier is empty
   */
  public static String getResourcePath(String feedId, Context context) {
    if (!TextUtils.isEmpty(feedId)) {
      return getResourcePath(AnaFeedController.getAnaFeedItem(context, feedId), context);
    }
    return "";
  }

  static String getVideoFilePath(AnaFeedItem feedItem, Context context) {
    final String srcPath = feedItem.getSourcePath();
    return !TextUtils.isEmpty(srcPath) ?
        srcPath + feedItem.getVideoFileName() :
        getMediaPath(context, feedItem) + feedItem.getVideoFileName();
  }

  /**
   * Get video resource path reference.
   *
   * @param feedItem  feed item of interest
   * @param context   application context
   *
   * @return local path or local server URL if cached, otherwise the remote URL
   */
  public static String getResourcePath(AnaFeedItem feedItem, Context context) {
    String resourcePath = "";

    if (feedItem != null) {
      int port = -1;
      // An item not marked ready is streamed remotely without touching the disk.
      if (!feedItem.isResourceReady()) {
        return feedItem.getUrl();
      }

      final String videoFilePath = getVideoFilePath(feedItem, context);

      // The database can say ready while the file is gone; the flag is cleared both in the
      // provider and on this object so later calls go straight to the remote URL.
      if (!new File(videoFilePath).exists()) {
        resourcePath = feedItem.getUrl();

        markResourceNotReady(feedItem.getId(), context);
        feedItem.setResourceReady(false);
      } else {
        // HLS playlists must be served over the local media server; other types are handed out as
        // plain file paths.
        if (!feedItem.getType().equals("m3u8")) {
          resourcePath = videoFilePath;
        } else {
          port = getMediaServerPort(context);
          // With no running server the port is -1, so an m3u8 item yields an empty path and skips
          // the watcher and resource update below.
          if (port != -1) {
            resourcePath =
                "http://localhost:" + port + "/" + AnaFeedController.getRelativeSourcePath(
                    feedItem.getSourcePath(), context) + feedItem.getVideoFileName();
          }
        }

        int ctx = AnaUtils.getSDKContext(context);

        // SDK context 2 and empty paths skip consumption tracking entirely.
        if (ctx != AnaConstants.SDK_CTX_WEBEX_SDK && !TextUtils.isEmpty(resourcePath)) {
          SharedPreferences sdkSharedPreferences = AnaUtils.getSDKSharedPreferences(context);
          long cts = sdkSharedPreferences.getLong("feed_consumption_ts", 0);
          long ats = sdkSharedPreferences.getLong("feed_access_ts", 0);
          // The watcher starts only when nothing has been accessed yet or the last access is newer
          // than the last consumption; for example cts 500 and ats 800 starts it, ats 300 does
          // not.
          if (ats == 0 || ats - cts > 0) {
            AnaResourceObserver.getInstance().startWatching(context, feedItem, videoFilePath);
          }

          AnaServiceUtil.resourceUpdate(context);
        }
      }
    }
    return resourcePath;
  }

  private static void markResourceNotReady(String feedId, Context context) {
    ContentValues values = new ContentValues();
    values.put("resourceready", 0);
    String selection = "_id=?";
    String[] selectionArgs = {feedId};

    context.getContentResolver()
        .update(AnaProviderContract.CONTENT_URI_FEEDS, values, selection, selectionArgs);
  }

  /**
   * Detect if this resource path is for a local/accessible flat file.
   *
   * @param resourcePath a resourcePath as prepared by SDK APIs
   *
   * @return true if this resource is a local/accessible flat file
   */
  public static boolean isLocalResourcePath(String resourcePath) {
    // Anything that is not http(s) counts as local, and so does a URL served from localhost.
    return !TextUtils.isEmpty(resourcePath) &&
        (!(resourcePath.startsWith("http://") || resourcePath.startsWith("https://"))
            || resourcePath.startsWith("http://localhost"));
  }

  /**
   * Whether or not a move state is pending
   *
   * @return true if a move state is pending, else false
   */
  public static boolean isPendingMoveState(Context context) {
    SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
    return sp.getBoolean("cache_move_pending", false);
  }

  /**
   * Pending move state source location
   *
   * @return source location str if set, else empty string
   */
  public static String getPendingMoveSrc(Context context) {
    SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
    return sp.getString("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION", "");
  }

  /**
   * Pending move state destination location
   *
   * @return destination location str if set, else empty string
   */
  public static String getPendingMoveDest(Context context) {
    SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
    return sp.getString("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION", "");
  }

  /**
   * Save pending move state info into preferences
   *
   * @param context        Context
   * @param isPendingMove  indicator on whether or not a move state is pending
   * @param srcLocation    Source
   * @param destLocation   Destination
   */
  public static void persistPendingMoveState(Context context, boolean isPendingMove,
      String srcLocation, String destLocation) {
    SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
    SharedPreferences.Editor editor = sp.edit();
    editor.putBoolean("cache_move_pending", isPendingMove);
    editor.putString("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION", srcLocation);
    editor.putString("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION", destLocation);
    // apply() writes asynchronously; an immediate read in this process already sees the new
    // values.
    editor.apply();
  }

  /**
   * Whether or not the sdcard removal has been handled
   *
   * @return true if it has been handled, else false
   */
  public static boolean isSdCardRemoveHandled(Context context) {
    SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
    return sp.getBoolean("com.akamai.anaina.HANDLE_STORAGE_REMOVAL", false);
  }

  /**
   * Save pending state of SD card removal via preferences
   *
   * @param context      Context
   * @param isHandled    indicator on whether or not the SD card removal has been handled
   */
  public static void pendingSdCardRemoveHandle(Context context, boolean isHandled) {
    SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
    SharedPreferences.Editor editor = sp.edit();
    editor.putBoolean("com.akamai.anaina.HANDLE_STORAGE_REMOVAL", isHandled);
    editor.apply();
  }

  //region Utility methods

  /**
   * Clears the cache and triggers a new cache fill.
   *
   * @param context  application context
   */
  public static void clearAndSync(Context context) {
    VocService service = VocService.createVocService(context);
    service.clearCache();

    service.performCacheFill();
  }

  public static HashMap<String, String> getHeaders(Context context, String id) {
    return AnaUtils.getBillingHeaders(context, id);
  }

  /**
   * Get feed item identifier for this url.
   *
   * @param context Content Provider Contract information
   * @param url     feed item's source
   *
   * @return a feed identifier, or null if none matches
   */
  public static String getFeedIdByUrl(Context context, String url) {
    String[] projection = {"_id"};
    String selection = "url=?";
    String[] selectionArgs = {url};
    Cursor cursor = context.getContentResolver()
        .query(AnaProviderContract.CONTENT_URI_FEEDS, projection, selection, selectionArgs, null);
    String id = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        id = cursor.getString(0);
      }
      cursor.close();
    }
    return id;
  }

  /**
   * Get feed item for this url.
   *
   * @param context Content Provider Contract information
   * @param url     feed item's source
   *
   * @return a {@link AnaFeedItem}
   */
  public static AnaFeedItem getFeedItemByUrl(Context context, String url) {
    return AnaFeedController.getAnaFeedItemByUrl(context, url);
  }

  /**
   * Get feed item for this identifier.
   *
   * @param context Content Provider Contract information
   * @param feedId     feed item identifier
   *
   * @return a {@link AnaFeedItem}
   */
  public static AnaFeedItem getFeedItemById(Context context, String feedId) {
    return AnaFeedController.getAnaFeedItem(context, feedId);
  }

  /**
   * Get array of identifiers for feed items of the same type,
   * e.g. the same video container type: MP4, HLS, or DASH
   *
   * @param context  application context
   * @param type     video mime type
   *
   * @return array of feed identifiers of the type of interest
   */
  public static String[] getContentByType(Context context, String type) {
    // MIME types are mapped to the stored feed type; an unknown value is passed through unchanged
    // as the match text.
    switch (type.toLowerCase()) {
      case "video/mp4":
        type = "mp4";
        break;
      case "application/vnd.apple.mpegurl":
      case "application/x-mpegurl":
        type = "m3u8";
        break;
      case "application/dash+xml":
        type = "mpd";
        break;
      default:
        break;
    }

    return queryFeedIdsByType(context, type);
  }

  /**
   * Get array of identifiers for feed items of the same type,
   * e.g. the same video container type: MP4, HLS, or DASH
   *
   * @param context  application context
   * @param type     feed item video type, MP4, HLS, or DASH
   *
   * @return array of feed identifers of the type of interest
   */
  public static String[] getVideoContentByType(Context context, VocVideoContentType type) {
    String fileType = null;
    switch (type) {
      case MP4:
        fileType = "mp4";
        break;
      case HLS:
        fileType = "m3u8";
        break;
      case DASH:
        fileType = "mpd";
        break;
      default:
        break;
    }

    // For an unhandled enum value the type stays null and the LIKE pattern becomes "%null%".
    return queryFeedIdsByType(context, fileType);
  }

  /**
   * Query feed identifiers by content type.
   *
   * @param context  application context
   * @param type     feed type, e.g. mp4, m3u8 or mpd
   *
   * @return array of feed identifiers whose feed type contains the given type
   */
  private static String[] queryFeedIdsByType(Context context, String type) {
    List<String> ids = new ArrayList<>();
    String[] projection = {"_id"};
    String selection = "feedtype LIKE ?";
    // Substring match, so "mp4" also matches any feed type merely containing it.
    String[] selectionArgs = {"%" + type + "%"};
    Cursor cursor = context.getContentResolver()
        .query(AnaProviderContract.CONTENT_URI_FEEDS, projection, selection, selectionArgs, null);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          ids.add(cursor.getString(0));
          cursor.moveToNext();
        }
      }
      cursor.close();
    }
    return ids.toArray(new String[ids.size()]);
  }

  /**
   * Get setup information for a given stream
   *
   * @param context  application context
   * @param feedId   identifier for the feed item of interest
   *
   * @return setup stream information for the given feed item
   */
  public static ArrayList<AnaFeedStream> getFeedStreamsById(Context context, String feedId) {
    ArrayList<AnaFeedStream> feedStreamObjects = new ArrayList<>();

    String selection = "feedid=?";
    String[] selectionArgs = {feedId};
    Cursor cursor = context.getContentResolver()
        .query(AnaProviderContract.FEED_STREAM_URI, null, selection, selectionArgs, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          feedStreamObjects.add(new AnaFeedStream(cursor));
          cursor.moveToNext();
        }
      }
      cursor.close();
    }

    return feedStreamObjects;
  }

  /**
   * Get a feed item from a content identifier, {@see AnaFeedItem#contentId}
   *
   * @param context   application context
   * @param contentId the id that you provided with your feed values to identify it
   *
   * @return the feed item associated with this identifier
   */
  public static AnaFeedItem getAnaFeedItemFromContentId(Context context, String contentId) {
    return AnaFeedController.getAnaFeedItemFromContentId(context, contentId);
  }

  /**
   * Get the feed identifier for a content identifier as supplied by the configuration resource.
   *
   * @param context   application context
   * @param contentId the id that you provided with your feed values to identify it
   *
   * @return the feed identifier associated with this identifier
   */
  public static String getFeedIdFromContentId(Context context, String contentId) {
    return AnaFeedController.getFeedIdFromContentId(context, contentId);
  }

  /**
   * Get the content identifier for a feed identifier.
   *
   * @param context   application context
   * @param feedId    the feed identifier of interest for this query
   *
   * @return the content identifier associated with this identifier
   */
  public static String getContentIdFromFeedId(Context context, String feedId) {
    return AnaFeedController.getContentIdFromFeedId(context, feedId);
  }

  /**
   * Get the file groups and their cache state for a feed.
   *
   * @param context application context
   * @param feedId  identifier for feed asset of reference
   *
   * @return file groups of the feed, empty if the identifier is empty
   */
  public static ArrayList<AnaFileGroup> getFileGroup(Context context, String feedId) {
    ArrayList<AnaFileGroup> anaFileGroupObjects = new ArrayList<>();

    if (!TextUtils.isEmpty(feedId)) {
      String[] selectionArgs = {feedId};
      String selection = "feedid=?";

      Cursor cursor = context.getContentResolver()
          .query(AnaProviderContract.FILEGROUP_URI, null, selection, selectionArgs, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          while (!cursor.isAfterLast()) {
            anaFileGroupObjects.add(new AnaFileGroup(context, cursor));
            cursor.moveToNext();
          }
        }
        cursor.close();
      }
    }
    return anaFileGroupObjects;
  }

  /**
   * Set interval between download status updates in ms
   *
   * @param duration    Duration in ms
   */
  public static void setDownloadStatusInterval(long duration) {
    downloadStatusInterval = duration;
  }

  /**
   * Get interval between download status updates in ms
   *
   * @return duration of the interval
   */
  public static long getDownloadStatusInterval() {
    return downloadStatusInterval;
  }
  //endregion

  //region DRM
  public static void getWidevineLicense(final Context context, final AnaFeedItem feedItem,
      final VocResultCallback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        final VocServiceResult result = new VocServiceResult();
        BufferedReader br = null;
        try {
          // The sidecar file sits next to the video and is named after it plus "_dash.meta"; a
          // missing file raises an IOException and reports failure through the callback.
          File file = new File(getMediaPath(context, feedItem) + feedItem.getVideoFileName() + "_dash.meta");
          br = new BufferedReader(new FileReader(file));

          String line;
          while ((line = br.readLine()) != null) {
            if (line.startsWith("PSSH:")) {
              line = line.substring("PSSH:".length());

              // A PSSH line may list several comma-separated Base64 boxes; each one needs a
              // persisted license, and the first null key set id marks the whole result failed.
              for (String psshData : line.split(",")) {
                final byte[] psshByteData = Base64.decode(psshData, Base64.DEFAULT);
                final byte[] offlineKeySetId = DrmUtils.getKeySetID(context, feedItem, psshByteData, true);

                if (offlineKeySetId == null) {
                  result.setSuccess(false);
                  result.setErrorMessage("Couldn't fetch persisting license!");
                  // This break leaves only the inner loop, so any later PSSH lines are still
                  // processed and may overwrite nothing but keep the failure already set.
                  break;
                }
              }
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
          result.setSuccess(false);
        } finally {
          if (br != null) {
            try {
              br.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          // The callback always runs on the main thread, even after an IOException, because it is
          // posted from the finally block.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              callback.onComplete(result);
            }
          });
        }
      }
    }).start();
  }
  //endregion
}
