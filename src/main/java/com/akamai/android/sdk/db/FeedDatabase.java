package com.akamai.android.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * SQLite store behind AnaContentProvider, one method per provider operation.
 */
class FeedDatabase {
	private final Context context;

	FeedDatabase(Context context) {
		this.context = context;
	}

	// Lifecycle

	void open() {
		throw new UnsupportedOperationException("[data]");
	}

	boolean isOpen() {
		throw new UnsupportedOperationException("[data]");
	}

	// feeditem table

	Cursor queryFeedItems(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryFeedItemsFiltered(Uri uri, String selection) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor countFeedItems(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryFeedItemById(String id) {
		throw new UnsupportedOperationException("[data]");
	}

	Uri insertFeedItem(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	int updateFeedItem(String id, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	int updateFeedItems(ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	int updateFeedItemsMatching(ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteFeedItems(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteFeedItemById(String id) {
		throw new UnsupportedOperationException("[data]");
	}

	// contentsources table

	Cursor queryContentSources(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryContentSourceById(String id) {
		throw new UnsupportedOperationException("[data]");
	}

	boolean insertContentSource(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	int updateContentSource(String id, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteContentSources(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	// feedcategory table

	Cursor queryFeedCategories(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryFeedCategoryById(String id) {
		throw new UnsupportedOperationException("[data]");
	}

	Uri insertFeedCategory(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	int updateFeedCategory(String id, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteFeedCategories(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	// Statistics tables

	Cursor queryConsumptionStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertConsumptionStats(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void clearConsumptionStats() {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryDownloadStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertDownloadStats(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void clearDownloadStats() {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryRatingStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertRatingStats(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void clearRatingStats() {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryAdsConsumptionStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertAdsConsumptionStats(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void clearAdsConsumptionStats() {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryHttpStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertHttpStats(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteHttpStats(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor querySessionStats(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertSessionStats(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteSessionStats(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryUserEvents(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertUserEvents(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteUserEvents(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryEventLog(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertEventLog(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteEventLogs(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	// feedtag, feedstream and filegroup tables

	Cursor queryFeedTags(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertFeedTag(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	int deleteFeedTags(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryFeedStreams(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void replaceFeedStream(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteFeedStreams(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryFileGroups(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertFileGroup(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	int updateFileGroup(ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteFileGroups(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	// Other tables

	Cursor queryCategoryKeywords(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertCategoryKeywords(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	int deleteCategoryKeywords(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryFeedTopics(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	Uri insertFeedTopics(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	int updateFeedTopics(ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	int deleteFeedTopics(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor querySearchWords() {
		throw new UnsupportedOperationException("[data]");
	}

	void insertSearchWord(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteSearchWords() {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryFeedPolicies(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void replaceFeedPolicy(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteFeedPolicies() {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor querySegments(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void replaceSegment(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	int updateSegments(ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteSegments(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryDeletedFeeds(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void insertDeletedFeeds(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteDeletedFeeds(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	Cursor queryMessageLists(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("[data]");
	}

	void replaceMessageList(ContentValues values) {
		throw new UnsupportedOperationException("[data]");
	}

	int updateMessageList(ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	void deleteMessageLists(String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("[data]");
	}

	// Bulk insert

	int bulkInsert(int uriType, ContentValues[] values) {
		throw new UnsupportedOperationException("[data]");
	}
}
