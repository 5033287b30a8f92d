/*
 * Exposes the feed database to other components through Android's ContentProvider interface. Each
 * request URI is mapped to an integer code and passed to the matching FeedDatabase method.
 * onCreate fills the shared static UriMatcher and opens the single FeedDatabase instance that
 * every operation uses, and each operation first reopens that database if it has closed. Query,
 * delete and update throw on an unrecognized URI, while insert ignores it and returns null. After
 * writes the provider sends change notifications on the request URI or on related contract URIs,
 * so that registered observers and cursors refresh.
 */
package com.akamai.android.sdk.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.model.AnaFeedItem;

public class AnaContentProvider extends ContentProvider {
	/**
	 * Single database handle shared by every operation. It is created and opened in onCreate and
	 * reopened on demand by isDatabaseReady.
	 */
	private FeedDatabase store;

	/**
	 * Static, so the patterns registered by initialize are shared by every instance of this class.
	 * NO_MATCH is the code returned for any URI that no pattern fits, and such URIs fall to the
	 * default branches below.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	/**
	 * Registers each path pattern under the contract authority with the integer code that the
	 * switch statements use. It must run before any match call, which is why onCreate calls it.
	 * Several paths share a code, so feeditems/filter and feeditems/filter/anything both become
	 * 30.
	 */
	public static void initialize() {
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems",
				10);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/filter",
				30);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/filter/*",
				30);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/*",
				20);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditemcount",
				130);
		
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources",
				40);
		// The same ordering applies to content sources: contentsources/filter/x resolves to 60
		// because the filter node is found before the wildcard added on the next call.
		uriMatcher.addURI(AnaProviderContract.AUTHORITY,
				"contentsources/filter/*", 60);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources/*",
				50);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "consumptionstats",
				70);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "downloadstats",
				80);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "ratingstats",
				90);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "ratingstats/*",
				100);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedcategory",
				110);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedcategory/*",
				120);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "adconsumptionstats",
				140);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedtags",
				150);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedstream",
				160);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "categorykeywords",
				170);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedtopics",
				180);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "searchwords",
				190);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "httpstats",
				200);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "sessionstats",
				210);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "userevents",
				220);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "eventlogs",
				230);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedpolicy",
				240);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "segments",
				250);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "deletedfeeds",
				260);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "downloadStateFeeds",
				270);
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "filegroup",
				280);	
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedstats",
				290);	
		uriMatcher.addURI(AnaProviderContract.AUTHORITY, "messagelist",
				300);
	}

	@Override
	public boolean onCreate() {
		// Contract setup runs with the context first, before initialize registers patterns that
		// read AnaProviderContract.AUTHORITY.
		AnaProviderContract.initialize(getContext());
		initialize();
		store = new FeedDatabase(getContext());
		store.open();
		// Reports whether the open succeeded; returning false tells the platform that the provider
		// failed to start.
		return store.isOpen();
	}
	
	/**
	 * Reopens the shared database if it has been closed since onCreate and reports whether it is
	 * usable. Every public operation calls this first and returns null or 0 when it yields false,
	 * instead of touching a closed store.
	 */
	private boolean isDatabaseReady() {
		if (!store.isOpen()) {
			store.open();
			return store.isOpen();
		}
		return true;
	}
	/**
	 * Returns null when the database cannot be opened, otherwise the cursor from the matching
	 * store method. Most paths forward projection, selection, arguments and sort order unchanged.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor= null;
		if (!isDatabaseReady()) {
			return null;
		}
		
		// NO_MATCH and the registered feedstats code 290 have no case here, so they reach the
		// default branch and throw.
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case 30: // feeditems/filter
			cursor = store.queryFeedItemsFiltered(uri, selection);
			break;
		case 130: // feeditemcount
			cursor =  store.countFeedItems(uri, projection, selection, selectionArgs,
					sortOrder);
			break;
		case 20: // feeditems/*
			// A single item is looked up by the last path segment only when no selection is given.
			// With a selection the cursor stays null, and query returns null without setting a
			// notification URI.
			if (TextUtils.isEmpty(selection)) // Query by feedid
				cursor = store.queryFeedItemById(uri.getLastPathSegment());
			break;
		case 10: // feeditems
		// Download-state requests share the full feed-item query, so they differ only in the URI
		// handed to queryFeedItems.
		case 270: // downloadStateFeeds
			cursor = store.queryFeedItems(uri, projection, selection, selectionArgs,
					sortOrder);
			break;
		case 50: // contentsources/*
			cursor = store.queryContentSourceById(uri.getLastPathSegment());
			break;
		case 60: // contentsources/filter/*
		// Both content-source paths pass the whole URI, so any filter segment reaches
		// queryContentSources inside it.
		case 40: // contentsources
			cursor = store.queryContentSources(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case 70: // consumptionstats
			cursor = store.queryConsumptionStats(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case 80: // downloadstats
			cursor =  store.queryDownloadStats(uri, projection, selection, selectionArgs, sortOrder);
            break;
            
        case 90: // ratingstats
        case 100: // ratingstats/*
        		cursor =  store.queryRatingStats(uri, projection, selection, selectionArgs, sortOrder);
            break;
            
        case 110: // feedcategory
        		cursor =  store.queryFeedCategories(uri, projection, selection, selectionArgs, sortOrder); 
            break;
            
        case 120: // feedcategory/*
        		cursor =  store.queryFeedCategoryById(uri.getLastPathSegment());
            break;
            
        case 140: // adconsumptionstats
        		cursor =  store.queryAdsConsumptionStats(uri, projection, selection, selectionArgs, sortOrder);    
            break;
            
        case 150: // feedtags
        	cursor =  store.queryFeedTags(uri, projection, selection, selectionArgs, sortOrder);    
        	break;
        case 160: // feedstream
        	cursor =  store.queryFeedStreams(uri, projection, selection, selectionArgs, sortOrder);    
        	break;
        case 170: // categorykeywords
        	cursor =  store.queryCategoryKeywords(uri, projection, selection, selectionArgs, sortOrder);    
        	break;
        case 180: // feedtopics
        	cursor =  store.queryFeedTopics(uri, projection, selection, selectionArgs, sortOrder);    
        	break;
        
        case 190: // searchwords
            	// The search-words query takes no arguments, so projection, selection and sort
            	// order are ignored for this path.
            	cursor =  store.querySearchWords();    
            break;
            
        case 200: // httpstats
        	cursor = store.queryHttpStats(uri, projection, selection, selectionArgs, sortOrder);
        	break;
        case 210: // sessionstats
        	cursor = store.querySessionStats(uri, projection, selection, selectionArgs, sortOrder);
        	break;
        case 220: // userevents
        	cursor = store.queryUserEvents(uri, projection, selection, selectionArgs, sortOrder);
        	break;
        case 230: // eventlogs
        	cursor = store.queryEventLog(uri, projection, selection, selectionArgs, sortOrder);
        	break;
        case 240: // feedpolicy
        	cursor = store.queryFeedPolicies(uri, projection, selection, selectionArgs, sortOrder);
        	break;
        case 250: // segments
        	cursor = store.querySegments(uri, projection, selection, selectionArgs, sortOrder);
        	break;
    	case 260: // deletedfeeds
    		cursor = store.queryDeletedFeeds(uri, projection, selection, selectionArgs, sortOrder);
    		break;
    	case 280: // filegroup
    		cursor = store.queryFileGroups(uri, projection, selection, selectionArgs, sortOrder);
    		break;
    	case 300: // messagelist
    		// queryMessageLists receives no URI, so nothing in the path beyond its code is passed
    		// on.
    		cursor = store.queryMessageLists(projection, selection, selectionArgs, sortOrder);
    		break;
      default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
                
        }
        // Ties the cursor to the request URI, so a later notifyChange on that URI, such as those
        // sent by insert, delete and update, marks it for reloading. A null cursor is returned as
        // is.
        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	/**
	 * Returns a row URI only for feed items, feed categories and feed topics, and returns the
	 * request URI for a content source that was stored. Every other path, and any unmatched URI,
	 * returns null even when the store call succeeds.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!isDatabaseReady()) {
			return null;
		}
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case 20: // feeditems/*
		case 10: // feeditems
			uri = store.insertFeedItem(values);
			// Feed inserts notify the download-state URI rather than the request URI.
			getContext().getContentResolver().notifyChange(
					AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, null);
			return uri;
		case 40: // contentsources
			boolean isSuccess = store.insertContentSource(values);
			// A failed content-source insert breaks out to the final return null without
			// notifying.
			if (isSuccess) {
				getContext().getContentResolver().notifyChange(uri, null);
				return uri;
			}
			break;
		case 70: // consumptionstats
			store.insertConsumptionStats(values);
			break;
		case 80: // downloadstats
			store.insertDownloadStats(values);
			break;
		case 90: // ratingstats
			store.insertRatingStats(values);
			break;
		case 110: // feedcategory
		case 120: // feedcategory/*
			uri = store.insertFeedCategory(values);
			getContext().getContentResolver().notifyChange(
					AnaProviderContract.CONTENT_URI_FEEDCATEGORY, null);
			return uri;
		case 140: // adconsumptionstats
			store.insertAdsConsumptionStats(values);
			break;
		case 150: // feedtags
			store.insertFeedTag(values);
			break;
		case 160: // feedstream
			store.replaceFeedStream(values);
			break;
		case 170: // categorykeywords
			store.insertCategoryKeywords(values);
			break;
		case 180: // feedtopics
			uri = store.insertFeedTopics(values);
			// Topic observers are told only when insertFeedTopics produced a URI.
			if (uri != null)
				getContext().getContentResolver().notifyChange(
						AnaProviderContract.FEED_TOPICS_URI, null);               
			return uri;
		case 190: // searchwords
			store.insertSearchWord(values);
			break;
		case 200: // httpstats
			store.insertHttpStats(values);
			break;
		case 210: // sessionstats
			store.insertSessionStats(values);
			break;
		case 220: // userevents
			store.insertUserEvents(values);
			break;
		case 230: // eventlogs
			store.insertEventLog(values);
			break;
		case 240: // feedpolicy
			store.replaceFeedPolicy(values);
			break;
		case 250: // segments
			store.replaceSegment(values);
			break;
		case 260: // deletedfeeds
			store.insertDeletedFeeds(values);
			break;
		case 280: // filegroup
			store.insertFileGroup(values);
			break;
		case 300: // messagelist
			store.replaceMessageList(values);
			break;
		// Unknown URIs are ignored here, unlike in query, delete and update, which throw.
		default:
			break;
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only feedtags, categorykeywords and feedtopics overwrite this with the count reported by
		// the store. Every other matched path returns this starting value of 1, and a closed
		// database returns 0.
		int rowsDeleted = 1;
		if (!isDatabaseReady()) {
			return 0;
		}
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case 10: // feeditems
			store.deleteFeedItems(selection, selectionArgs);
			getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDS, null);
			getContext()
					.getContentResolver()
					.notifyChange(
							AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE,
							null);
			break;
		case 20: // feeditems/*
			// With a selection present, nothing is deleted for a single item, though the method
			// still returns 1.
			if (TextUtils.isEmpty(selection)) // delete by feedid
			{
				// Deleting one item notifies the feed list, deleted-feed and download-state URIs,
				// so observers of any of the three are told.
				store.deleteFeedItemById(uri.getLastPathSegment());
				getContext().getContentResolver().notifyChange(
						AnaProviderContract.CONTENT_URI_FEEDS, null);
				getContext().getContentResolver().notifyChange(
						AnaProviderContract.CONTENT_URI_FEED_DELETED, null);
				getContext()
						.getContentResolver()
						.notifyChange(AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE, null);
			}
			break;
		case 40: // contentsources
			store.deleteContentSources(selection, selectionArgs);
			break;
		case 70: // consumptionstats
			// The stats, search-word and feed-policy paths call methods that receive no selection,
			// so any selection passed for them is dropped.
			store.clearConsumptionStats();
			break;
		case 80: // downloadstats
			store.clearDownloadStats();
			break;

		case 90: // ratingstats
			store.clearRatingStats();
			break;
		case 140: // adconsumptionstats
			store.clearAdsConsumptionStats();
			break;
		case 110: // feedcategory
		case 120: // feedcategory/*
			store.deleteFeedCategories(selection, selectionArgs);
			getContext().getContentResolver().notifyChange(
					AnaProviderContract.CONTENT_URI_FEEDCATEGORY, null); 
			break;
		case 150: // feedtags
			rowsDeleted = store.deleteFeedTags(selection, selectionArgs);
			// Tag observers are notified only when at least one row was removed.
			if (rowsDeleted > 0) {
				getContext().getContentResolver().notifyChange(
						AnaProviderContract.FEED_TAGS_URI, null);
			}
			break;
		case 160: // feedstream
			store.deleteFeedStreams(selection, selectionArgs);
			break;
		case 170: // categorykeywords
			rowsDeleted = store.deleteCategoryKeywords(selection, selectionArgs);
			if (rowsDeleted > 0) {
				getContext().getContentResolver().notifyChange(
						AnaProviderContract.CATEGORY_KEYWORDS_URI, null);
			}
			break;
		case 180: // feedtopics
			rowsDeleted = store.deleteFeedTopics(selection, selectionArgs);               
			if (rowsDeleted > 0)
				getContext().getContentResolver().notifyChange(
						AnaProviderContract.FEED_TOPICS_URI, null);
			break;
		case 190: // searchwords
			store.deleteSearchWords();
			break;
		case 200: // httpstats
			store.deleteHttpStats(selection, selectionArgs);
			break;
		case 210: // sessionstats
			store.deleteSessionStats(selection, selectionArgs);
			break;
		case 220: // userevents
			store.deleteUserEvents(selection, selectionArgs);
			break;
		case 230: // eventlogs
			store.deleteEventLogs(selection, selectionArgs);
			break;
		case 240: // feedpolicy
			store.deleteFeedPolicies();
			break;
		case 250: // segments
			store.deleteSegments(selection, selectionArgs);
			break;
		case 260: // deletedfeeds
			store.deleteDeletedFeeds(selection, selectionArgs);
			break;
		case 280: // filegroup
			store.deleteFileGroups(selection, selectionArgs);
			break;
		case 300: // messagelist
			store.deleteMessageLists(selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rowsUpdated = 0;				
		String itemId = null;
		if (!isDatabaseReady()) {
			return 0;
		}
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case 20: // feeditems/*
			itemId = uri.getLastPathSegment();
			rowsUpdated = store.updateFeedItem(itemId, values, selection,
					selectionArgs);
			break;
		case 10: // feeditems
			rowsUpdated = store.updateFeedItems(values, selection,
					selectionArgs);
			break;
        case 300: // messagelist
        			rowsUpdated = store.updateMessageList(values, selection, selectionArgs);
            break;   
        case 180: // feedtopics
			rowsUpdated = store.updateFeedTopics(values, selection, selectionArgs);
            break;
        case 250: // segments
			rowsUpdated = store.updateSegments(values, selection, selectionArgs);
            break;
		// Runs the same updateFeedItems call as feeditems, but with code 270 it does not trigger
		// the download-state notification after the switch.
		case 270: // downloadStateFeeds
			rowsUpdated = store.updateFeedItems(values, selection,
					selectionArgs);
			break;
        case 50: // contentsources/*
			itemId = uri.getLastPathSegment();
			rowsUpdated = store.updateContentSource(itemId, values,
					selection, selectionArgs);
			break;
        case 120: // feedcategory/*
    			itemId = uri.getLastPathSegment();        
    			rowsUpdated = store.updateFeedCategory(itemId, values, selection, selectionArgs);
            break;  
        case 280: // filegroup
    			rowsUpdated = store.updateFileGroup(values, selection,
    					selectionArgs);
            break;  
        case 290: // feedstats
			rowsUpdated = store.updateFeedItemsMatching(values, selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		if (rowsUpdated > 0) {
			if (uriType == 10 || uriType == 20) {
				getContext()
						.getContentResolver()
						.notifyChange(
								AnaProviderContract.CONTENT_URI_FEED_DOWNLOAD_STATE,
								null);
			}
		}
		// A status change to STATUS_MARKED_FOR_DELETE notifies the deleted-feeds URI even when no
		// row changed. The null check keeps the unboxing comparison from throwing when status is
		// absent.
		if(values != null && values.getAsInteger("status")!= null && values.getAsInteger("status") == AnaFeedItem.STATUS_MARKED_FOR_DELETE) {
			getContext().getContentResolver().notifyChange(
					AnaProviderContract.CONTENT_URI_FEED_DELETED, null);
		}
		// The request URI is notified after every matched update, even one that changed no rows,
		// so cursors from query on the same URI reload.
		getContext().getContentResolver().notifyChange(uri, null);
		// Except for feedstats, every update also notifies the feed filter URI with the query
		// parameter resourceready=true appended.
		if ((uriType) != 290) {
			Uri.Builder builder = AnaProviderContract.CONTENT_URI_FEEDS_FILTER.buildUpon();
			builder.appendQueryParameter("resourceready",
					Boolean.toString(true));
			Uri uriForFilterResource = builder.build();
			getContext().getContentResolver().notifyChange(uriForFilterResource, null);
		}
		// Example: an update on feeditems/42 with saved=1 that changes exactly one row notifies
		// the saved URI string followed by 1/42. On paths without an id segment, itemId is null
		// and the text null is appended instead.
		if(rowsUpdated == 1 && (values != null) && values.containsKey("saved")) {//saved state
			getContext().getContentResolver().notifyChange(
					Uri.parse(AnaProviderContract.CONTENT_URI_FEED_SAVED.toString()
							+ values.get("saved")
							+ "/" + itemId),
					null);
		}
		return rowsUpdated;

	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int rowsUpdated = 0;
		// A closed database returns 0 before the null checks, so null arguments throw only when
		// the store is open.
		if (!isDatabaseReady()) {
			return rowsUpdated;
		}
		if (uri == null || values == null) {
			throw new IllegalArgumentException("Method arguments cannot be null");
		}
		int uriType = uriMatcher.match(uri);
		// The raw match code, including NO_MATCH for an unknown URI, is handed to
		// FeedDatabase.bulkInsert, and no change notification is sent from here.
		rowsUpdated = store.bulkInsert(uriType, values);
		return rowsUpdated;
	}

}
