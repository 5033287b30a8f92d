/*
 * Turns a JSON download manifest into feed rows, plus their stream, file group and tag rows, and
 * writes them through the content resolver. onLoad refreshes two id caches if they are empty, gets
 * a map of uniqueId to FeedData from parseManifest, prunes unreferenced tags, then hands the map
 * to saveFeeds. toFeedData builds one FeedData per entry: ContentValues for the feed row, the
 * streams ordered by closeness to the preferred video quality, file groups, tags and the
 * contentId/provider pair used to spot items already stored. saveFeeds bulk-inserts new entries
 * and updates known ones, and mergeExistingItem keeps locally held state and in-progress download
 * fields. parseAndSaveFeed runs the same conversion for a single object and stores it with
 * saveFeed.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.model.AnaFeedTag;
import com.akamai.android.sdk.model.AnaFileGroup;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two id sets are caches of database contents that this parser keeps in step as it writes, so
 * repeated loads avoid re-querying and re-inserting rows that already exist.
 */
class VocFeedContentParser extends AbstractFeedContentParser {
    /**
     * Source ids from the sources table, plus every provider toFeedData has accepted since the
     * last reload.
     */
    private Set<String> sourceIds;
    /**
     * Ids already in the feed tags table; saveTags inserts only ids missing here and adds them,
     * and removeUnusedTags takes out the ids it deletes.
     */
    private Set<String> tagIds;

    /**
     * Deleted-feed records newer than this window (3 days, 259,200,000 ms) still stop their id
     * from being inserted again; older records are purged by queryDeletedFeedIds.
     */
    private final static long deletedFeedWindow = TimeUnit.DAYS.toMillis(3); //3 days
    /**
     * Read once at construction; parseStreams ranks each stream by how far its quality is from
     * this value.
     */
    private int preferredQuality;

    /**
     * Both caches are filled here, so onLoad reloads them only if a query returned nothing.
     */
    VocFeedContentParser(Context ctxt) {
        super(ctxt);
        this.sourceIds = new HashSet<>();
        this.tagIds = new HashSet<>();
        this.preferredQuality = AnaUtils.getVideoQualityPreference(context);
        loadSourceIds();
        loadTagIds();
    }

    /**
     * The order matters: caches first, then parsing, then tag pruning against the current feed
     * rows, then saving.
     */
    @Override
    void onLoad() {

        //check if sourceids exists
        if (this.sourceIds.isEmpty()) {
            loadSourceIds();
        }

        //Check if tag ids are preloaded. After first the tagids will
        //be modified to keep the list current
        if (this.tagIds.isEmpty()) {
            loadTagIds();
        }
        Map<String, FeedData> data = parseManifest(VocUtils.getDataPath(context) + "downloadmanifest.json");
        // Runs before saveFeeds, so a tag it deletes is also gone from tagIds and saveTags writes
        // it again if an entry in this manifest still carries it.
        removeUnusedTags();
        saveFeeds(data);
    }


    /**
     * Entries with no uniqueId, or one already in seenKeys, only raise dupCount. The id goes into
     * seenKeys before conversion, so an entry that toFeedData rejects still blocks later entries
     * with the same id. Bad JSON or any other exception is logged and only that entry is skipped.
     */
    @Override
    protected void parseEntry(String content, Map<String, FeedData> data) {
        try {
            AkaJsonObject jfeed = new AkaJsonObject(new JSONObject(content));
            String feedId = jfeed.getString("uniqueId", null);
            //Validation to prevent duplicate entries.

            if (feedId == null || seenKeys.contains(feedId)) {
                dupCount++;
            } else {
                seenKeys.add(feedId);
                FeedData fd = toFeedData(jfeed);
                if (fd != null)
                    data.put(feedId, fd);
            }
        } catch (Exception je) {
            Logger.e("AnaVocFeedContentParser: AnaFeedContentParser: Exception " + content, je);
        }
    }

