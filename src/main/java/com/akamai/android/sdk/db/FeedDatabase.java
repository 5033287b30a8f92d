/*
 * Keeps the SDK's SQLite store of feed items and their streams, tags, file groups, categories,
 * policies and statistics, and creates every table the first time the database file is opened.
 * open() must succeed before any other method is called, because each of them works on the one
 * SQLiteDatabase it stores in db. Most methods hand their table name, selection, arguments and
 * values straight to SQLiteDatabase query, insert, update, delete or replace. The ones that build
 * SQL themselves are queryFeedItemsFiltered, updateById and bulkInsert. Each table's primary or
 * UNIQUE key decides whether a repeated insert fails, replaces the old row or adds a duplicate.
 */
package com.akamai.android.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.ArrayList;

/**
 * SQLite store behind AnaContentProvider, one method per provider operation.
 */
class FeedDatabase {
	/**
	 * Passed to SQLiteOpenHelper. Raising the version would call onUpgrade, which does nothing, so
	 * installed databases would keep their existing tables unchanged.
	 */
	private static final String DATABASE_NAME = "anafeeds.db";
	private static final int DATABASE_VERSION = 1;

	// Raw selections in the SDK name the feed and tag tables in the singular, so these two differ
	// from their URI paths.
	private static final String FEEDITEM = "feeditem";
	private static final String FEEDTAG = "feedtag";

	/**
	 * Column order matters: AnaFeedItem(Cursor) reads the first 50 columns by position, and
	 * billingheaders, which is not in the contract, comes after the 57 contract columns.
	 */
	private static final String CREATE_FEEDITEM = "CREATE TABLE " + FEEDITEM + " ("
			+ "_id TEXT PRIMARY KEY, provider TEXT DEFAULT '', title TEXT DEFAULT '', "
			+ "summary TEXT DEFAULT '', thumbfile TEXT DEFAULT '', url TEXT DEFAULT '', "
			+ "videofile TEXT DEFAULT '', feedtype TEXT DEFAULT '', size INTEGER DEFAULT 0, "
			+ "timestamp INTEGER DEFAULT 0, resourceready INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, "
			+ "preference INTEGER DEFAULT 0, viewbookmark INTEGER DEFAULT 0, viewcount INTEGER DEFAULT 0, "
			+ "expirydate INTEGER DEFAULT 0, saved INTEGER DEFAULT 0, priority INTEGER DEFAULT 0, "
			+ "hidden INTEGER DEFAULT 0, shareurl TEXT DEFAULT '', creationtimestamp INTEGER DEFAULT 0, "
			+ "categories TEXT DEFAULT '', adserver TEXT DEFAULT '', tags TEXT DEFAULT '', "
			+ "preferredstream INTEGER DEFAULT 0, source INTEGER DEFAULT 0, metadata TEXT DEFAULT '', "
			+ "status INTEGER DEFAULT 0, keyserver TEXT DEFAULT '', drmstatus INTEGER DEFAULT 0, "
			+ "parentid TEXT DEFAULT '', scope TEXT NOT NULL DEFAULT 'VIDEO', childid TEXT DEFAULT '', "
			+ "responseheaders TEXT DEFAULT '', policyid TEXT DEFAULT '', refreshtimestamp INTEGER DEFAULT 0, "
			+ "maxage INTEGER DEFAULT 0, persisttoexpiration INTEGER DEFAULT 0, paused INTEGER DEFAULT 0, "
			+ "contentId TEXT DEFAULT '', lowcost_map_use INTEGER DEFAULT 0, lowcost_map_url TEXT DEFAULT '', "
			+ "lowcost_map_host TEXT DEFAULT '', sourcePath TEXT DEFAULT '', syncPending INTEGER DEFAULT 0, "
			+ "downloadState INTEGER DEFAULT -1, bytesDownloaded INTEGER DEFAULT 0, "
			+ "downloadFailureErrorCode INTEGER DEFAULT -1, markForDownloadTimestamp INTEGER DEFAULT 0, "
			+ "downloadCompletionTimestamp INTEGER DEFAULT 0, accessts INTEGER DEFAULT 0, drmfile TEXT, "
			+ "maxdurationtocache INTEGER DEFAULT 0, storagePreference TEXT NOT NULL DEFAULT 'PCD_DEFAULT', "
			+ "downloadInitiatedTimestamp INTEGER DEFAULT 0, preferredquality INTEGER DEFAULT 0, "
			+ "availability_ts INTEGER DEFAULT 0, billingheaders TEXT)";

