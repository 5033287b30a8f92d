/*
 * Holds the shared names for a content-provider database: table names, column names grouped in
 * nested classes, SQL sort and selection fragments, and content URIs built from AUTHORITY. The URI
 * fields start out built from the initial AUTHORITY value, and initialize(Context) rebuilds every
 * one from the app's package name, once per process. The static helpers turn lists or sets of
 * values into SQL "IN (...)" or "OR" clauses, doubling single quotes in each value. Callers should
 * run initialize before reading any URI field, or they get the URIs built from the initial
 * authority.
 */
package com.akamai.android.sdk.db;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.Set;

/**
 * This class provides access to the various columns/fields of the database
 * tables.
 */
public final class AnaProviderContract {
    // Authority is used to uniquely identify the Content Provider.
    protected static String AUTHORITY = "";
    // Table names
    protected static final String FEEDITEMS = "feeditems";
    protected static final String CONTENTSOURCES = "contentsources";
    protected static final String FEEDCATEGORY = "feedcategory";
    protected static final String FEEDPOLICY = "feedpolicy";
    protected static final String CONSUMPTIONSTATS = "consumptionstats";
    protected static final String ADSCONSUMPTIONSTATS = "adconsumptionstats";
    protected static final String DOWNLOADSTATS = "downloadstats";
    protected static final String RATINGSTATS = "ratingstats";
    protected static final String FEEDTAGS = "feedtags";
    protected static final String FEEDITEMCOUNT = "feeditemcount";
    protected static final String FEEDSTREAM = "feedstream";
    protected static final String FEEDTOPICS = "feedtopics";
    protected static final String CATEGORYKEYWORDS = "categorykeywords";
    protected static final String SEARCHWORDS = "searchwords";
    protected static final String USEREVENTS = "userevents";
    protected static final String EVENTLOGS = "eventlogs";
    protected static final String SESSIONSTATS = "sessionstats";
    protected static final String HTTPSTATS = "httpstats";
    protected static final String SEGMENTS = "segments";
    protected static final String DELETED_FEEDS = "deletedfeeds";
    protected static final String FILEGROUP = "filegroup";
    protected static final String FEEDSTATS = "feedstats";
    protected static final String MESSAGELIST = "messagelist";
    protected static final String FEED_ITEMS_DOWNLOAD_STATE = "downloadStateFeeds";
    /**
     * Guards initialize so the URIs are rebuilt only once; it is set only after every URI field
     * has been rebuilt and is never reset, so later calls with another Context change nothing.
     */
    private static boolean initialized = false;

    /**
     * Ascending order puts rows with the fewest views first, and among equal view counts the lower
     * preference value comes first; e.g. rows (viewcount 0, preference 2), (0, 1), (3, 0) sort as
     * (0,1), (0,2), (3,0).
     */
    public static final String FEEDITEM_SORTORDER_FOR_LFU = FeedItem.VIEWCOUNT
            + " ASC, " + FeedItem.PREFERENCE + " ASC";

    /**
     * Oldest last-access time first, with preference as the tie-breaker, in the same way as the
     * LFU order above but keyed on access time instead of view count.
     */
    public static final String FEEDITEM_SORTORDER_FOR_LRU = FeedItem.LAST_ACCESS_TS
            + " ASC, " + FeedItem.PREFERENCE + " ASC";

    /**
     * Newest server timestamp first, because of DESC.
     */
    public static final String FEEDITEM_DOWNLOAD_ORDER_TIMESTAMP = FeedItem.TIMESTAMP + " DESC";
    /**
     * Lower priority values come first, and within one priority the newest timestamp comes first;
     * e.g. (priority 1, ts 100), (1, 200), (0, 50) sort as (0,50), (1,200), (1,100).
     */
    public static final String FEEDITEM_DOWNLOAD_ORDER_PRIORITY = FeedItem.PRIORITY
            + " ASC, " + FeedItem.TIMESTAMP + " DESC";