    /**
     * Returns null when uniqueId or provider is missing, when neither the streams nor the
     * top-level url and objectType yield both a url and a type, or when prefetch is allowed and
     * the largest stream exceeds individualFileLimit. Otherwise every column of a new feed row is
     * filled in.
     */
    public FeedData toFeedData(AkaJsonObject jfeed) throws JSONException {
        ContentValues sval;
        String type = null;
        String uri;
        ArrayList<AnaFeedTag> tags = null;
        ArrayList<AnaFeedStream> streamlist = null;

        sval = new ContentValues();
        FeedData fd = new FeedData();

        String feedId = jfeed.getString("uniqueId", null);
        String provider = jfeed.getString("provider", null);
        uri = jfeed.getString("url", null);
        type = jfeed.getString("objectType", null);

        // Check mandatory keys
        if (feedId == null || provider == null) {
            return null;
        }

        // Every accepted provider is cached, even when the entry is later rejected for size or
        // missing url.
        if (!sourceIds.contains(provider)) {
            sourceIds.add(provider);
        }
        sval.put("_id", feedId);
        String title = jfeed.getString("title", "");
        String summary = jfeed.getString("summary", "");
        String thumbfile = jfeed.getString("thumbFile", "");
        // Without timeStamp the current UTC time in milliseconds is used.
        long timestamp = jfeed.getLong("timeStamp", Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis());
        String sharedurl = jfeed.getString("sharedUrl", "");
        String categories = joinNonEmpty(jfeed.getJsonArray("catId", null));
        StringBuilder buf = new StringBuilder();
        long filesize = jfeed.getLong("objectSize", 0);
        String duration = "0";
        // Base local file name; for feedId "abc" whose default stream is HLS this becomes
        // "file_abc.m3u8".
        String videofile = "file_" + feedId;
        // objectAttrs is a comma-separated list of key=value pairs, e.g. "duration=95,size=10"
        // gives duration "95". A list without a duration key yields "", and a missing attribute
        // leaves "0".
        try {
            duration = jfeed.getString("objectAttrs", "");
            if (!duration.isEmpty())
                duration = extractParam("duration", duration);
            else
                duration = "0";
        } catch (Exception e) {
            Logger.d("AnaVocFeedContentParser OBJECTATTRS parsing error " + e);
        }

        // Parse tags
        JSONArray tagarray = jfeed.getJsonArray("tags", null);
        // parseTags also writes the comma-joined tag ids into buf, which is stored as the "tags"
        // column below.
        if (tagarray != null)
            tags = parseTags(tagarray, buf);
        sval.put("adserver", jfeed.getString("adServerUrl", ""));

        // Parse streams
        JSONArray streamarray = null;
        // A missing or unreadable streams key leaves streamlist null, so the top-level url,
        // objectType and objectSize are used.
        try {
            streamarray = jfeed.getJsonArray("streams", null);
        } catch (Exception e) {
        }

        if (streamarray != null)
            streamlist = parseStreams(feedId, streamarray, preferredQuality);
        // The size limit is checked against the largest stream, not the default one: with streams
        // of 5 MB and 20 MB the check uses 20 MB. With no usable streams maxStreamSize gives -1
        // and objectSize is used instead.
        long max_stream_size = maxStreamSize(streamlist);
        if (max_stream_size == -1L)
            max_stream_size = filesize;
        // The first stream has priority 1, the closest to the preferred quality, so it replaces
        // the top-level url, type and size.
        if (streamlist != null && streamlist.size() > 0) {
            //select default stream
            AnaFeedStream anaFeedStream = streamlist.get(0);
            type = anaFeedStream.getType();
            uri = anaFeedStream.getUrl();
            filesize = anaFeedStream.getSize();
            sval.put("preferredstream", anaFeedStream.getPreferredBitrate());
            sval.put("source", anaFeedStream.getPriority());
            // parseStreams has already reduced stream types to "m3u8", "mpd" or "mp4".
            if (anaFeedStream.getType().equals("m3u8")) {
                videofile = videofile + ".m3u8";
            } else if (anaFeedStream.getType().equals("mpd")) {
                videofile = videofile + ".mpd";
            }

            sval.put("lowcost_map_use", anaFeedStream.isUseLowcostMap() ? 1 : 0);
            sval.put("lowcost_map_url", anaFeedStream.getLowcostMapUrl());
            sval.put("lowcost_map_host", anaFeedStream.getLowcostMapHost());
        }

        // Parse file groups
        JSONArray filegroup_array = jfeed.getJsonArray("file_group", null);
        if (filegroup_array != null && filegroup_array.length() > 0)
            fd.fileGroups = parseFileGroups(feedId, filegroup_array);

        // Validate mandatory parameter
        if (uri == null || type == null) {
            return null;
        }

        String feedScope;
        // Sets the scope from the type: "video/mp4" becomes type "mp4" with scope VIDEO,
        // "audio/mpeg" keeps its type with scope AUDIO, and any other type, such as "text/html",
        // gets scope WEBCONTENT with duration "-1". A video type matching none of the three
        // markers keeps its full string.
        if (type.startsWith("video") || type.contains("m3u8")
                || type.contains("mp4") || type.contains("mpd"))
        {

            if (type.contains("m3u8")) {
                type = "m3u8";
                // The suffix check avoids "file_abc.m3u8.m3u8" when the default stream already
                // added it.
                if (!videofile.endsWith(".m3u8"))
                    videofile += ".m3u8";
            } else if (type.contains("mpd")) {
                type = "mpd";
                if (!videofile.endsWith(".mpd"))
                    videofile += ".mpd";
            } else if (type.contains("mp4")) {
                type = "mp4";
            }
            feedScope = VocScope.VIDEO.name();
        } else if (type.startsWith("audio")) {
            feedScope = VocScope.AUDIO.name();
        } else {
            duration = "-1";
            feedScope = VocScope.WEBCONTENT.name();
        }

        // Handle DRM
        String metadata = jfeed.getString("sdkMetadataPassthrough", "");
        sval.put("metadata", metadata);
        String keyserver = jfeed.getString("keyServerUrl", "");
        sval.put("keyserver", keyserver);
        // drmstatus is set only when the key server URL contains a particular vendor marker, in
        // any letter case; otherwise the column is not put at all.
        if (keyserver.toLowerCase().contains("verimatrix"))
            sval.put("drmstatus", 1);

        // Before rejecting the entry, a reason is recorded for this feed id through
        // AnaServiceUtil.
        if (AnaUtils.isPrefetchAllowed(context) && (max_stream_size > individualFileLimit)) {
            Logger.e("AnaVocFeedContentParser: Size > FileLimit...Skip: " + individualFileLimit);
            AnaServiceUtil.updateFeedReason(context, feedId, 4, 0);
            return null;
        }
        // contentId falls back to the "file" key; together with the provider it is the key used to
        // find an item already stored under another uniqueId.
        String contentId = jfeed.getString("contentUniqueId", "");

        if (TextUtils.isEmpty(contentId))
            contentId = jfeed.getString("file", "");

        // Add all values to the cv object
        sval.put("url", uri);
        sval.put("size", filesize);
        sval.put("provider", provider);
        sval.put("title", title);
        sval.put("summary", summary);
        sval.put("thumbfile", thumbfile);
        sval.put("duration", duration);
        sval.put("feedtype", type);
        sval.put("scope", feedScope);
        sval.put("timestamp", timestamp);
        sval.put("videofile", videofile);
        sval.put("contentId", contentId);

        //Check for ExpireDate in manifest and persist_to_exp attribute
        long expireDate = AnaUtils.getCurrentUTCTimeInMillis() + 2 * AnaConstants.ONE_DAY_IN_MS;
        if (jfeed.getBoolean("persistToExpiration", false)) {
            sval.put("persisttoexpiration", 1);
            long tm = jfeed.getLong("expireDate", 0);

            if (tm != 0) {
                expireDate = tm * 1000;
            }
        } else {
            sval.put("persisttoexpiration", 0);
        }
        sval.put("expirydate", expireDate);

        // New rows start hidden, not ready and never viewed; mergeExistingItem drops resourceready
        // and hidden on updates so stored values survive.
        sval.put("viewbookmark", 0);
        sval.put("viewcount", 0);
        sval.put("resourceready", 0);
        sval.put("hidden", 1);
        sval.put("shareurl", sharedurl);
        sval.put("categories", categories);
        sval.put("tags", buf.toString());
        sval.put("priority", jfeed.getString("priority", ""));

        JSONObject headers = jfeed.getJsonObject("headers", null);
        if (headers != null) {
            // Billing headers are kept as JSON text, and the column is left unset when the key is
            // absent.
            sval.put("billingheaders", headers.toString());
        }
        sval.put("creationtimestamp", Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis());

        fd.values = sval;
        fd.streams = streamlist;
        fd.tags = tags;
        fd.scope = feedScope;
        fd.contentId = contentId;
        fd.contentIdProviderPair = new ContentIdProviderPair(provider, contentId);
        return fd;
    }