	/**
	 * Run in this order by onCreate, which SQLiteOpenHelper calls only when the database file does
	 * not exist yet. A table added here therefore appears only in newly created databases. The
	 * keys declared here set the meaning of replace() for each table: UNIQUE (feedid, url) and
	 * UNIQUE (policyid, policytype) make a second row with the same pair overwrite the first.
	 * Tables with no key, such as categorykeywords and filegroup, accept duplicate rows.
	 */
	private static final String[] CREATE_TABLES = {
			CREATE_FEEDITEM,
			"CREATE TABLE " + AnaProviderContract.CONTENTSOURCES + " (_id TEXT PRIMARY KEY, name TEXT, "
					+ "language TEXT, url TEXT, description TEXT, thumbfile TEXT, signinrequired TEXT, "
					+ "urlAuthRequired INTEGER DEFAULT 0, subscribed INTEGER DEFAULT 0)",
			"CREATE TABLE " + AnaProviderContract.FEEDCATEGORY + " (_id TEXT PRIMARY KEY, displayname TEXT, "
					+ "icon TEXT, subscribed INTEGER DEFAULT 0, displayorder INTEGER DEFAULT 0)",
			"CREATE TABLE " + AnaProviderContract.CATEGORYKEYWORDS + " (categoryid TEXT, keyword TEXT)",
			"CREATE TABLE " + FEEDTAG + " (_id TEXT PRIMARY KEY, type INTEGER, score INTEGER)",
			"CREATE TABLE " + AnaProviderContract.FEEDSTREAM + " (feedid TEXT, url TEXT, feedtype TEXT, "
					+ "quality INTEGER, size INTEGER, priority INTEGER, preferredstream INTEGER, "
					+ "lowcost_map_use INTEGER DEFAULT 0, lowcost_map_url TEXT, lowcost_map_host TEXT, "
					+ "UNIQUE (feedid, url))",
			"CREATE TABLE " + AnaProviderContract.FILEGROUP + " (feedid TEXT, url TEXT, feedtype TEXT, "
					+ "feedsubtype TEXT, filename TEXT, attribute TEXT, size INTEGER, "
					+ "resourceready INTEGER DEFAULT 0, autodownload INTEGER DEFAULT 0)",
			"CREATE TABLE " + AnaProviderContract.FEEDTOPICS + " (_id TEXT PRIMARY KEY, subscribed INTEGER DEFAULT 0)",
			"CREATE TABLE " + AnaProviderContract.FEEDPOLICY + " (policyid TEXT, policytype TEXT, "
					+ "displaywhenoffline INTEGER, mincontentexpiry INTEGER, UNIQUE (policyid, policytype))",
			"CREATE TABLE " + AnaProviderContract.SEGMENTS + " (sgmntsname TEXT PRIMARY KEY, sgmntlname TEXT, "
					+ "subscribed INTEGER DEFAULT 0, httpts TEXT, timestamp INTEGER DEFAULT 0, "
					+ "downloadManifestTS INTEGER DEFAULT 0)",
			"CREATE TABLE " + AnaProviderContract.CONSUMPTIONSTATS + " (itemid TEXT, whenwatched INTEGER, "
					+ "durationstart INTEGER, durationend INTEGER, network TEXT, status INTEGER, firsttime INTEGER)",
			"CREATE TABLE " + AnaProviderContract.ADSCONSUMPTIONSTATS + " (itemid TEXT, url TEXT, duration INTEGER, "
					+ "whenwatched INTEGER, durationend INTEGER, urlclicked TEXT)",
			"CREATE TABLE " + AnaProviderContract.DOWNLOADSTATS + " (_id TEXT, downloadtime INTEGER, "
					+ "downloadsize INTEGER, downloadduration REAL, downloadtype TEXT, downloadquality INTEGER, "
					+ "prioritized INTEGER, ttfb INTEGER)",
			"CREATE TABLE " + AnaProviderContract.RATINGSTATS + " (_id TEXT PRIMARY KEY, userrating INTEGER, "
					+ "evictioninfo INTEGER)",
			// Read by position: column 0 is the id, column 1 the deletion time.
			"CREATE TABLE " + AnaProviderContract.DELETED_FEEDS + " (_id TEXT PRIMARY KEY, timestamp INTEGER)",
			"CREATE TABLE " + AnaProviderContract.USEREVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT, starttime INTEGER, stoptime INTEGER, connectiontype TEXT)",
			"CREATE TABLE " + AnaProviderContract.EVENTLOGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT, timestamp INTEGER)",
			"CREATE TABLE " + AnaProviderContract.SESSIONSTATS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT, duration INTEGER, timestamp INTEGER)",
			"CREATE TABLE " + AnaProviderContract.HTTPSTATS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "feedid TEXT, url TEXT, downloadtype TEXT, timestamp INTEGER, duration INTEGER, ttfb INTEGER, "
					+ "batterylevel INTEGER, ischarging TEXT, connectiontype TEXT, location TEXT, "
					+ "signalstrength INTEGER, respcode INTEGER, requestheadersize INTEGER, "
					+ "responseheadersize INTEGER, contentlength INTEGER, mimetype TEXT, mpmethod INTEGER, "
					+ "mptype INTEGER, mpwinner INTEGER, serverprofile TEXT, amcid TEXT, quicEnabled INTEGER, "
					+ "requestType TEXT, v4Tries INTEGER, v6Tries INTEGER)",
			"CREATE TABLE " + AnaProviderContract.SEARCHWORDS + " (searchword TEXT PRIMARY KEY, timestamp INTEGER)",
			"CREATE TABLE " + AnaProviderContract.MESSAGELIST + " (endpoint TEXT PRIMARY KEY, timestamp INTEGER, "
					+ "frequency INTEGER)"
	};

	/**
	 * Used to build the open helper and to reach the SDK preferences when recording corruption.
	 */
	private final Context context;
	/**
	 * Stays null until open() succeeds, and is set back to null when opening fails.
	 */
	private SQLiteDatabase db;

	/**
	 * Does no disk work; the database is not touched until open() is called.
	 */
	FeedDatabase(Context context) {
		this.context = context;
	}

	// Lifecycle

	void open() {
		// getWritableDatabase creates the file and runs onCreate on first use, and it can throw
		// SQLiteException, including when the file is corrupt.
		try {
			// The helper itself is not kept; only the database it returns is stored.
			db = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
				@Override
				public void onCreate(SQLiteDatabase database) {
					// SQLiteOpenHelper runs onCreate inside a transaction, so a failing CREATE
					// statement leaves no half-built schema.
					for (String sql : CREATE_TABLES) {
						database.execSQL(sql);
					}
				}

				@Override
				public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
					// Version 1 is the only schema so far: there is nothing to migrate.
				}
			}.getWritableDatabase();
		} catch (SQLiteException e) {
			// StatusReport reports the time of the last corruption.
			if (e instanceof SQLiteDatabaseCorruptException) {
				// Only corruption records a timestamp; any other SQLiteException is just logged
				// below.
				AnaUtils.getSDKSharedPreferences(context).edit()
						.putLong("last_db_corruption_ts", System.currentTimeMillis()).apply();
			}
			Logger.e("FeedDatabase: cannot open the database", e);
			// Clearing db makes isOpen() report false after a failed open, even if an earlier open
			// had succeeded.
			db = null;
		}
	}

	boolean isOpen() {
		// Checks the database's own state as well, because a closed SQLiteDatabase still leaves
		// the field non-null.
		return db != null && db.isOpen();
	}

	// feeditem table

	Cursor queryFeedItems(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A null projection returns every column in table order, which is the order
		// AnaFeedItem(Cursor) reads by position.
		return db.query(FEEDITEM, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Turns the query parameters of AnaUtils.getSearchUri into a filter, ANDed with the selection.
	 */
	Cursor queryFeedItemsFiltered(Uri uri, String selection) {
		// Clauses and their arguments are appended together, so the values in args line up with
		// the ? placeholders from left to right.
		StringBuilder where = new StringBuilder();
		ArrayList<String> args = new ArrayList<>();
		// Only the exact text "true" adds this clause; equals is case-sensitive, so "TRUE" or "1"
		// leave it out.
		if ("true".equals(uri.getQueryParameter("resourceready"))) {
			appendClause(where, "resourceready=1");
		}
		String categories = uri.getQueryParameter("categories");
		if (!TextUtils.isEmpty(categories)) {
			appendClause(where, "categories LIKE ?");
			// Example: categories=news binds "%news%", which matches any row whose categories text
			// contains "news" anywhere.
			args.add("%" + categories + "%");
		}
		String text = uri.getQueryParameter("title");
		if (!TextUtils.isEmpty(text)) {
			// The same search text is added twice because each ? takes its own argument.
			appendClause(where, "(title LIKE ? OR summary LIKE ?)");
			args.add("%" + text + "%");
			args.add("%" + text + "%");
		}
		String tags = uri.getQueryParameter("tags");
		if (!TextUtils.isEmpty(tags)) {
			appendClause(where, "tags LIKE ?");
			args.add("%" + tags + "%");
		}
		if (!TextUtils.isEmpty(selection)) {
			// Wrapped in parentheses so that an OR inside the caller's selection stays inside the
			// AND chain.
			appendClause(where, "(" + selection + ")");
		}
		// Example: resourceready=true and title=car gives "resourceready=1 AND (title LIKE ? OR
		// summary LIKE ?)" with the arguments ["%car%", "%car%"]. With no parameters and no
		// selection, where is null and every feed item is returned. All columns come back, with no
		// sort order.
		return db.query(FEEDITEM, null, where.length() == 0 ? null : where.toString(),
				args.toArray(new String[args.size()]), null, null, null);
	}

	private static void appendClause(StringBuilder where, String clause) {
		// Puts " AND " only between clauses, never before the first one.
		if (where.length() > 0) {
			where.append(" AND ");
		}
		where.append(clause);
	}

	/**
	 * Column 0 of the single row is the number of matching feed items; the projection is ignored.
	 */
	Cursor countFeedItems(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Example: the selection "saved=1" returns one row whose getInt(0) is the number of saved
		// items.
		return db.query(FEEDITEM, new String[]{"count(*)"}, selection, selectionArgs, null, null, null);
	}

	Cursor queryFeedItemById(String id) {
		// _id is the primary key, so the cursor holds at most one row.
		return db.query(FEEDITEM, null, "_id=?", new String[]{id}, null, null, null);
	}

	/**
	 * A plain insert: an id that already exists gives null.
	 */
	Uri insertFeedItem(ContentValues values) {
		// A clash on the _id primary key, or any other insert error, makes SQLiteDatabase.insert
		// return -1 rather than throw.
		if (db.insert(FEEDITEM, null, values) == -1) {
			return null;
		}
		// Builds CONTENT_URI_FEEDS/<id> from the _id in the inserted values.
		return Uri.withAppendedPath(AnaProviderContract.CONTENT_URI_FEEDS, values.getAsString("_id"));
	}

	int updateFeedItem(String id, ContentValues values, String selection, String[] selectionArgs) {
		// Returns 0 or 1, since _id is unique.
		return updateById(FEEDITEM, id, values, selection, selectionArgs);
	}

	/**
	 * Updates the row with the given id, further limited by the selection if one is given.
	 */
	private int updateById(String table, String id, ContentValues values, String selection, String[] selectionArgs) {
		// The id is always the first argument, because "_id=?" comes first in the clause.
		String where = "_id=?";
		String[] args = new String[]{id};
		if (!TextUtils.isEmpty(selection)) {
			where = where + " AND (" + selection + ")";
			if (selectionArgs != null) {
				// Example: id "a", selection "saved=?" and arguments ["1"] give "_id=? AND
				// (saved=?)" with ["a", "1"]. When selectionArgs is null, the arguments stay [id].
				args = new String[selectionArgs.length + 1];
				args[0] = id;
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			}
		}
		// Returns the number of rows changed.
		return db.update(table, values, where, args);
	}

	int updateFeedItems(ContentValues values, String selection, String[] selectionArgs) {
		// A null selection updates every feed item.
		return db.update(FEEDITEM, values, selection, selectionArgs);
	}

	int updateFeedItemsMatching(ContentValues values, String selection, String[] selectionArgs) {
		return db.update(FEEDITEM, values, selection, selectionArgs);
	}

	void deleteFeedItems(String selection, String[] selectionArgs) {
		// Deletes only from feeditem. The schema has no foreign keys, so stream, file group and
		// tag rows for these items stay in their own tables.
		db.delete(FEEDITEM, selection, selectionArgs);
	}

	void deleteFeedItemById(String id) {
		db.delete(FEEDITEM, "_id=?", new String[]{id});
	}

	// contentsources table

	Cursor queryContentSources(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.CONTENTSOURCES, projection, selection, selectionArgs, null, null, sortOrder);
	}

	Cursor queryContentSourceById(String id) {
		return db.query(AnaProviderContract.CONTENTSOURCES, null, "_id=?", new String[]{id}, null, null, null);
	}

	boolean insertContentSource(ContentValues values) {
		// Returns false when the insert fails, for example when the _id already exists.
		return db.insert(AnaProviderContract.CONTENTSOURCES, null, values) != -1;
	}

	int updateContentSource(String id, ContentValues values, String selection, String[] selectionArgs) {
		return updateById(AnaProviderContract.CONTENTSOURCES, id, values, selection, selectionArgs);
	}

	void deleteContentSources(String selection, String[] selectionArgs) {
		db.delete(AnaProviderContract.CONTENTSOURCES, selection, selectionArgs);
	}

	// feedcategory table

	Cursor queryFeedCategories(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.FEEDCATEGORY, projection, selection, selectionArgs, null, null, sortOrder);
	}

	Cursor queryFeedCategoryById(String id) {
		return db.query(AnaProviderContract.FEEDCATEGORY, null, "_id=?", new String[]{id}, null, null, null);
	}

	Uri insertFeedCategory(ContentValues values) {
		if (db.insert(AnaProviderContract.FEEDCATEGORY, null, values) == -1) {
			return null;
		}
		// Returns CONTENT_URI_FEEDCATEGORY/<id> built from the inserted _id.
		return Uri.withAppendedPath(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, values.getAsString("_id"));
	}

	int updateFeedCategory(String id, ContentValues values, String selection, String[] selectionArgs) {
		return updateById(AnaProviderContract.FEEDCATEGORY, id, values, selection, selectionArgs);
	}

	void deleteFeedCategories(String selection, String[] selectionArgs) {
		db.delete(AnaProviderContract.FEEDCATEGORY, selection, selectionArgs);
	}

	// Statistics tables

	Cursor queryConsumptionStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.CONSUMPTIONSTATS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void insertConsumptionStats(ContentValues values) {
		// The statistics tables without a primary key add a new row on every insert, even for the
		// same item.
		db.insert(AnaProviderContract.CONSUMPTIONSTATS, null, values);
	}

	void clearConsumptionStats() {
		// With a null where clause, every row in the table is deleted.
		db.delete(AnaProviderContract.CONSUMPTIONSTATS, null, null);
	}

	Cursor queryDownloadStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.DOWNLOADSTATS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void insertDownloadStats(ContentValues values) {
		db.insert(AnaProviderContract.DOWNLOADSTATS, null, values);
	}

	void clearDownloadStats() {
		db.delete(AnaProviderContract.DOWNLOADSTATS, null, null);
	}

	Cursor queryRatingStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.RATINGSTATS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Replaces the row of the same id; AnaFeedController copies the old row into the values first.
	 */
	void insertRatingStats(ContentValues values) {
		// SQLite REPLACE deletes the row with the same _id and inserts the new one, so any column
		// missing from values falls back to its default or null.
		db.replace(AnaProviderContract.RATINGSTATS, null, values);
	}

	void clearRatingStats() {
		db.delete(AnaProviderContract.RATINGSTATS, null, null);
	}

	Cursor queryAdsConsumptionStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.ADSCONSUMPTIONSTATS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void insertAdsConsumptionStats(ContentValues values) {
		db.insert(AnaProviderContract.ADSCONSUMPTIONSTATS, null, values);
	}

	void clearAdsConsumptionStats() {
		db.delete(AnaProviderContract.ADSCONSUMPTIONSTATS, null, null);
	}

	Cursor queryHttpStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.HTTPSTATS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void insertHttpStats(ContentValues values) {
		// httpstats _id is AUTOINCREMENT, so values without an _id get a new, increasing id from
		// SQLite.
		db.insert(AnaProviderContract.HTTPSTATS, null, values);
	}

	void deleteHttpStats(String selection, String[] selectionArgs) {
		// A null selection empties the table; the same holds for the other delete methods that
		// take a selection.
		db.delete(AnaProviderContract.HTTPSTATS, selection, selectionArgs);
	}

	Cursor querySessionStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.SESSIONSTATS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void insertSessionStats(ContentValues values) {
		db.insert(AnaProviderContract.SESSIONSTATS, null, values);
	}

	void deleteSessionStats(String selection, String[] selectionArgs) {
		db.delete(AnaProviderContract.SESSIONSTATS, selection, selectionArgs);
	}

	Cursor queryUserEvents(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.USEREVENTS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void insertUserEvents(ContentValues values) {
		db.insert(AnaProviderContract.USEREVENTS, null, values);
	}

	void deleteUserEvents(String selection, String[] selectionArgs) {
		db.delete(AnaProviderContract.USEREVENTS, selection, selectionArgs);
	}

	Cursor queryEventLog(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.EVENTLOGS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void insertEventLog(ContentValues values) {
		db.insert(AnaProviderContract.EVENTLOGS, null, values);
	}

	void deleteEventLogs(String selection, String[] selectionArgs) {
		db.delete(AnaProviderContract.EVENTLOGS, selection, selectionArgs);
	}

	// feedtag, feedstream and filegroup tables

	Cursor queryFeedTags(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(FEEDTAG, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void insertFeedTag(ContentValues values) {
		// The tag _id is a primary key, so inserting an existing tag fails and returns -1, which
		// is ignored here.
		db.insert(FEEDTAG, null, values);
	}

	int deleteFeedTags(String selection, String[] selectionArgs) {
		// Returns the number of tag rows deleted.
		return db.delete(FEEDTAG, selection, selectionArgs);
	}

	Cursor queryFeedStreams(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.FEEDSTREAM, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void replaceFeedStream(ContentValues values) {
		// A row with the same feedid and url as an existing one replaces it whole.
		db.replace(AnaProviderContract.FEEDSTREAM, null, values);
	}

	void deleteFeedStreams(String selection, String[] selectionArgs) {
		db.delete(AnaProviderContract.FEEDSTREAM, selection, selectionArgs);
	}

	Cursor queryFileGroups(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.FILEGROUP, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void insertFileGroup(ContentValues values) {
		// filegroup has no key, so inserting the same file twice stores two rows.
		db.insert(AnaProviderContract.FILEGROUP, null, values);
	}

	int updateFileGroup(ContentValues values, String selection, String[] selectionArgs) {
		return db.update(AnaProviderContract.FILEGROUP, values, selection, selectionArgs);
	}

	void deleteFileGroups(String selection, String[] selectionArgs) {
		db.delete(AnaProviderContract.FILEGROUP, selection, selectionArgs);
	}

	// Other tables

	Cursor queryCategoryKeywords(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.CATEGORYKEYWORDS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void insertCategoryKeywords(ContentValues values) {
		// categorykeywords has no key either, so a repeated keyword pair is stored again.
		db.insert(AnaProviderContract.CATEGORYKEYWORDS, null, values);
	}

	int deleteCategoryKeywords(String selection, String[] selectionArgs) {
		return db.delete(AnaProviderContract.CATEGORYKEYWORDS, selection, selectionArgs);
	}

	Cursor queryFeedTopics(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.FEEDTOPICS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	Uri insertFeedTopics(ContentValues values) {
		if (db.insert(AnaProviderContract.FEEDTOPICS, null, values) == -1) {
			return null;
		}
		// Returns FEED_TOPICS_URI/<id> built from the inserted _id.
		return Uri.withAppendedPath(AnaProviderContract.FEED_TOPICS_URI, values.getAsString("_id"));
	}

	int updateFeedTopics(ContentValues values, String selection, String[] selectionArgs) {
		return db.update(AnaProviderContract.FEEDTOPICS, values, selection, selectionArgs);
	}

	int deleteFeedTopics(String selection, String[] selectionArgs) {
		return db.delete(AnaProviderContract.FEEDTOPICS, selection, selectionArgs);
	}

	Cursor querySearchWords() {
		return db.query(AnaProviderContract.SEARCHWORDS, null, null, null, null, null, null);
	}

	void insertSearchWord(ContentValues values) {
		// searchword is the primary key, so saving an existing word replaces its row and refreshes
		// its timestamp instead of adding a second row.
		db.replace(AnaProviderContract.SEARCHWORDS, null, values);
	}

	void deleteSearchWords() {
		db.delete(AnaProviderContract.SEARCHWORDS, null, null);
	}

	Cursor queryFeedPolicies(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.FEEDPOLICY, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void replaceFeedPolicy(ContentValues values) {
		// A row with the same policyid and policytype as an existing one replaces it.
		db.replace(AnaProviderContract.FEEDPOLICY, null, values);
	}

	void deleteFeedPolicies() {
		// Removes every policy; no selection is taken.
		db.delete(AnaProviderContract.FEEDPOLICY, null, null);
	}

	Cursor querySegments(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.SEGMENTS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void replaceSegment(ContentValues values) {
		// sgmntsname is the primary key, so the whole row is replaced, and columns such as
		// downloadManifestTS reset to their defaults unless they are in values.
		db.replace(AnaProviderContract.SEGMENTS, null, values);
	}

	int updateSegments(ContentValues values, String selection, String[] selectionArgs) {
		return db.update(AnaProviderContract.SEGMENTS, values, selection, selectionArgs);
	}

	void deleteSegments(String selection, String[] selectionArgs) {
		db.delete(AnaProviderContract.SEGMENTS, selection, selectionArgs);
	}

	Cursor queryDeletedFeeds(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.DELETED_FEEDS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void insertDeletedFeeds(ContentValues values) {
		// Marking the same id deleted twice keeps one row, holding the later values.
		db.replace(AnaProviderContract.DELETED_FEEDS, null, values);
	}

	void deleteDeletedFeeds(String selection, String[] selectionArgs) {
		db.delete(AnaProviderContract.DELETED_FEEDS, selection, selectionArgs);
	}

	Cursor queryMessageLists(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(AnaProviderContract.MESSAGELIST, projection, selection, selectionArgs, null, null, sortOrder);
	}

	void replaceMessageList(ContentValues values) {
		// endpoint is the primary key, so a repeated endpoint replaces its row.
		db.replace(AnaProviderContract.MESSAGELIST, null, values);
	}

	int updateMessageList(ContentValues values, String selection, String[] selectionArgs) {
		return db.update(AnaProviderContract.MESSAGELIST, values, selection, selectionArgs);
	}

	void deleteMessageLists(String selection, String[] selectionArgs) {
		db.delete(AnaProviderContract.MESSAGELIST, selection, selectionArgs);
	}

	// Bulk insert

	/**
	 * Inserts all values in one transaction and returns the number of rows written. Rows whose key
	 * already exists are skipped, so a feed item keeps its local download state; streams replace
	 * the row of the same feed and url.
	 */
	int bulkInsert(int uriType, ContentValues[] values) {
		// The table is chosen from the provider's URI type code; only four codes are handled here.
		String table;
		// With CONFLICT_IGNORE, a duplicate key makes insertWithOnConflict return -1 without
		// throwing, so that row is skipped and not counted.
		int conflict = SQLiteDatabase.CONFLICT_IGNORE;
		switch (uriType) {
		case 10: // feeditems
			table = FEEDITEM;
			break;
		case 150: // feedtags
			table = FEEDTAG;
			break;
		case 160: // feedstream
			table = AnaProviderContract.FEEDSTREAM;
			conflict = SQLiteDatabase.CONFLICT_REPLACE;
			break;
		// filegroup has no key, so CONFLICT_IGNORE never skips a file group row and each one is
		// added.
		case 280: // filegroup
			table = AnaProviderContract.FILEGROUP;
			break;
		default:
			// An unhandled code writes nothing and never opens a transaction.
			return 0;
		}
		int count = 0;
		// One transaction for the whole batch means a single commit. If an exception escapes the
		// loop, endTransaction runs without setTransactionSuccessful and every row of the batch is
		// rolled back.
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				// Example: three feed items, one of them with an _id already stored, return a
				// count of 2.
				if (db.insertWithOnConflict(table, null, cv, conflict) != -1) {
					count++;
				}
			}
			// Reached only after every row has been tried.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}
}