    /**
     * A row counts as unread only when all three hold: its resource is ready, it has never been
     * viewed, and it is not hidden.
     */
    public static final String SELECTION_UNREAD_COUNT = FeedItem.RESOURCEREADY + "=1 AND " + FeedItem.VIEWCOUNT
            + "=0 AND " + FeedItem.HIDDEN + "=0";

    /**
     * Selects rows whose hidden flag is 0, so any non-zero hidden value excludes the row.
     */
    public static final String SELECTION_VISIBLE_ITEMS = FeedItem.HIDDEN + "=0";

    /**
     * The "?" is a bind placeholder, so the caller supplies the subscribed value in selectionArgs
     * instead of inlining it in the SQL text.
     */
    public static final String SELECTION_SUBSCRIBED_CATEGORY = FeedCategory.SUBSCRIBED + " = ?";

    public static final String SELECTION_SUBSCRIBED_PROVIDER = FeedSource.SUBSCRIBED + " = ?";

    /**
     * A row matches if any one of the three flags equals 1. The clause has no outer parentheses,
     * and SQLite binds AND tighter than OR, so a caller joining it with AND has to wrap it in
     * parentheses to keep all three alternatives together.
     */
    public static final String SELECTION_MY_DOWNLOADS = FeedItem.STATUS + "=1 OR "
            + FeedItem.PAUSED + "=1 OR "
            + FeedItem.RESOURCEREADY + "=1";

    /**
     * The single "?" is bound to a LIKE pattern on the categories column, e.g. "%news%" to match
     * any row whose category text contains that word; the other conditions match
     * SELECTION_UNREAD_COUNT.
     */
    public static final String SELECTION_UNREAD_COUNT_BY_CATEGORY = FeedItem.RESOURCEREADY + "=1 AND " + FeedItem.VIEWCOUNT
            + "=0 AND " + FeedItem.CATEGORIES + " LIKE ? AND " + FeedItem.HIDDEN + "=0";

    /**
     * Differs from the by-category form above: it checks the saved flag instead of a category
     * pattern and has no hidden=0 condition.
     */
    public static final String SELECTION_UNREAD_COUNT_BY_SAVED_CATEGORY = FeedItem.RESOURCEREADY + "=1 AND " + FeedItem.VIEWCOUNT
            + "=0 AND " + FeedItem.SAVED + "=1";

    /**
     * Only the LIKE pattern on the categories column is bound here; readiness, view count and
     * hidden state are not checked, so it counts every row whose categories match.
     */
    public static final String SELECTION_COUNT_BY_CATEGORY = FeedItem.CATEGORIES + " LIKE ? ";

    /**
     * Matches rows whose persist-to-expiration flag is 0.
     */
    public static final String SELECTION_PERSIST_TO_EXPIRATION_FALSE = FeedItem.PERSIST_TO_EXPIRATION + "=0";

    // /////////////////////////////////////////////////////////////////
    // //////////// URI definitions for the content provider ////////////
    // Base URI for the content provider
    protected static Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    // Content URI for querying the feeditems table
    public static Uri CONTENT_URI_FEEDS = Uri.parse("content://" + AUTHORITY + "/"
            + FEEDITEMS);

    // Content URI for querying the feedpolicy table
    public static Uri CONTENT_URI_FEED_POLICY = Uri.parse("content://" + AUTHORITY + "/"
            + FEEDPOLICY);

    // Content URI for querying the segments table
    public static Uri CONTENT_URI_SEGMENT_SUBSCRIPTION = Uri.parse("content://" + AUTHORITY + "/"
            + SEGMENTS);

    // Content URI for querying the deleted feeds
    public static Uri CONTENT_URI_FEED_DELETED = Uri.parse("content://" + AUTHORITY + "/deleted/");

    // Content URI for querying the feed download state
    public static Uri CONTENT_URI_FEED_DOWNLOAD_STATE = Uri.parse("content://" + AUTHORITY + "/"
            + FEED_ITEMS_DOWNLOAD_STATE);