    //Insert parsed feeditem & datum into the db.

    private void saveFeeds(Map<String, FeedData> data) {

        // A null map, which parseManifest may return, means nothing is written.
        if (data == null)
            return;

        try {
            // Starts from queryFeedIds and adds ids deleted within the window, so an entry whose
            // id is in this set is never inserted again.
            Set<String> deletedIds = queryDeletedFeedIds();
            Set<ContentIdProviderPair> currentCntntIdsSet = queryContentIdProviderPairs();
            ArrayList<ContentValues> feeditems = new ArrayList<>();
            ArrayList<FeedData> updateList = new ArrayList<>();
            ArrayList<AnaFeedStream> streamInfos = new ArrayList<>();
            ArrayList<AnaFileGroup> fileGroups = new ArrayList<>();
            ArrayList<AnaFeedTag> anaFeedTags = new ArrayList<>();

            Object[] keys = data.keySet().toArray();

            for (Object key : keys) {
                FeedData fd = data.get(key);
                ContentValues cv = fd.values;

                // A known id or known contentId/provider pair means no insert. Web content only
                // has its expiry date refreshed under its own uniqueId; other scopes are updated
                // only when the pair matches, so an id match alone changes nothing. Only entries
                // that are inserted bring along their streams, file groups and tags.
                if ((deletedIds.contains(key)) || (currentCntntIdsSet.contains(fd.contentIdProviderPair))) {
                    if (fd.scope.equals(VocScope.WEBCONTENT.toString())) {
                        deletedIds.remove(key);

                        //We need to update expiry date in case of web-content
                        String feedid = (String) key;
                        ContentValues updatedCV = new ContentValues();
                        updatedCV.put("expirydate", cv.getAsLong("expirydate"));
                        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()
                                + "/" + feedid), updatedCV, null, null);
                    } else if (currentCntntIdsSet.contains(fd.contentIdProviderPair)) {
                        updateList.add(fd);
                    }
                } else {
                    feeditems.add(cv);
                    if (fd.streams != null && fd.streams.size() > 0)
                        streamInfos.addAll(fd.streams);
                    if (fd.fileGroups != null && fd.fileGroups.size() > 0)
                        fileGroups.addAll(fd.fileGroups);
                    if (fd.tags != null && fd.tags.size() > 0)
                        anaFeedTags.addAll(fd.tags);
                }
            }

