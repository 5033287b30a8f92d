/*
 * Turns the JSON manifests of subscribed segments into rows of the feeds content provider. onLoad
 * queries the subscribed segments, reads each segment's manifest file from the data path and
 * merges the results into one map keyed by unique id. parseEntry turns one JSON entry into a
 * FeedData, with its ContentValues and its child and parent links, inside the map it is given.
 * syncFeedsToDb then inserts feeds whose URL is new and updates stored feeds whose URL matches. It
 * hands the stored feeds that no manifest matched and that are not sync-pending to an identifier
 * purge action.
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
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class WebFeedContentParser extends AbstractFeedContentParser {

    WebFeedContentParser(final Context context) {
        super(context);
    }

    /**
     * Segments are merged in query order. The first segment's entries are taken whole. Later
     * segments only add to the parent and child id sets of ids already present.
     */
    @Override
    void onLoad() {
        // Holds the merged FeedData of all segments, keyed by unique id.
        Map<String, FeedData> feeds = new HashMap<>();
        final List<ContentDownloader.Segment> segments = querySubscriptions();
        final String path = VocUtils.getDataPath(this.context);
        if (segments != null) {
            for (ContentDownloader.Segment segment : segments) {
                // The manifest path is the data path followed by the segment name and ".json"; for
                // example, a segment named news is read from path + "news.json".
                final String filePath = path + segment.name + ".json";
                final Map<String, FeedData> tmpFeeds = parseManifest(filePath);
                // The check is on emptiness rather than position, so if earlier segments produced
                // no entries, the first segment that has any is copied in whole.
                if (feeds.isEmpty())
                    feeds.putAll(tmpFeeds);
                else {
                    for (Map.Entry<String, FeedData> entry : tmpFeeds.entrySet()) {
                        // An id new to the merge keeps its FeedData object as is, still shared
                        // with that segment's map.
                        if (!feeds.containsKey(entry.getKey()))
                            feeds.put(entry.getKey(), entry.getValue());
                        else {
                            FeedData oldData = feeds.get(entry.getKey());
                            FeedData newData = entry.getValue();
                            // A merged entry's sets may be null when it had no children or
                            // parents. A root of an earlier segment that is a child in this one
                            // gets its parent set here. A child that an earlier segment only
                            // listed takes its entry, and child set, from this one.
                            if (oldData.values == null)
                                oldData.values = newData.values;
                            if (newData.parentIds != null) {
                                if (oldData.parentIds == null)
                                    oldData.parentIds = new HashSet<>();
                                for (String str : newData.parentIds)
                                    oldData.parentIds.add(str);
                            }
                            if (newData.childIds != null) {
                                if (oldData.childIds == null)
                                    oldData.childIds = new HashSet<>();
                                for (String str : newData.childIds)
                                    oldData.childIds.add(str);
                            }
                        }
                    }
                }
            }
        }
        // Also runs with an empty map when no segment is subscribed; every stored bundle that is
        // not sync-pending then becomes a purge candidate.
        syncFeedsToDb(feeds);
    }

    @Override
    protected void parseEntry(String jsonStr, Map<String, FeedData> map) {
        // Declared outside the try so the catch can log which id failed.
        String thisId = null;
        try {
            final AkaJsonObject jsonObj = new AkaJsonObject(new JSONObject(jsonStr));
            thisId = jsonObj.getString("uniqueId", null);
            final String url = jsonObj.getString("url", null);
            final String type = jsonObj.getString("objectType", null);
            final ContentValues contentValues = new ContentValues();
            // An entry missing uniqueId, url or objectType is dropped without touching seenKeys or
            // the duplicate count.
            if (thisId == null || url == null || type == null)
                return;
            // A repeated id keeps its first entry; later ones only increase dupCount.
            if (!seenKeys.contains(thisId)) {
                seenKeys.add(thisId);
            } else {
                dupCount++;
                return;
            }

            final String media_provider = jsonObj.getString("provider", "");
            final String media_scope = VocScope.WEBCONTENT.name();
            final long media_timestamp = AnaUtils.getCurrentUTCTimeInMillis();
            final String media_videofile = "file_" + thisId;
            final long media_size = jsonObj.getLong("objectSize", 0L);
            // An object over the per-file limit gets feed status 4 and no values of its own in the
            // map.
            if (media_size > individualFileLimit) {
                Logger.e("AnaWebFeedContentParser: Size > FileLimit...Skip: " + individualFileLimit);
                AnaServiceUtil.updateFeedStatus(this.context, thisId, 4, 0);
                return;
            }
            // default expiry - 30 DAYS
            final long media_expiry_date = AnaUtils.getCurrentUTCTimeInMillis() + 30 * AnaConstants.ONE_DAY_IN_MS;
            final String media_priority = jsonObj.getString("priority", "");

            // Columns the manifest entry does not supply are filled with empty strings or zeros.
            contentValues.put("_id", thisId);
            contentValues.put("url", url);
            contentValues.put("size", media_size);
            contentValues.put("provider", media_provider);
            contentValues.put("title", "");
            contentValues.put("summary", "");
            contentValues.put("thumbfile", "");
            contentValues.put("duration", "0");
            contentValues.put("feedtype", type);
            contentValues.put("scope", media_scope);
            contentValues.put("timestamp", media_timestamp);
            contentValues.put("videofile", media_videofile);
            contentValues.put("expirydate", media_expiry_date);
            contentValues.put("viewbookmark", 0);
            contentValues.put("viewcount", 0);
            contentValues.put("resourceready", 0);
            contentValues.put("hidden", 1);
            contentValues.put("shareurl", "");
            contentValues.put("categories", "");
            contentValues.put("tags", "");
            contentValues.put("priority", media_priority);

            final JSONArray jsonArr = jsonObj.getJsonArray("children", null);
            if (jsonArr != null) {
                // The joined child text is split back on commas by parseIdSet further down.
                final String childId = joinNonEmpty(jsonArr);
                contentValues.put("childid", childId);
            }

            final String policyId = jsonObj.getString("policyName", "");
            // policyid is only present when the entry names a policy, and syncFeedsToDb copies it
            // onto an existing row only when present.
            if (!policyId.isEmpty()) {
                contentValues.put("policyid", policyId);
            }

            final JSONObject headerObj = jsonObj.getJsonObject("headers", null);
            if (headerObj != null) {
                // Headers are stored as the JSON object's string form.
                contentValues.put("billingheaders", headerObj.toString());
            }

            contentValues.put("creationtimestamp", AnaUtils.getCurrentUTCTimeInMillis());

            // The map may already hold an entry for this id, created as a child of an earlier
            // parent. Reusing it keeps that entry's parent ids.
            FeedData data = map.get(thisId);
            if (data == null)
                data = new FeedData();
            data.values = contentValues;
            if (contentValues.containsKey("childid")) {
                data.childIds = parseIdSet(contentValues.getAsString("childid"));
                // Removing the entry's own id keeps it from being listed as its own child, and so
                // as its own parent.
                data.childIds.remove(thisId);

                // Back-links are written into each child's parent ids so that syncFeedsToDb can
                // store them as parentid. A child seen only here gets a placeholder with no
                // values.
                for (String childId : data.childIds) {
                    FeedData childData = map.get(childId);
                    if (childData == null)
                        childData = new FeedData();
                    if (childData.parentIds == null)
                        childData.parentIds = new HashSet<>();
                    childData.parentIds.add(thisId);
                    // The put matters when the child was just created; for an existing child it
                    // stores the same object again.
                    map.put(childId, childData);
                }
            }
            map.put(thisId, data);
        } catch (Exception e) {
            Logger.e("AnaWebFeedContentParser: Exception Parsing Id: " + thisId);
            e.printStackTrace();
        }
    }

    /**
     * Matches parsed feeds to stored ones by URL. New URLs are collected for one bulk insert.
     * Known URLs get their link columns and expiry updated in place, and each matched URL is
     * removed from dbFeedBundles, so what remains are stored feeds that no manifest lists.
     */
    private void syncFeedsToDb(Map<String, FeedData> map) {
        if (map == null)
            return;

        Map<String, FeedBundle> dbFeedBundles = queryFeedBundles();
        try {
            ArrayList<ContentValues> cvList = new ArrayList<>();

            for (String key : map.keySet()) {
                final FeedData data = map.get(key);
                // A placeholder created only as a child link (a child skipped as too large, or
                // never listed) has null values and is not stored.
                final ContentValues values = data.values;
                if (values == null)
                    continue;
                // Sets become comma-joined strings, or "" when null or empty; for example, {a, b}
                // gives "a,b" or "b,a", since HashSet order is unspecified.
                final String parentIds = joinIdSet(data.parentIds);
                final String childIds = joinIdSet(data.childIds);
                final String url = values.getAsString("url");
                if (!dbFeedBundles.containsKey(url)) {
                    // This replaces the raw childid text parseEntry stored with the merged set,
                    // which no longer contains the entry's own id.
                    values.put("parentid", parentIds);
                    values.put("childid", childIds);
                    cvList.add(values);
                } else {
                    final ContentValues cv = new ContentValues();
                    cv.put("childid", childIds);
                    cv.put("parentid", parentIds);
                    cv.put("expirydate",
                            values.getAsLong("expirydate"));
                    // When the stored row for this URL has a different id, the row is re-keyed to
                    // the manifest id and takes the manifest's policy, provider, priority and
                    // categories, with syncPending set to 0.
                    if (!dbFeedBundles.get(url).feedId.equals(key)) {
                        cv.put("_id", key);
                        cv.put("syncPending", 0);
                        if (values.containsKey("policyid")) {
                            cv.put("policyid", values.getAsString("policyid"));
                        }
                        cv.put("provider", values.getAsString("provider"));
                        cv.put("priority", values.getAsString("priority"));
                        cv.put("categories", values.getAsString("categories"));
                    }
                    // The update targets the stored row by its old feed id, appended to the feeds
                    // URI.
                    context.getContentResolver().
                            update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/"
                                    + dbFeedBundles.get(url).feedId), cv, null, null);
                    // Removing the matched URL keeps that row off the purge list; a second
                    // manifest id with the same URL then finds no match and is inserted as a new
                    // row.
                    dbFeedBundles.remove(url);
                }
            }
            if (!cvList.isEmpty()) {
                final Uri feedsUri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
                context.getContentResolver().bulkInsert(feedsUri,
                        cvList.toArray(new ContentValues[cvList.size()]));
            }
        } catch (Exception ex) {
            Logger.e("AnaWebFeedContentParser: Error inserting/updating feeds: " + ex);
            ex.printStackTrace();
            // Feeds the failure left unmatched may still be listed, so nothing is purged.
            return;
        }
        // Only stored bundles left unmatched are purge candidates.
        ArrayList<String> removeList = collectPurgeIds(dbFeedBundles);
        if (!removeList.isEmpty()) {
            Logger.d("AnaWebFeedContentParser: auto purge size: " + removeList.size());
            AnaServiceUtil.startServiceAction("identifierPurge", removeList, false, this.context);
        }
    }

    private ArrayList<String> collectPurgeIds(Map<String, FeedBundle> feedData) {
        ArrayList<String> removeIds = new ArrayList<>();
        for (FeedBundle data : feedData.values()) {
            // Bundles marked sync-pending are kept even when no manifest lists them.
            if (!data.syncPending)
                removeIds.add(data.feedId);
        }
        return removeIds;
    }

    /**
     * Builds a Segment from each subscription row with subscribed = 1, in the provider's default
     * order, and returns an empty list when the query gives no cursor.
     */
    private List<ContentDownloader.Segment> querySubscriptions() {
        List<ContentDownloader.Segment> segments = new ArrayList<>();
        Cursor cursor = context.getApplicationContext().getContentResolver().query(
                Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), null,
                "subscribed=?",
                new String[]{"1"}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ContentDownloader.Segment segment = new ContentDownloader.Segment(cursor);
                    segments.add(segment);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return segments;
    }

    /**
     * Splits on commas and trims each part; for example, "a, b,a" gives {a, b}.
     */
    private HashSet<String> parseIdSet(String str) {
        HashSet<String> set = new HashSet<>();
        String[] parts = str.split(",");
        for (String p : parts)
            set.add(p.trim());
        return set;
    }

    private String joinIdSet(HashSet<String> dset) {
        if (dset != null && dset.size() > 0)
            return TextUtils.join(",", dset.toArray(new String[dset.size()]));
        return "";
    }
}