    // Content URI for querying the saved feeds list
    public static Uri CONTENT_URI_FEED_SAVED = Uri.parse("content://" + AUTHORITY + "/saved/");

    // Content URI for filter queries
    public static Uri CONTENT_URI_FEEDS_FILTER = Uri.parse("content://" + AUTHORITY + "/"
            + FEEDITEMS + "/filter/");

    // feed item count URI.
    public static Uri CONTENT_URI_FEEDS_COUNT = Uri.parse("content://" + AUTHORITY + "/"
            + FEEDITEMCOUNT);

    // content source URI
    public static Uri CONTENT_URI_SOURCES = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENTSOURCES);

    // Feed category URI
    public static Uri CONTENT_URI_FEEDCATEGORY = Uri.parse("content://" + AUTHORITY + "/"
            + FEEDCATEGORY);

    // Consumption Stats URI
    public static Uri CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + CONSUMPTIONSTATS);

    // Ads Consumption Stats URI
    public static Uri ADS_CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + ADSCONSUMPTIONSTATS);

    /**
     * Like the commented URI fields around it, this value is replaced in initialize once the real
     * authority is known.
     */
    public static Uri HTTP_CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + HTTPSTATS);

    public static Uri ACTIVITY_SESSION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + SESSIONSTATS);

    /**
     * Same pattern as the other URI fields, with the user events table name as the path segment.
     */
    public static Uri USER_EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + USEREVENTS);

    /**
     * Same pattern as the other URI fields, with the event logs table name as the path segment.
     */
    public static Uri EVENT_LOG_URI = Uri.parse("content://" + AUTHORITY + "/"
            + EVENTLOGS);

    // Download Stats URI
    public static Uri DOWNLOAD_STATS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + DOWNLOADSTATS);

    // Rating stats URI
    public static Uri RATING_STATS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + RATINGSTATS);

    /**
     * Path segment is the feed tags table name; initialize rebuilds it with the package-based
     * authority.
     */
    public static Uri FEED_TAGS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + FEEDTAGS);

    // Category keywords URI
    public static Uri CATEGORY_KEYWORDS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + CATEGORYKEYWORDS);

    // Feed topics URI
    public static Uri FEED_TOPICS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + FEEDTOPICS);

    // streams URI
    public static Uri FEED_STREAM_URI = Uri.parse("content://" + AUTHORITY + "/"
            + FEEDSTREAM);

    // Search URI
    public static Uri SEARCH_WORDS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + SEARCHWORDS);

    // deleted URI
    public static Uri DELETED_FEEDS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + DELETED_FEEDS);

    // File Group URI.
    public static Uri FILEGROUP_URI = Uri.parse("content://" + AUTHORITY + "/"
            + FILEGROUP);

    // Feed stats URI
    public static Uri FEEDSTATS_URI = Uri.parse("content://" + AUTHORITY + "/"
            + FEEDSTATS);

    // Message List URI
    public static Uri MESSAGELIST_URI = Uri.parse("content://" + AUTHORITY + "/"
            + MESSAGELIST);

    /**
     * Table columns in the FeedItem table
     */
    public static final class FeedItem {
        /**
         * "_id" is the row id column name that Android's CursorAdapter requires, and the id
         * selection helpers below build their IN clauses on this column.
         */
        public static final String ID = "_id";
        public static final String TITLE = "title";
        public static final String FEEDTYPE = "feedtype";
        public static final String PROVIDER = "provider";
        public static final String URL = "url";
        public static final String VIDEOFILE = "videofile";
        /**
         * Compared with 1 in the unread, my-downloads and saved selections, so those queries treat
         * 1 as meaning ready.
         */
        public static final String RESOURCEREADY = "resourceready";
        public static final String REFRESH_TIMESTAMP = "refreshtimestamp";
        public static final String MAX_AGE = "maxage";
        public static final String MAX_CACHE_DURATION = "maxdurationtocache";
        public static final String PARENT_ID = "parentid";
        public static final String CHILD_ID = "childid";
        public static final String RESP_HEADERS = "responseheaders";
        /**
         * Compared with 0 by the unread selections and used as the first key of the LFU sort
         * order.
         */
        public static final String VIEWCOUNT = "viewcount";
        public static final String PREFERENCE = "preference";
        public static final String THUMBFILE = "thumbfile";
        public static final String SOURCE_PATH = "sourcePath";
        public static final String SIZE = "size";
        public static final String EXPIRYDATE = "expirydate";
        public static final String POLICYID = "policyid";
        /**
         * The visible-item and unread selections keep only rows where this equals 0.
         */
        public static final String HIDDEN = "hidden";
        public static final String META_DATA = "metadata";
        public static final String TAGS = "tags";
        public static final String SHARE_URL = "shareurl";
        /**
         * Matched with LIKE and a caller-supplied pattern, so the stored value is free text
         * searched by substring rather than a single id.
         */
        public static final String CATEGORIES = "categories";
        /**
         * First key of the LRU sort order, so smaller values sort first.
         */
        public static final String LAST_ACCESS_TS = "accessts";
        public static final String DRM_FILE = "drmfile";
        public static final String SELECTED_SOURCE = "source";
        public static final String DRMSTATUS = "drmstatus";
        public static final String VIEWBOOKMARK = "viewbookmark";
        public static final String DURATION = "duration";
        public static final String SCOPE = "scope";
        /**
         * First key of the priority download order, so smaller values sort first.
         */
        public static final String PRIORITY = "priority";
        public static final String KEYSERVER = "keyserver";
        /**
         * Together with STATUS and RESOURCEREADY, a value of 1 here is enough for a row to match
         * SELECTION_MY_DOWNLOADS.
         */
        public static final String PAUSED = "paused";
        public static final String STATUS = "status";
        public static final String AVAILABILITY_TS = "availability_ts";
        public static final String DOWNLOAD_FAILURE_ERROR_CODE = "downloadFailureErrorCode";
        /**
         * SELECTION_UNREAD_COUNT_BY_SAVED_CATEGORY keeps only rows where this equals 1.
         */
        public static final String SAVED = "saved";
        public static final String MARK_FOR_DOWNLOAD_TIMESTAMP = "markForDownloadTimestamp";
        public static final String TIMESTAMP = "timestamp"; // server timestamp
        public static final String CREATION_TIMESTAMP = "creationtimestamp"; // when this rec is created in database
        /**
         * SELECTION_PERSIST_TO_EXPIRATION_FALSE matches rows where this equals 0.
         */
        public static final String PERSIST_TO_EXPIRATION = "persisttoexpiration";
        public static final String LOWCOST_MAP_USE = "lowcost_map_use";
        public static final String LOWCOST_MAP_URL = "lowcost_map_url";
        public static final String LOWCOST_MAP_HOST = "lowcost_map_host";
        public static final String DOWNLOAD_STATE = "downloadState";
        public static final String PREFERRED_QUALITY = "preferredquality";
        public static final String PREFERRED_STREAM = "preferredstream";
        public static final String BYTES_DOWNLOADED = "bytesDownloaded";
        public static final String CONTENT_ID = "contentId";
        public static final String DOWNLOAD_INITIATED_TIMESTAMP = "downloadInitiatedTimestamp";
        public static final String DOWNLOAD_COMPLETION_TIMESTAMP = "downloadCompletionTimestamp";
        /**
         * One of the columns returned by the WEBFEEDITEM_COLUMNS projection.
         */
        public static final String SYNC_PENDING = "syncPending";
        public static final String STORAGE_PREFERENCE = "storagePreference";
        public static final String SUMMARY = "summary";
        public static final String AD_SERVER = "adserver";
    }

    /**
     * Table containing the details of the content sources
     */
    public static final class FeedSource {
        /**
         * Same "_id" row id name as FeedItem.ID.
         */
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String LANGUAGE = "language";
        public static final String URL = "url";
        public static final String DESCRIPTION = "description";
        public static final String THUMBFILE = "thumbfile";
        public static final String SIGNINREQUIRED = "signinrequired";
        public static final String URLAUTHREQUIRED = "urlAuthRequired";
        /**
         * Queried through SELECTION_SUBSCRIBED_PROVIDER with a bound value.
         */
        public static final String SUBSCRIBED = "subscribed";
    }

    /**
     * Table containing the details of feed categories
     */
    public static final class FeedCategory {
        public static final String ID = "_id";
        public static final String DISPLAYNAME = "displayname";
        public static final String ICON = "icon";
        /**
         * Queried through SELECTION_SUBSCRIBED_CATEGORY with a bound value.
         */
        public static final String SUBSCRIBED = "subscribed";
        public static final String DISPLAY_ORDER = "displayorder";
    }

    /**
     * Table containing the content consumption statistics
     */
    public static final class ConsumptionStats {
        public static final String FEEDITEM_ID = "itemid";
        public static final String WHEN_WATCHED = "whenwatched";
        public static final String DUURATION_START = "durationstart";
        public static final String DUURATION_END = "durationend";
        public static final String NETWORK_TYPE = "network";
        public static final String CONSUMPTION_STATUS = "status";
        public static final String FIRST_TIME = "firsttime";
    }

    /**
     * Table containing the Download statistics
     */
    public static final class DownloadStats {
        public static final String ID = "_id";
        public static final String DOWNLOAD_TIME = "downloadtime";
        public static final String DOWNLOAD_SIZE = "downloadsize";
        public static final String DOWNLOAD_DURATION = "downloadduration";
        public static final String DOWNLOAD_TYPE = "downloadtype";
        public static final String DOWNLOAD_QUALITY = "downloadquality";
        public static final String PRIORITIZED = "prioritized";
        public static final String TTFB = "ttfb";
    }

    /**
     * Table containing the Rating statistics
     */
    public static final class RatingStats {
        public static final String ID = "_id";
        public static final String USER_RATING = "userrating";
        public static final String EVICTION_INFO = "evictioninfo";
    }

    /**
     * Table containing the tags for a feed
     */
    public static final class FeedTag {
        public static final String ID = "_id";
        public static final String TYPE = "type";
        public static final String SCORE = "score";
    }

    /**
     * Table containing the Ads Consumption statistics
     */
    public static final class AdConsumptionStats {
        public static final String FEEDITEM_ID = "itemid";
        public static final String WHEN_WATCHED = "whenwatched";
        public static final String DUURATION = "duration";
        public static final String DUURATION_END = "durationend";
        public static final String CLICKED = "urlclicked";
        public static final String URL = "url";
    }

    /**
     * Table containing the feed topics
     */
    public static final class FeedTopics {
        public static final String ID = "_id";
        public static final String SUBSCRIBED = "subscribed";
    }

    /**
     * Table containing the keywords of a category
     */
    public static final class CategoryKeywords {
        public static final String CATEGORY_ID = "categoryid";
        public static final String KEYWORD = "keyword";
    }

    /**
     * Table containing the Streams of a feed
     */
    public static final class FeedStream {
        /**
         * The FeedStream, FileGroup and HttpStats tables all use the same "feedid" column name.
         */
        public static final String FEED_ID = "feedid";
        public static final String URL = "url";
        public static final String FEEDTYPE = "feedtype";
        public static final String STREAM_QUALITY = "quality";
        public static final String SIZE = "size";
        public static final String PRIORITY = "priority";
        public static final String LOWCOST_MAP_USE = "lowcost_map_use";
        public static final String LOWCOST_MAP_URL = "lowcost_map_url";
        public static final String LOWCOST_MAP_HOST = "lowcost_map_host";
        public static final String PREFERRED_STREAM = "preferredstream";

    }

    /**
     * Table containing the User Events
     */
    public static final class UserEvents {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String START_TIME = "starttime";
        public static final String STOP_TIME = "stoptime";
        public static final String CONNECTION_TYPE = "connectiontype";
    }

    /**
     * Table containing the Event Logs
     */
    public static final class EventLog {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String TIMESTAMP = "timestamp";
    }

    /**
     * Table containing the Session Stats
     */
    public static final class SessionStats {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String DURATION = "duration";
        public static final String TIMESTAMP = "timestamp";
    }

    /**
     * Table containing the Http Stats
     */
    public static final class HttpStats {
        public static final String ID = "_id";
        public static final String URL = "url";
        public static final String MIME_TYPE = "mimetype";
        public static final String LOCATION = "location";
        public static final String RESPONSE_CODE = "respcode";
        public static final String REQUEST_HEADER_SIZE = "requestheadersize";
        public static final String RESPONSE_HEADER_SIZE = "responseheadersize";
        public static final String CONTENT_LENGTH = "contentlength";
        public static final String TTFB = "ttfb";
        public static final String DURATION = "duration";
        public static final String IPV6_TRIES = "v6Tries";
        public static final String IPV4_TRIES = "v4Tries";
        public static final String MULTIPATH_TYPE = "mptype";
        public static final String MULTIPATH_METHOD = "mpmethod";
        public static final String MULTIPATH_WINNER = "mpwinner";
        public static final String AMC_ID = "amcid";
        public static final String FEED_ID = "feedid";
        public static final String DOWNLOAD_TYPE = "downloadtype";
        public static final String BATTERY_LEVEL = "batterylevel";
        public static final String CHARGING = "ischarging";
        public static final String SIGNAL_STRENGTH = "signalstrength";
        public static final String CONNECTION_TYPE = "connectiontype";
        public static final String SERVER_PROFILE = "serverprofile";
        public static final String QUIC_ENABLED = "quicEnabled";
        public static final String TIMESTAMP = "timestamp";
        public static final String REQUEST_TYPE = "requestType";
    }

    /**
     * Unlike most column classes here, it declares no "_id" column, only the word and its
     * timestamp.
     */
    public static final class SearchWords {
        public static final String SEARCHWORD = "searchword";
        public static final String TIMESTAMP = "timestamp";
    }

    /**
     * Feed Policy table
     */
    public static final class FeedPolicy {
        public static final String POLICYID = "policyid";
        public static final String POLICYTYPE = "policytype";
        public static final String MIN_CONTENT_EXPIRY = "mincontentexpiry";
        public static final String DISPLAY_WHEN_OFFLINE = "displaywhenoffline";
    }

    /**
     * Segments table
     */
    public static final class SegmentSubscription {
        public static final String SHORTNAME = "sgmntsname";
        public static final String LONGNAME = "sgmntlname";
        public static final String SUBSCRIBED = "subscribed";
        public static final String HTTP_TS = "httpts"; // LM timestamp
        /**
         * Reuses the FeedItem column name, so this resolves to the same "timestamp" string rather
         * than a separate name.
         */
        public static final String SERVER_TS = FeedItem.TIMESTAMP; // server timestamp;
        public static final String DOWNLOAD_MANIFEST_TS = "downloadManifestTS"; // downloadedManifestTimeStamp
    }

    /**
     * The table name for these columns is DELETED_FEEDS, reached through DELETED_FEEDS_URI.
     */
    public static final class DeletedFeeds {
        public static final String ID = "_id";
        public static final String TIMESTAMP = "timestamp";
    }

    public static final class FileGroup {
        public static final String FEED_ID = "feedid";
        public static final String URL = "url";
        public static final String FEEDTYPE = "feedtype";
        public static final String SIZE = "size";
        public static final String ATTRIBUTE = "attribute";
        public static final String RESOURCEREADY = "resourceready";
        public static final String FEED_SUBTYPE = "feedsubtype";
        public static final String FILE_NAME = "filename";
        public static final String AUTODOWNLOAD = "autodownload";
    }

    public static final class MessageList {
        public static final String ENDPOINT = "endpoint";
        public static final String TIMESTAMP = "timestamp";
        public static final String FREQUENCY = "frequency";
    }

    /**
     * Private so the class cannot be instantiated; everything it offers is static.
     */
    private AnaProviderContract() {
        super();
    }

    /**
     * Builds "_id IN ('a','b')" from the list in list order, quoting each value. An empty list
     * gives an empty clause rather than "_id IN ()", a null list throws NullPointerException from
     * size(), and a null element is rendered as the quoted text null by String.valueOf.
     */
    public static String getIdSelectionClause(List< String > idList) {
        StringBuilder sb = new StringBuilder();
        int size = idList.size();
        if (size > 0) {
            sb.append(FeedItem.ID);
            sb.append(" IN (");
            for (int index = 0; index < size; index++) {
                sb.append("'");
                // escape quotes so a value cannot end the SQL literal
                sb.append(String.valueOf(idList.get(index)).replace("'", "''"));
                // Closes the literal opened above, so each id is a quoted SQL string even when it
                // looks numeric.
                sb.append("'");
                // Adds a comma after every value but the last; e.g. for three ids the commas
                // follow index 0 and index 1 only.
                if (index != (size - 1)) {
                    sb.append(",");
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Same output shape and quote doubling as the List overload, e.g. a value it's becomes
     * 'it''s'; the value order follows the set's iterator, so it may change between set types.
     */
    public static String getIdSelectionClause(Set<String> idList) {
        StringBuilder sb = new StringBuilder();
        int size = idList.size();
        if (size > 0) {
            sb.append(FeedItem.ID);
            sb.append(" IN (");
            // A Set has no index, so this counter follows the position in the iteration to tell
            // when the last element is reached and the trailing comma must be left out.
            int index = 0;
            for (String id : idList) {
                sb.append("'");
                sb.append(String.valueOf(id).replace("'", "''"));
                sb.append("'");
                if (index != (size - 1)) {
                    sb.append(",");
                }
                index++;
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Joins one provider='value' test per element with " OR ", e.g. ["a","b"] gives provider='a'
     * OR provider='b'. An empty list gives an empty clause because the loop never runs, and a
     * single element gives no OR at all. The result has no outer parentheses, so it needs wrapping
     * before being joined with AND.
     */
    public static String getProviderSelectionClause(List< String > providerIdList) {
        StringBuilder sb = new StringBuilder();
        int size = providerIdList.size();
        for (int index = 0; index < size; index++) {
            sb.append(FeedItem.PROVIDER);
            sb.append("=");
            sb.append("'");
            sb.append(String.valueOf(providerIdList.get(index)).replace("'", "''"));
            sb.append("'");
            if (index != (size - 1)) {
                sb.append(" OR ");
            }
        }
        return sb.toString();
    }

    /**
     * Same IN-clause shape as getIdSelectionClause, but on the column named by key, which is
     * inserted as given while only the values are quoted and have their quotes doubled; e.g. key
     * "url" and ["x"] give url IN ('x').
     */
    public static String getSelectionClauseByName(String key, List< String > values) {
        StringBuilder sb = new StringBuilder();
        int size = values.size();
        if (size > 0) {
            sb.append(key);
            sb.append(" IN (");
            for (int index = 0; index < size; index++) {
                sb.append("'");
                sb.append(String.valueOf(values.get(index)).replace("'", "''"));
                sb.append("'");
                if (index != (size - 1)) {
                    sb.append(",");
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Synchronized so that two threads calling it at once cannot both rebuild the URIs; after the
     * first successful call it changes nothing.
     */
    public static synchronized void initialize(Context context) {
        // A null Context leaves initialized false, so a later call with a real Context can still
        // set the authority.
        if (context != null && initialized == false) {
            AUTHORITY = context.getPackageName() + ".AnaContentProvider";
            AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
            CONTENT_URI_FEEDS = Uri.parse("content://" + AUTHORITY + "/" + FEEDITEMS);
            CONTENT_URI_FEED_SAVED = Uri.parse("content://" + AUTHORITY + "/saved/");
            CONTENT_URI_FEED_DELETED = Uri.parse("content://" + AUTHORITY + "/deleted/");
            CONTENT_URI_FEED_DOWNLOAD_STATE =
                    Uri.parse("content://" + AUTHORITY + "/" + FEED_ITEMS_DOWNLOAD_STATE);
            CONTENT_URI_FEEDS_FILTER = Uri.parse("content://" + AUTHORITY + "/" + FEEDITEMS
                    + "/filter/");
            CONTENT_URI_FEEDS_COUNT = Uri.parse("content://" + AUTHORITY + "/" + FEEDITEMCOUNT);
            CONTENT_URI_SOURCES = Uri.parse("content://" + AUTHORITY + "/" + CONTENTSOURCES);
            CONTENT_URI_FEEDCATEGORY = Uri.parse("content://" + AUTHORITY + "/" + FEEDCATEGORY);
            CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + CONSUMPTIONSTATS);
            DOWNLOAD_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + DOWNLOADSTATS);
            RATING_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + RATINGSTATS);
            ADS_CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/"
                    + ADSCONSUMPTIONSTATS);
            FEED_TAGS_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDTAGS);
            FEED_STREAM_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDSTREAM);
            CATEGORY_KEYWORDS_URI = Uri.parse("content://" + AUTHORITY + "/" + CATEGORYKEYWORDS);
            FEED_TOPICS_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDTOPICS);
            SEARCH_WORDS_URI = Uri.parse("content://" + AUTHORITY + "/" + SEARCHWORDS);
            HTTP_CONSUMPTION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + HTTPSTATS);
            ACTIVITY_SESSION_STATS_URI = Uri.parse("content://" + AUTHORITY + "/" + SESSIONSTATS);
            USER_EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + USEREVENTS);
            EVENT_LOG_URI = Uri.parse("content://" + AUTHORITY + "/" + EVENTLOGS);
            CONTENT_URI_FEED_POLICY = Uri.parse("content://" + AUTHORITY + "/" + FEEDPOLICY);
            CONTENT_URI_SEGMENT_SUBSCRIPTION = Uri.parse("content://" + AUTHORITY + "/" + SEGMENTS);
            DELETED_FEEDS_URI = Uri.parse("content://" + AUTHORITY + "/" + DELETED_FEEDS);
            FILEGROUP_URI = Uri.parse("content://" + AUTHORITY + "/" + FILEGROUP);
            FEEDSTATS_URI = Uri.parse("content://" + AUTHORITY + "/" + FEEDSTATS);
            MESSAGELIST_URI = Uri.parse("content://" + AUTHORITY + "/" + MESSAGELIST);
            // Set only after every URI field has been rebuilt, so the guard passes again only once
            // the rebuild is complete.
            initialized = true;
        }
    }

    /**
     * A fixed projection of fifteen FeedItem columns; a cursor from it has columns in this array's
     * order, so reading by index depends on this order staying the same.
     */
    public static final String[] WEBFEEDITEM_COLUMNS = {FeedItem.ID,
            FeedItem.URL,
            FeedItem.RESOURCEREADY,
            FeedItem.REFRESH_TIMESTAMP,
            FeedItem.MAX_AGE,
            FeedItem.PARENT_ID,
            FeedItem.CHILD_ID,
            FeedItem.RESP_HEADERS,
            FeedItem.POLICYID,
            FeedItem.VIDEOFILE,
            FeedItem.FEEDTYPE,
            FeedItem.SCOPE, FeedItem.VIEWCOUNT,
            FeedItem.LAST_ACCESS_TS,
            FeedItem.SYNC_PENDING
    };
}