            // Feed rows are inserted before their streams, file groups and tags, which refer to
            // them by feed id.
            if (feeditems.size() != 0) {

                ContentValues[] cvarray = feeditems.toArray(new ContentValues[feeditems.size()]);
                context.getContentResolver().bulkInsert(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
                        cvarray);
            }
            if (!updateList.isEmpty()) {
                for (int i = 0; i < updateList.size(); i++) {
                    ContentValues cv = updateList.get(i).values;
                    // The item is looked up by contentId and provider, not by the manifest's
                    // uniqueId. The update therefore targets the stored row's own _id, which may
                    // differ from the incoming feedId; the row keeps that id, with the stream and
                    // file group rows that hang from it, and counts as listed.
                    AnaFeedItem anaFeedItem = AnaFeedController.getAnaFeedItemFromContentIdAndProvider(context, cv.getAsString("contentId"), cv.getAsString("provider"));

                    // A pair that no longer matches a stored row skips that update.
                    if (anaFeedItem != null) {
                        cv.remove("_id");
                        seenKeys.add(anaFeedItem.getId());
                        //If one item is localy modified, we need to include localy modified values.
                        mergeExistingItem(cv, anaFeedItem, updateList.get(i).streams);
                        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, cv, "_id=?",
                                new String[]{anaFeedItem.getId()});
                    }
                }
            }
            // Save the streams
            if (!streamInfos.isEmpty()) {
                saveStreams(streamInfos);
            }

            if (!fileGroups.isEmpty()) {
                saveFileGroups(fileGroups);
            }
            if (!anaFeedTags.isEmpty()) {
                saveTags(anaFeedTags);
            }
        } catch (Exception je) {
            // Any exception stops the rest of the save, but rows already written stay.
            Logger.e("AnaVocFeedContentParser: Error inserting/updating feeds:" + je);
            je.printStackTrace();
        }
    }

    /**
     * Inserts or updates a single item, matching on contentId and provider; a null cursor counts
     * as no match.
     */
    public void saveFeed(FeedData fd) {
        ContentValues cv = fd.values;
        String contentId = fd.contentIdProviderPair.getContentId();
        String provider = fd.contentIdProviderPair.getProvider();
        boolean saveAssets = true;
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null,
                "contentId =? AND provider =?", new String[]{contentId, provider},
                null);

        if (cursor == null || !cursor.moveToFirst()) {
            // No existing item for this contentUniqueID/provider
            context.getContentResolver().insert(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), cv);
        } else {
            // Update the existing item
            AnaFeedItem anaFeedItemFromDb = new AnaFeedItem(cursor);
            // Merged before the branch below so the stored item's download state decides which
            // columns are overwritten.
            mergeExistingItem(cv, anaFeedItemFromDb, fd.streams);

            // When a download has already started, the existing stream and file group rows are
            // kept, with the stored id they hang from, and no new ones are written. Otherwise the
            // old rows are deleted first, so the inserts below replace them instead of adding
            // duplicates.
            if (anaFeedItemFromDb.getDownloadInitiateTimestamp() > 0) {
                saveAssets = false;
                cv.remove("_id");
            } else {
                context.getContentResolver().delete(AnaProviderContract.FEED_STREAM_URI, "feedid=?",
                        new String[]{anaFeedItemFromDb.getId()});
                context.getContentResolver().delete(AnaProviderContract.FILEGROUP_URI, "feedid=?",
                        new String[]{anaFeedItemFromDb.getId()});
            }

            // Updates every row with this pair. When _id was kept the row takes the incoming
            // uniqueId, which is the feed id of the streams and file groups written below.
            context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), cv, "contentId =? AND provider =?",
                    new String[]{contentId, provider});
        }
        // Closed only after the stored item has been read into AnaFeedItem.
        if (cursor != null)
            cursor.close();

        // Save the data related to feed

        if (saveAssets) {
            ArrayList<AnaFeedStream> streamInfos = new ArrayList<>();
            ArrayList<AnaFileGroup> fileGroups = new ArrayList<>();

            if (fd.streams != null && fd.streams.size() > 0)
                streamInfos.addAll(fd.streams);
            if (fd.fileGroups != null && fd.fileGroups.size() > 0)
                fileGroups.addAll(fd.fileGroups);

            if (!streamInfos.isEmpty()) {
                saveStreams(streamInfos);
            }

            if (!fileGroups.isEmpty()) {
                saveFileGroups(fileGroups);
            }
        }
        // Tags are saved even when streams and file groups are not.
        ArrayList<AnaFeedTag> anaFeedTags = new ArrayList<>();
        if (fd.tags != null && fd.tags.size() > 0)
            anaFeedTags.addAll(fd.tags);

        if (!anaFeedTags.isEmpty()) {
            saveTags(anaFeedTags);
        }
    }

    /**
     * Adjusts incoming values in place so an update keeps local state: sync flags are cleared,
     * status columns are dropped, text the device already has is kept, and download fields stay
     * fixed while a download is active or done.
     */
    private void mergeExistingItem(ContentValues cv, AnaFeedItem anaFeedItemFromDb, ArrayList<AnaFeedStream> streams) {
        // Writing 0 here clears the pending sync on update.
        if (anaFeedItemFromDb.isSyncPending() || anaFeedItemFromDb.isSyncPendingForDFL()) {
            cv.put("syncPending", 0);
        }
        //Remove values not required for cursor update.
        cv.remove("resourceready");
        cv.remove("status");
        cv.remove("downloadState");
        cv.remove("hidden");
        cv.remove("paused");
        cv.remove("markForDownloadTimestamp");
        cv.remove("downloadFailureErrorCode");

        //Save text data if it already exists.
        if (!TextUtils.isEmpty(anaFeedItemFromDb.getThumbFile()))
            cv.remove("thumbfile");
        // Stored metadata is kept when the incoming value is empty or the same; a different
        // non-empty value replaces it. Stored "a" with incoming "" keeps "a", while incoming "b"
        // writes "b".
        if (!TextUtils.isEmpty(anaFeedItemFromDb.getMetaData())) {
            String cvMetaData = cv.getAsString("metadata");
            if (TextUtils.isEmpty(cvMetaData) || cvMetaData.equals(anaFeedItemFromDb.getMetaData()))
                cv.remove("metadata");
        }

        if (!TextUtils.isEmpty(anaFeedItemFromDb.getKeyServer()))
            cv.remove("keyserver");

        boolean assetreqd = true;
        // While an item is marked for download without a pending sync, paused or ready, the stored
        // stream columns stay as they are, so a running or finished download keeps its url and
        // file. Stream reselection below then runs only if a sync is pending.
        if ((anaFeedItemFromDb.isMarkedForDownload() && !anaFeedItemFromDb.isSyncPending()) || anaFeedItemFromDb.isDownloadPaused() || anaFeedItemFromDb.isResourceReady()) {
            cv.remove("feedtype");
            cv.remove("url");
            cv.remove("size");
            cv.remove("preferredstream");
            cv.remove("source");
            cv.remove("lowcost_map_use");
            cv.remove("lowcost_map_url");
            cv.remove("lowcost_map_host");
            cv.remove("videofile");

            assetreqd = anaFeedItemFromDb.isSyncPending();
        }

        // Picks the stream that matches the stored preferred bitrate from the incoming list, so an
        // earlier quality choice outlasts the manifest's default; if none matches, the values
        // already in cv stay.
        if (assetreqd && anaFeedItemFromDb.getPreferredBitrate() > 0) {
            AnaFeedStream anaFeedStream = AnaUtils.getSelectedStream(streams, anaFeedItemFromDb.getPreferredBitrate());
            if (anaFeedStream != null) {
                cv.put("feedtype", anaFeedStream.getType());
                cv.put("url", anaFeedStream.getUrl());
                cv.put("size", anaFeedStream.getSize());

                cv.put("preferredstream", anaFeedStream.getPreferredBitrate());
                cv.put("source", anaFeedStream.getPriority());

                cv.put("lowcost_map_use", anaFeedStream.isUseLowcostMap() ? 1 : 0);
                cv.put("lowcost_map_url", anaFeedStream.getLowcostMapUrl());
                cv.put("lowcost_map_host", anaFeedStream.getLowcostMapHost());
            }
        }
    }

    /**
     * Returns the text after the first "=" of the first comma-separated item that starts with tag,
     * e.g. tag "duration" in "duration=95,size=10" gives "95". Returns "" when no item matches or
     * the match has no value.
     */
    private String extractParam(String tag, String attributes) {

        String[] splitFullObjectAttrs = attributes.split("\\,");

        for (String attribute : splitFullObjectAttrs) {
            if (attribute.startsWith(tag)) {
                String[] splitValue = attribute.split("\\=");
                if (splitValue.length > 1)
                    return splitValue[1];
            }
        }
        return "";
    }

    /**
     * Column 0 is taken as the deleted id and column 1 as the deletion time in milliseconds. A
     * record deleted one day ago is inside the 3-day window and is added; one deleted four days
     * ago is collected for purging.
     */
    private Set<String> queryDeletedFeedIds() {
        Set<String> ids = queryFeedIds();
        ArrayList<String> expiredIds = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.DELETED_FEEDS_URI, null,
                null, null, null);
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop does not
            // run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String feedId = cursor.getString(0);
                long tm = cursor.getLong(1);
                if (tm > (System.currentTimeMillis() - deletedFeedWindow)) {
                    ids.add(feedId);
                } else {
                    expiredIds.add(feedId);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // Expired records are deleted in one call, after the cursor is closed.
        if (!expiredIds.isEmpty()) {
            String selectionClause = AnaProviderContract.getSelectionClauseByName("_id", expiredIds);
            context.getContentResolver().delete(AnaProviderContract.DELETED_FEEDS_URI, selectionClause, null);
        }
        return ids;
    }

    /**
     * Clears first, so a null cursor leaves the cache empty and onLoad tries again next time.
     */
    private void loadSourceIds() {
        sourceIds.clear();

        Cursor cursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()), null, null, null, null);
        if (cursor == null)
            return;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AnaContentSource contentSource = new AnaContentSource(cursor);
            sourceIds.add(contentSource.getId());
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Adding each id to tagIds as it is queued also collapses repeats within one batch, so a tag
     * carried by ten new feeds is inserted once. The bulk insert runs even when every tag was
     * already known.
     */
    private void saveTags(ArrayList<AnaFeedTag> anaFeedTags) {
        ArrayList<ContentValues> contentValues = new ArrayList<>();

        for (AnaFeedTag tag : anaFeedTags) {
            if (!tagIds.contains(tag.getId())) {
                //New tag to be added
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("_id", tag.getId());
                    cv.put("score", tag.getScore());
                    cv.put("type", tag.getType());
                    contentValues.add(cv);
                    tagIds.add(tag.getId());
                } catch (Exception je) {
                    Logger.d("AnaVocFeedContentParser: Exception adding tag " + tag);
                }
            }
        }

        ContentValues[] cvarray = contentValues.toArray(new ContentValues[contentValues.size()]);
        context.getContentResolver()
                .bulkInsert(AnaProviderContract.FEED_TAGS_URI, cvarray);
    }

    /**
     * A null cursor leaves the set empty, and onLoad then queries again.
     */
    private void loadTagIds() {

        tagIds.clear();
        Cursor cursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.FEED_TAGS_URI.toString()), null, null, null, null);
        if (cursor == null)
            return;

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                String id = cursor.getString(cursor.getColumnIndex("_id"));
                tagIds.add(id);
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    //Util routine to get tags
    private ArrayList<AnaFeedTag> parseTags(JSONArray tagarray, StringBuilder buf) {
        // Blank ids are skipped and the rest are trimmed, so ids "a" and " b " give buf "a,b". An
        // exception stops at that tag but keeps the tags parsed before it.
        String id;
        JSONObject tag;
        int score;

        int tagLength = tagarray.length();
        ArrayList<AnaFeedTag> anaFeedTags = new ArrayList<>();

        try {
            for (int i = 0; i < tagLength; i++) {
                tag = tagarray.getJSONObject(i);
                id = tag.getString("id").trim();
                if (!id.isEmpty()) {
                    score = tag.getInt("score");
                    if (buf.length() > 0)
                        buf.append(",");
                    buf.append(id);
                    anaFeedTags.add(new AnaFeedTag(id, score));
                }
            }
        } catch (Exception je) {
            Logger.e("AnaVocFeedContentParser: getTags:" + je.toString());
        }
        return anaFeedTags;
    }

    /**
     * Returns -1 for a null or empty list, which toFeedData reads as "no stream size".
     */
    private long maxStreamSize(ArrayList<AnaFeedStream> streamlist) {
        long size = -1L;

        if (streamlist != null) {
            for (AnaFeedStream stream : streamlist) {
                if (stream.getSize() > size)
                    size = stream.getSize();
            }
        }
        return size;
    }

    /**
     * Each stream row carries its own feed id, so streams from many entries go in one bulk insert.
     */
    private void saveStreams(ArrayList<AnaFeedStream> streamInfos) {

        ArrayList<ContentValues> contentValues = new ArrayList<>();

        for (AnaFeedStream streamInfo : streamInfos) {
            ContentValues values = new ContentValues();
            values.put("feedid", streamInfo.getFeedId());
            values.put("feedtype", streamInfo.getType());
            values.put("url", streamInfo.getUrl());
            values.put("size", streamInfo.getSize());
            values.put("preferredstream", streamInfo.getPreferredBitrate());
            values.put("priority", streamInfo.getPriority());
            values.put("quality", streamInfo.getQuality());

            values.put("lowcost_map_use", streamInfo.isUseLowcostMap() ? 1 : 0);
            values.put("lowcost_map_url", streamInfo.getLowcostMapUrl());
            values.put("lowcost_map_host", streamInfo.getLowcostMapHost());
            contentValues.add(values);
        }
        ContentValues[] cvarray = contentValues.toArray(new ContentValues[contentValues.size()]);
        context.getContentResolver().bulkInsert(Uri.parse(AnaProviderContract.FEED_STREAM_URI.toString()),
                cvarray);
    }

    /**
     * One row per file; the feed type stored is the group type passed in by parseFileGroups.
     */
    private void saveFileGroups(ArrayList<AnaFileGroup> fileGroups) {

        ArrayList<ContentValues> contentValues = new ArrayList<>();

        for (AnaFileGroup eAnaFileGroup : fileGroups) {
            ContentValues cv = new ContentValues();
            cv.put("feedid", eAnaFileGroup.getFeedId());
            cv.put("feedtype", eAnaFileGroup.getFeedType());
            cv.put("feedsubtype", eAnaFileGroup.getFeedSubType());
            cv.put("filename", eAnaFileGroup.getFileName());
            cv.put("resourceready", eAnaFileGroup.isResourceReady() ? 1 : 0);
            cv.put("attribute", eAnaFileGroup.getAttribute().toString());
            cv.put("url", eAnaFileGroup.getUrl());
            cv.put("size", eAnaFileGroup.getSize());
            cv.put("autodownload", eAnaFileGroup.isAutoDownload() ? 1 : 0);
            contentValues.add(cv);
        }

        ContentValues[] cvarray = contentValues.toArray(new ContentValues[contentValues.size()]);
        context.getContentResolver().bulkInsert(AnaProviderContract.FILEGROUP_URI, cvarray);
    }

    /**
     * Returns null for a null or empty array, but an empty list when every entry is rejected.
     */
    private ArrayList<AnaFeedStream> parseStreams(String feedID, JSONArray streamArray, int currentQuality) {

        if (streamArray != null && streamArray.length() > 0) {
            TreeMap<Integer, ArrayList<AnaFeedStream>> streamMap = new TreeMap<>();
            ArrayList<AnaFeedStream> anaFeedStreams = new ArrayList<>();

            int length = streamArray.length();
            JSONObject jObj;
            for (int i = 0; i < length; i++) {
                try {
                    jObj = streamArray.getJSONObject(i);
                    AnaFeedStream anaFeedStream = new AnaFeedStream(feedID, jObj);
                    // Distance from the preferred quality, e.g. preferred 720 with qualities 480,
                    // 720 and 1080 gives 240, 0 and 360, which ranks them 720, 480, 1080.
                    int qualityDistance = Math.abs(anaFeedStream.getQuality() - currentQuality);

                    // Streams without a type or url, or whose size is -1, are dropped.
                    if (!TextUtils.isEmpty(anaFeedStream.getType()) && !TextUtils.isEmpty(anaFeedStream.getUrl()) && anaFeedStream.getSize() != -1L) {

                        String type = anaFeedStream.getType();
                        if (type.contains("m3u8")) {
                            type = "m3u8";
                            // HLS and DASH streams without a preferred bitrate get 1,048,576 (1024
                            // × 1024).
                            if (anaFeedStream.getPreferredBitrate() == -1) {
                                anaFeedStream.setPreferredBitrate(1024 * 1024);
                            }
                        } else if (type.contains("mpd")) {
                            type = "mpd";
                            if (anaFeedStream.getPreferredBitrate() == -1) {
                                anaFeedStream.setPreferredBitrate(1024 * 1024);
                            }
                        } else {
                            // Any type that is neither HLS nor DASH is stored as "mp4".
                            type = "mp4";
                        }
                        anaFeedStream.setType(type);

                        if (streamMap.containsKey(qualityDistance)) {
                            streamMap.get(qualityDistance).add(anaFeedStream);
                        } else {
                            ArrayList<AnaFeedStream> temp = new ArrayList<>();
                            temp.add(anaFeedStream);
                            streamMap.put(qualityDistance, temp);
                        }
                    }
                } catch (Exception jex) {
                    Logger.d("AnaVocFeedContentParser: getAllStreams: " + jex);
                }
            }

            //Iterate the map and sort each array list by preference.
            Object[] keys = streamMap.keySet().toArray();
            int priority = 1;
            for (Object key : keys) {
                ArrayList<AnaFeedStream> alist = streamMap.get(key);
                Collections.sort(alist);
                for (AnaFeedStream anaFeedStream : alist) {
                    anaFeedStream.setPriority(priority);
                    anaFeedStreams.add(anaFeedStream);
                    priority++;
                }
            }
            return anaFeedStreams;
        }
        return null;
    }

    /**
     * Each group supplies a type and a files array, giving one AnaFileGroup per file. An exception
     * in a group drops the rest of that group, but files already added and the other groups
     * remain.
     */
    private ArrayList<AnaFileGroup> parseFileGroups(String feedID, JSONArray jsonArray) {
        ArrayList<AnaFileGroup> anaFileGroups = new ArrayList<>();

        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                JSONObject feedGroupJSON = jsonArray.getJSONObject(index);
                String type = feedGroupJSON.getString("type");

                JSONArray filesArray = feedGroupJSON.getJSONArray("files");

                if (filesArray != null) {
                    for (int j = 0; j < filesArray.length(); j++) {
                        JSONObject eJson = filesArray.getJSONObject(j);
                        AnaFileGroup eAnaFileGroup = new AnaFileGroup(feedID, type, eJson);
                        anaFileGroups.add(eAnaFileGroup);
                    }
                }

            } catch (Exception jex) {
                Logger.e("AnaVocFeedContentParser: getFileGroups: " + jex);
            }
        }
        return anaFileGroups;
    }

    /**
     * Walks a copy of tagIds so entries can be removed from the set inside the loop.
     */
    private void removeUnusedTags() {
        // remove unused tag
        int count = 0;
        long ts = System.currentTimeMillis();
        String id = "";
        for (String tagid : new ArrayList<>(tagIds)) {
            try {
                id = tagid;
                // Deletes the tag only when its type is 4 and no feed row's tags column contains
                // the id as a substring of a LIKE pattern.
                String whereClause = "feedtag._id=? AND feedtag.type=4 AND  ((select count(*) from feeditem where feeditem.tags like ? ) < 1)";
                String[] selectionArgs = new String[]{id, "%" + id + "%"};
                int num = context.getContentResolver().delete(AnaProviderContract.FEED_TAGS_URI, whereClause, selectionArgs);
                if (num > 0) {
                    count++;
                    // so that saveTags inserts it again for a feed of this load that uses it
                    tagIds.remove(id);
                }
            } catch (Exception je) {
                Logger.d("AnaVocFeedContentParser: Exception deleting tag " + id);
            }
        }
        // Logs how many tags were deleted, the elapsed milliseconds and how many ids remain
        // cached.
        Logger.d("AnaVocFeedContentParser: Unused Tags removed " + count + " ts " + (System.currentTimeMillis() - ts) + " sz " + tagIds.size());
    }

    /**
     * Parses the data and saves the feed item to data base.
     *
     * @param jsonObject data that to be parsed
     */
    public void parseAndSaveFeed(JSONObject jsonObject) throws JSONException {
        // Unlike parseEntry this applies no duplicate check and does not touch seenKeys; an entry
        // that toFeedData rejects saves nothing.
        AkaJsonObject jfeed = new AkaJsonObject(jsonObject);
        FeedData fd = toFeedData(jfeed);
        if (fd != null)
            saveFeed(fd);
    }
}
