/*
 * Refreshes a cached HLS manifest on a worker thread, then reports the item's playable resource
 * path. For an m3u8 item that is marked ready, run gets the download URL and headers, downloads
 * the server playlist, and follows a master playlist to the variant for the preferred bitrate. It
 * merges that playlist with the cached one and replaces the cached file by writing a temp file and
 * renaming it. The whole run holds the VocUtils class lock, and the result is posted to the main
 * thread through the callback.
 */
package com.akamai.android.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.akamai.android.sdk.VocResultCallback;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.VocUrlTokenAuthInterface;
import com.akamai.android.sdk.model.AnaFeedItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class ResourceDownloadTask implements Runnable {

  private final AnaFeedItem feedItem;
  private final Context context;
  private final VocResultCallback vocResultCallback;

    @Override
    public void run() {
      // Locking on VocUtils.class makes concurrent tasks run one after another, so two tasks never
      // rewrite manifests at the same time.
      synchronized (VocUtils.class) {
        VocServiceResult result = new VocServiceResult();

        // VocUtils.getResourcePath runs first. If the video file is missing, it sets the item's
        // resourceReady to false, so the m3u8 branch below is skipped.
        String resourcePath = VocUtils.getResourcePath(feedItem, context);
        String errorMessage = "";

        boolean success = false;
        // Items that are not m3u8, or not ready, need no manifest rewrite and count as a success.
        if (feedItem.getType().equals("m3u8") && feedItem.isResourceReady()) {
          File file;
          try {
            String videoFilePath = VocUtils.getVideoFilePath(feedItem, context);
            file = new File(videoFilePath);
            String updatedManifest = rewriteManifest(file);

            // write to a temp file and rename on successful write
            File tempFile =
                new File(file.getParent() + "/" + feedItem.getId() + "_" + System.currentTimeMillis());

            // On a write failure the partial temp file is deleted and the exception is rethrown to
            // the outer catch, which records it. The existing manifest is not touched.
            try (BufferedOutputStream fileOutputStream =
                new BufferedOutputStream(new FileOutputStream(tempFile))) {
              fileOutputStream.write(updatedManifest.getBytes());
              fileOutputStream.flush();
            } catch (IOException e) {
              tempFile.delete();
              throw e;
            }

            // renameTo reports failure by returning false rather than by throwing, so that case is
            // turned into an error message here.
            if (!tempFile.renameTo(file)) {
              errorMessage =
                  "File IO. Unable to rename temp file: " + tempFile.getAbsolutePath();
            } else {
              success = true;
            }
          } catch (Exception e) {
            // Any failure ends up here as the error message, with success left false. This covers
            // an empty URL, a missing variant, a signature mismatch and IO errors.
            errorMessage = e.toString();
          }
        } else {
          success = true;
        }
        result.setErrorMessage(errorMessage);
        result.setErrorCode(1);
        result.setSuccess(success);
        // The resource path is returned even when the rewrite fails.
        result.setResult(resourcePath);
        deliverResult(result);
      }
    }

    ResourceDownloadTask(AnaFeedItem feedItem, Context context,
                         VocResultCallback vocResultCallback) {
      this.feedItem = feedItem;
      this.context = context;
      this.vocResultCallback = vocResultCallback;
    }

    private String rewriteManifest(final File file)
        throws Exception {
      String downloadUrl;
      HashMap<String, String> headers = new HashMap<>();
      // Besides returning the URL, resolveDownloadUrl fills headers, which are then used for both
      // playlist downloads.
      downloadUrl = resolveDownloadUrl(feedItem, headers);

      if (TextUtils.isEmpty(downloadUrl)) {
        throw new Exception("downloadUrl is empty");
      }
      String playListData = readFileAsString(file);
      String segmentPlayListData =
          fetchPlaylist(downloadUrl, headers, feedItem.getPreferredBitrate());
      return mergeSegmentPlaylists(playListData, segmentPlayListData);
    }

    /**
     * A tokenized URL replaces the feed URL only when it is non-empty. Billing headers are added
     * last, so they overwrite any tokenizer header with the same key.
     */
    private String resolveDownloadUrl(AnaFeedItem feedItem, HashMap<String, String> headers) {
      String downloadUrl;
      downloadUrl = feedItem.getUrl();

      VocService service = VocService.createVocService(context);
      VocUrlTokenAuthInterface vocUrlTokenizer = service.getUrlTokenizer();
      if (vocUrlTokenizer != null) {
        String replacementUrl = vocUrlTokenizer.getTokenizedUrl(feedItem, headers);
        if (!TextUtils.isEmpty(replacementUrl)) {
          downloadUrl = replacementUrl;
        }
      }

      headers.putAll(AnaUtils.getBillingHeaders(context, feedItem.getId()));
      return downloadUrl;
    }

    private String fetchPlaylist(String downloadUrl, Map<String, String> headers, int bitRate)
        throws Exception {
      //------------------ Download segment playlist, use master playlist if needed --------------//
      String masterPlayListData = new String(CommonUtils.downloadFile(downloadUrl, headers));
      return resolveVariantPlaylist(downloadUrl, masterPlayListData, bitRate, headers);
    }

    private String readFileAsString(File file)
            throws Exception {
      byte[] manifest = CommonUtils.readFileToByteArray(file);
      return new String(manifest);
    }

    private String resolveVariantPlaylist(String downloadUrl, String masterPlayListData,
                                          int bitRate, Map<String, String> headers)
        throws Exception {
      String segmentPlayListUrl;
      // A playlist containing this tag is a master playlist. Without it, the downloaded text is
      // already the segment playlist and is returned as is.
      if (masterPlayListData.contains("#EXT-X-STREAM-INF")) {
        segmentPlayListUrl = getVariantUrl(bitRate, masterPlayListData, downloadUrl);

        if (TextUtils.isEmpty(segmentPlayListUrl)) {
          throw new Exception("segmentPlayListUrl " + "not found for bitrate: " + bitRate);
        }

        masterPlayListData = new String(CommonUtils.downloadFile(segmentPlayListUrl, headers));
      }
      return masterPlayListData;
    }

    private String getVariantUrl(int bitRate, String masterPlayListData, String downloadUrl) {
      ManifestUtils.MasterPlayList masterPlayListParser = new ManifestUtils.MasterPlayList();
      masterPlayListParser.parse(masterPlayListData, downloadUrl);
      // The lookup needs an exact match on the preferred bitrate. A missing entry comes back empty
      // or null, and the caller then throws.
      return masterPlayListParser.variants.get(bitRate);
    }

    private String mergeSegmentPlaylists(String playListData, String segmentPlayListData) {
      //-------------------- Parse offline and segment playlist and merge both --------------------//
      ManifestUtils.SegmentPlaylist offlinePlayList = new ManifestUtils.SegmentPlaylist();
      offlinePlayList.parse(playListData);

      ManifestUtils.SegmentPlaylist updatedPlayList = new ManifestUtils.SegmentPlaylist();
      updatedPlayList.parse(segmentPlayListData);

      // The two playlists are merged by segment index, so their signatures must be equal first.
      if (!offlinePlayList.manifestSignature.equals(updatedPlayList.manifestSignature)) {
        throw new IllegalStateException(
                "Signature mismatch b/w existing manifest and newly downloaded manifest");
      }

      boolean isOfflineData = false;

      StringBuilder builder = new StringBuilder();

      // Only the header tags before the first #EXTINF are copied. Key lines and non-tag lines are
      // dropped, because keys are written again for each segment below.
      String[] offlineDataArray = playListData.split("[\\r\\n]+");

      String prevKeyInfo = "";
      for (String line : offlineDataArray) {
        if (line.startsWith("#")) {
          if (line.startsWith("#EXTINF")) {
            break;
          } else if (!line.startsWith("#EXT-X-KEY")) {
            builder.append(line).append('\n');
          }
        }
      }

      // The loop runs over the offline segment count and reads entry i from both segment lists.
      for (int i = 0; i < offlinePlayList.manifestSignature.segmentCount; i++) {

        ManifestUtils.SegmentInfo offSegInfo = offlinePlayList.segmentInfoList.get(i);
        ManifestUtils.SegmentInfo updatedSegInfo = updatedPlayList.segmentInfoList.get(i);

        // The cached key line is kept when its URI file name starts with the video file name.
        // Otherwise the server's key line is used.
        String curKeyInfo = isKeyForVideo(offSegInfo) ? offSegInfo.keyName :
                updatedSegInfo.keyName;

        // A key line is written only when the key changes. For example, segments 0–2 with key A
        // and segment 3 with key B produce two key lines. prevKeyInfo starts empty, so the first
        // non-empty key is always written.
        if (!curKeyInfo.equals(prevKeyInfo)) {
          prevKeyInfo = curKeyInfo;
          builder.append("#EXT-X-KEY:").append(curKeyInfo).append('\n');
        }

        String offlineSegmentName = offSegInfo.segmentName;
        if (isSegmentForVideo(offSegInfo)) {
          isOfflineData = true;
        } else {
          isOfflineData = false;
        }

        // The segment duration always comes from the cached playlist.
        builder.append("#EXTINF:").append(offSegInfo.duration).append(',').append('\n');

        // Cached segments keep their local names, and all other segments take the server's URI.
        builder.append(isOfflineData ? offlineSegmentName : updatedSegInfo.segmentName).append(
                '\n');
      }
      // The end tag marks the merged playlist as complete.
      builder.append("#EXT-X-ENDLIST").append('\n');
      return builder.toString();
    }

    private boolean isKeyForVideo(ManifestUtils.SegmentInfo offSegInfo) {
      String keyString = "URI=\"";
      int uriStart = offSegInfo.keyName.indexOf(keyString);
      if (uriStart >= 0) {
        // For the key line METHOD=AES-128,URI="vid1_k.bin", the text between the quotes gives
        // keyFileName vid1_k.bin.
        int uriEnd = offSegInfo.keyName.indexOf("\"", uriStart + keyString.length());

        String keyFileName = offSegInfo.keyName.substring(uriStart + keyString.length(), uriEnd);
        return keyFileName.startsWith(feedItem.getVideoFileName());
      }
      return false;
    }

    private boolean isSegmentForVideo(ManifestUtils.SegmentInfo offSegInfo) {
      return offSegInfo.segmentName.startsWith(feedItem.getVideoFileName());
    }

    private void deliverResult(final VocServiceResult result) {
      // The callback is posted to the main looper, so onComplete runs on the UI thread and not on
      // this worker thread.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          vocResultCallback.onComplete(result);
        }
      });
    }
  }
