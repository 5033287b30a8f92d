/*
 * Reads a manifest file made of concatenated JSON objects and splits it into its top-level objects
 * by tracking brace depth outside string literals. It hands each object to parseEntry, which fills
 * a map of FeedData keyed by the implementation's choice. That method is empty here, so entries
 * are only stored when a subclass overrides it. The class also queries the feeds content provider
 * for existing ids, contentId/provider pairs and URL-keyed bundles, and joins JSON string arrays,
 * which subclasses can use when comparing the manifest against stored feeds.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.model.AnaFeedTag;
import com.akamai.android.sdk.model.AnaFileGroup;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class provides the APIs for parsing the feed manifest content.
 */

abstract class AbstractFeedContentParser {
	protected Context context;
	/**
	 * Created empty here and never read in this class, so any duplicate tracking is left to
	 * parseEntry implementations.
	 */
	protected HashSet<String> seenKeys;
	/**
	 * Never changed in this class; parseManifest only reads it, logging it after parsing when it
	 * is positive.
	 */
	protected int dupCount;
	/**
	 * Read from AnaUtils once, at construction time.
	 */
	protected long individualFileLimit;

	/**
	 * Constructor for this class responsible for initializing essentials for
	 * parsing.
	 *
	 * @param context
	 *            The Android context
	 */
	protected AbstractFeedContentParser(Context context) {
		this.context = context;
		seenKeys = new HashSet<String>();
		individualFileLimit = AnaUtils.getIndividualFileLimit(this.context);
	}

	/**
	 * Holder for one parsed manifest entry; its package-visible fields are filled by parseEntry
	 * implementations.
	 */
	protected class FeedData {
		String url;
		String feedId;
		String scope, contentId;
		HashSet<String> parentIds;
		HashSet<String> childIds;
		ArrayList<AnaFeedTag> tags;
		ArrayList<AnaFileGroup> fileGroups;
		ArrayList<AnaFeedStream> streams;
		ContentIdProviderPair contentIdProviderPair;
		ContentValues values;
	}

	protected class FeedBundle {
		FeedBundle(String feedId, int syncPending) {
			this.feedId = feedId;
			// Only the stored value 1 counts as pending; 0 or any other integer gives false.
			this.syncPending = syncPending == 1 ? true : false;
		}

		String feedId;
		boolean syncPending;
	}

	/*
	 * This function accepts manifest file path, read and parse it, and returns
	 * the map of FeedData instances.
	 */
	protected Map<String, FeedData> parseManifest(String fileName) {
		Map<String, FeedData> feedDataMap = new HashMap<String, FeedData>();
		File manifestFile = new File(fileName);
		Reader reader = null;
		int size = 0;
		try {
			if (manifestFile.exists()) {
				Logger.dd("AbsFeedContentParser: Manifest file name :" + manifestFile.getName());
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(manifestFile)));

				// Split the manifest into top-level JSON objects by counting
				// braces outside of string literals
				StringBuilder currentObject = new StringBuilder();
				char c, lastChar = ' ';
				int cint;
				boolean startString = false;
				int curlyBracketCount = 0;

				// For input {"a":"}"}{"b":1} the '}' inside the quoted string is ignored because
				// startString is true, so depth reaches 0 only at the two real closing braces and
				// two entries are parsed.
				while ((cint = reader.read()) != -1) {
					c = (char) cint;

					// Newlines are dropped everywhere, including inside string values, so a line
					// break inside a string never reaches parseEntry.
					if (c == '\n')
						continue;

					currentObject.append(c);

					// A quote toggles the in-string state unless the previous kept character was a
					// backslash, so \" inside a string does not end it.
					if (c == '\"' && lastChar != '\\') {
						startString = !startString;
					}

					if (!startString) {
						if (c == '{') {
							curlyBracketCount++;
						} else if (c == '}') {
							curlyBracketCount--;

							if (curlyBracketCount == 0) {
								// lastChar must be set here because the continue skips the update
								// at the bottom of the loop.
								lastChar = c;
								size++;
								// substring(1) drops the first buffered character, so for
								// [{"a":1},{"b":2}] the buffers "[{"a":1}" and ",{"b":2}" both
								// become the bare object, while a trailing ']' stays buffered and
								// is never parsed.
								parseEntry(currentObject.toString().substring(1), feedDataMap);
								currentObject.setLength(0);
								continue;
							}
						}
					}

					// An escaped backslash escapes nothing after it.
					lastChar = (c == '\\' && lastChar == '\\') ? ' ' : c;
				}
			}
			// size counts top-level objects found, not entries stored in the map.
			Logger.dd("AbsFeedContentParser: Size of manifest " + " " + manifestFile.getName() + ": " + size);
		} catch (Exception e) {
			Logger.e("AbsFeedContentParser: AbsFeedContentParser:" + e.toString());
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (dupCount > 0) {
				Logger.e("AbsFeedContentParser: AnaFeedContentParser: dup size " + dupCount);
			}
			// A mismatch appears when parseEntry skips an entry or when two entries map to the
			// same key.
			if (size != feedDataMap.size()) {
				Logger.e("AbsFeedContentParser: Size Mismatch: manifestSize: " + size + ", size after parsing: "
						+ feedDataMap.size() + ", name: " + fileName);
			}
		}
		// Runs even when the file is missing or parsing failed, so observers of the feeds URI are
		// notified on every call.
		context.getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDS, null);
		return feedDataMap;
	}

	protected void parseEntry(String jsonEntry, Map<String, FeedData> feedDataMap) {

	}

	/*
	 * This function accepts json array and returns the comma separated the
	 * string values.
	 */
	String joinNonEmpty(JSONArray array) {
		// For ["a","","b"] the empty element is skipped and the result is "a,b"; a null or empty
		// array gives "".
		StringBuilder ret = new StringBuilder();
		if (array != null) {
			for (int i = 0, j = array.length(); i < j; i++) {
				try {
					String str = array.getString(i);
					if (TextUtils.isEmpty(str)) {
						continue;
					}
					if (ret.length() > 0) {
						ret.append(",");
					}
					ret.append(str);
				} catch (JSONException e) {

				}
			}
		}
		return ret.toString();
	}

	/*
	 * Implemented by derived classes.
	 */
	abstract void onLoad();

	/*
	 * This function queries all existing feed IDs into a set.
	 */
	protected Set<String> queryFeedIds() {
		Set<String> feedIDs = new HashSet<String>();

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
				new String[] { "_id" }, null, null, null);
		// A null cursor gives an empty set rather than an error.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					feedIDs.add(cursor.getString(0));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return feedIDs;
	}

	protected Set<ContentIdProviderPair> queryContentIdProviderPairs() {
		Set<ContentIdProviderPair> contentIds = new HashSet<ContentIdProviderPair>();

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
				new String[] { "contentId", "provider" }, null, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					// The constructor takes provider first, then contentId, which is the reverse
					// of the projection's column order.
					contentIds.add(new ContentIdProviderPair(cursor.getString(1), cursor.getString(0)));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return contentIds;
	}

	protected Map<String, FeedBundle> queryFeedBundles() {
		Map<String, FeedBundle> feedBundles = new HashMap<String, FeedBundle>();

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
				new String[] { "_id", "url", "syncPending" },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String feedId = cursor.getString(0);
					String feedUrl = cursor.getString(1);
					int syncPending = cursor.getInt(2);

					// Keyed by feed URL, so when two rows share a URL the later row read replaces
					// the earlier one.
					feedBundles.put(feedUrl, new FeedBundle(feedId, syncPending));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return feedBundles;
	}
}
