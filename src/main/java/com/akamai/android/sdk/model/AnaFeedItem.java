/*
 * Holds the metadata and download state of one feed video item and moves it between three forms: a
 * database Cursor row, an Android Parcel, and plain getters and setters. The Cursor constructor
 * reads a fixed 57-column layout mostly by position and any other projection by column name, and
 * keeps field defaults for absent columns. writeToParcel and the Parcel constructor must write and
 * read the same fields in the same order and with the same primitive widths, because a Parcel
 * carries no field names. Integer codes for saved, hidden, DRM, sync and status states are
 * declared as constants, and a few accessors such as getDrmType, getOfflineDrmKeyStatus and
 * isMarkedForDownload decode them.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocScope;

import java.util.UUID;

/**
 * This class represents a video item of a feed.
 */
public class AnaFeedItem implements Parcelable {
    /**
     * Values kept in savedStatus; they are plain ints, and nothing in this class rejects other
     * numbers passed to setSavedStatus.
     */
    public static final int FEED_NOT_SAVED = 0;
    public static final int FEED_SAVED = 1;
    /**
     * Eviction reason codes, numbered consecutively from 0 to 5 so each reason maps to a distinct
     * int.
     */
    public static final int NO_EVICTION_INFO = 0;
    public static final int SYSTEM_EVICTED = 1;
    public static final int USER_EVICTED = 2;
    public static final int SYSTEM_PURGED = 3;
    public static final int WONT_RECEIVED = 4;
    public static final int EVICTION_SAVED = 5;
    /**
     * Codes for the preference field: none is 0, like is 1, and dislike, declared a few lines
     * below, is -1.
     */
    public static final int PREFERENCE_NONE = 0;
    public static final int PREFERENCE_LIKE = 1;
    /**
     * Codes for hiddenStatus; 1 marks the item hidden and 0 visible.
     */
    public static final int FEED_HIDDEN = 1;
    public static final int FEED_NOT_HIDDEN = 0;
    public static final int PREFERENCE_DISLIKE = -1;
    // DRM Type
    public static final int DRM_TYPE_NONE = 0x00;
    /**
     * These are the results of getDrmType, not raw drmStatus values; drmStatus is a bit field that
     * getDrmType maps onto these codes.
     */
    public static final int DRM_TYPE_VERIMATRIX = 0x01;
    public static final int DRM_TYPE_ADOBE = 0x02;
    public static final int DRM_TYPE_OTHER = 0x03;
    public static final int DRM_TYPE_WIDEVINE_STREAMING_ONLY = 0x04;

    // Sync states
    public static final int SYNC_DONE_METADATA = 0x00;
    /**
     * Codes for syncPending. setSyncPending(boolean) only ever writes 0 or 1, so the value 2 can
     * enter an item only through a Cursor row, a Parcel or the field default path.
     */
    public static final int SYNC_PENDING_METADATA = 0x01;
    public static final int SYNC_PENDING_DOWNLOAD_LATER = 0x02;

    /**
     * Codes for status; isMarkedForDownload and isMarkedForDelete compare status with these by
     * exact equality.
     */
    public static final int STATUS_DEFAULT = 0x00;
    public static final int STATUS_MARKED_FOR_DOWNLOAD = 0x01;
    public static final int STATUS_MARKED_FOR_DELETE = 0x02;
    public static final String CONTENT_TYPE_HLS = "m3u8";
    public static final String CONTENT_TYPE_DASH = "mpd";
    public static final String CONTENT_TYPE_MP4 = "mp4";
    /**
     * Parsed once when the class initializes; UUID.fromString throws IllegalArgumentException on a
     * malformed literal, which would make class initialization fail.
     */
    public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    /**
     * The Parcelable machinery finds this public static field by its exact name to rebuild items,
     * so renaming or making it non-static breaks unparceling.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AnaFeedItem[] newArray(int size) {
            // Used by the framework when it needs a typed array of items, for example while
            // reading a parcelled array or list.
            return createArray(size);
        }

        @Override
        public AnaFeedItem createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads fields in the exact order
            // writeToParcel wrote them.
            return parseParcel(in);
        }

        // These two helpers are reachable only through this anonymous instance, since CREATOR is
        // declared with the raw Creator type.
        public AnaFeedItem[] createArray(int size) {
            return new AnaFeedItem[size];
        }

        public AnaFeedItem parseParcel(Parcel in) {
            return new AnaFeedItem(in);
        }
    };
    /**
     * String fields start as empty strings so a new instance returns "" rather than null, but the
     * Cursor and Parcel constructors can replace them with null when the stored value is null.
     */
    private String id = "";
    private String provider = "";
    private String title = "";
    private String summary = "";
    private String thumbFile = "";
    private String url = "";
    private String videoFile = "";
    private long size;
    private long timestamp;
    /**
     * Exposed as getType and setType rather than under its field name.
     */
    private String feedType = "";
    /**
     * Stored as a byte in a Parcel and as an int, with any nonzero value meaning true, in a Cursor
     * row.
     */
    private boolean resourceReady;
    private long duration;
    private int preference;
    private int viewBookmark;
    private int viewCount;
    private long expiryDate;
    private int savedStatus;
    private int priority;
    private int hiddenStatus;
    private String shareUrl = "";
    private long creationTimestamp;
    private String categories = "";
    private String adServer = "";
    private String tags = "";
    /**
     * Filled from the Cursor column named "preferredstream", not one named after the field.
     */
    private int preferredBitrate;
    private int source;
    private String metaData = "";
    private int status;
    /**
     * Bit field decoded by getDrmType and getOfflineDrmKeyStatus; its raw value is never exposed
     * through a getter.
     */
    private int drmStatus;
    private String keyServer = "";
    private String parentId = "";
    /**
     * No initializer, so it is null until a setter, a Cursor or a Parcel supplies it;
     * writeToParcel calls scope.name(), so it must be non-null before the item is parcelled.
     */
    private VocScope scope;
    private String childId = "";
    private String respHeaders = "";
    private String policyId = "";
    private long refreshTimestamp;
    private int maxAge;
    private boolean persistToExpiration;

    private boolean paused;

    /**
     * Written to a Parcel with writeInt, unlike the other booleans that use writeByte; the Parcel
     * constructor mirrors this with readInt.
     */
    private boolean useLowcostMap;

    private String lowcostMapUrl = "";

    private String lowcostMapHost = "";

    private String contentId = "";
    private String sourcePath = "";
    private int syncPending;
    /**
     * Starts at -1 so an item whose Cursor has no downloadState column can be told apart from one
     * that stored state 0.
     */
    private int downloadState = -1;

    private long bytesDownloaded;
    private int downloadFailureErrorCode;
    private long markForDownloadTimestamp;
    private long downloadCompletionTimestamp;

    private long accessTs;
    /**
     * Unlike the other String fields it has no initializer, so it stays null when no source
     * provides it.
     */
    private String drmFilePath;
    private int maxDurationToCache;
    private long downloadInitiateTimestamp;

    /**
     * Leaves every field at its initializer: empty strings, zero numbers, false booleans,
     * downloadState -1, storagePreference PCD_DEFAULT, and null scope and drmFilePath.
     */
    public AnaFeedItem() {

    }

    /**
     * Reads must follow writeToParcel field for field and type for type; adding, removing or
     * reordering one side without the other shifts every later value.
     */
    public AnaFeedItem(Parcel in) {
        id = in.readString();
        provider = in.readString();
        title = in.readString();
        summary = in.readString();
        thumbFile = in.readString();
        url = in.readString();
        videoFile = in.readString();
        feedType = in.readString();
        // Any nonzero byte counts as true, matching the 1 or 0 that writeToParcel writes.
        resourceReady = in.readByte() != 0;
        size = in.readLong();
        timestamp = in.readLong();
        duration = in.readLong();
        preference = in.readInt();
        viewBookmark = in.readInt();
        viewCount = in.readInt();
        expiryDate = in.readLong();
        savedStatus = in.readInt();
        priority = in.readInt();
        hiddenStatus = in.readInt();
        shareUrl = in.readString();
        creationTimestamp = in.readLong();
        categories = in.readString();
        adServer = in.readString();
        tags = in.readString();
        preferredBitrate = in.readInt();
        source = in.readInt();
        metaData = in.readString();
        status = in.readInt();
        drmStatus = in.readInt();
        keyServer = in.readString();
        parentId = in.readString();
        // Restores the enum from the name written by writeToParcel; Enum.valueOf throws
        // IllegalArgumentException for a name that is not one of the constants, and
        // NullPointerException for a null string.
        scope = VocScope.valueOf(in.readString());
        childId = in.readString();
        respHeaders = in.readString();
        policyId = in.readString();
        refreshTimestamp = in.readLong();
        maxAge = in.readInt();
        persistToExpiration = in.readByte() != 0;
        paused = in.readByte() != 0;
        // Read as an int because writeToParcel writes this flag with writeInt; reading a byte here
        // would misalign all following fields.
        useLowcostMap = in.readInt() != 0;
        lowcostMapUrl = in.readString();
        lowcostMapHost = in.readString();
        contentId = in.readString();
        sourcePath = in.readString();
        syncPending = in.readInt();
        downloadState = in.readInt();
        bytesDownloaded = in.readLong();
        downloadFailureErrorCode = in.readInt();
        markForDownloadTimestamp = in.readLong();
        downloadCompletionTimestamp = in.readLong();
        accessTs = in.readLong();
        drmFilePath = in.readString();
        maxDurationToCache = in.readInt();
        // The field initializer PCD_DEFAULT has already run before this body, and here it is
        // replaced by the parcelled name, with the same valueOf failure cases as scope.
        storagePreference = StoragePreference.valueOf(in.readString());
        downloadInitiateTimestamp = in.readLong();
        preferredQuality = in.readInt();
        availabilityTs = in.readLong();
    }

    /**
     * Reads only the cursor's current row, so the caller must have moved the cursor onto a row
     * first; a null cursor leaves every field at its default, including a null scope.
     */
    public AnaFeedItem(Cursor cursor) {
        if (cursor != null) {
            // A 57-column cursor is taken to be the full table in its fixed column order, and
            // columns 0 to 49 are read by position; any other column count falls back to looking
            // up every field by name.
            if (cursor.getColumnCount() == 57) {
                id = cursor.getString(0);
                provider = cursor.getString(1);
                title = cursor.getString(2);
                summary = cursor.getString(3);
                thumbFile = cursor.getString(4);
                url = cursor.getString(5);
                videoFile = cursor.getString(6);
                feedType = cursor.getString(7);
                size = cursor.getLong(8);
                timestamp = cursor.getLong(9);
                // Positions are not in field order: column 10 is the ready flag and 11 the
                // duration, 13 the bookmark and 14 the view count, 28 the key server and 29 the
                // DRM status, and 39 the content id ahead of the low-cost map columns 40 to 42.
                duration = cursor.getLong(11);

                // Any nonzero value marks the resource ready; only 0 means not ready.
                if (cursor.getInt(10) == 0)
                    resourceReady = false;
                else
                    resourceReady = true;

                preference = cursor.getInt(12);
                viewCount = cursor.getInt(14);
                viewBookmark = cursor.getInt(13);
                expiryDate = cursor.getLong(15);
                savedStatus = cursor.getInt(16);
                priority = cursor.getInt(17);
                hiddenStatus = cursor.getInt(18);
                shareUrl = cursor.getString(19);
                creationTimestamp = cursor.getLong(20);
                categories = cursor.getString(21);
                adServer = cursor.getString(22);
                tags = cursor.getString(23);
                preferredBitrate = cursor.getInt(24);
                source = cursor.getInt(25);
                metaData = cursor.getString(26);
                status = cursor.getInt(27);
                drmStatus = cursor.getInt(29);
                keyServer = cursor.getString(28);
                parentId = cursor.getString(30);
                // A null value in column 31 makes valueOf throw NullPointerException and an
                // unknown name throws IllegalArgumentException, so the item is not built at all.
                scope = VocScope.valueOf(cursor.getString(31));
                childId = cursor.getString(32);
                respHeaders = cursor.getString(33);
                policyId = cursor.getString(34);
                refreshTimestamp = cursor.getLong(35);
                maxAge = cursor.getInt(36);
                persistToExpiration = (cursor.getInt(37) != 0);
                // In this branch only the exact value 1 counts as paused, while the name-based
                // branch treats any nonzero value as paused; a stored 2 gives false here and true
                // there.
                paused = (cursor.getInt(38) == 1);
                useLowcostMap = cursor.getInt(40) != 0;
                lowcostMapUrl = cursor.getString(41);
                lowcostMapHost = cursor.getString(42);
                contentId = cursor.getString(39);
                sourcePath = cursor.getString(43);
                syncPending = cursor.getInt(44);
                downloadState = cursor.getInt(45);
                bytesDownloaded = cursor.getLong(46);
                downloadFailureErrorCode = cursor.getInt(47);
                markForDownloadTimestamp = cursor.getLong(48);
                downloadCompletionTimestamp = cursor.getLong(49);

                // Columns after position 49 are looked up by name even in the 57-column layout, so
                // their positions may vary; getColumnIndex returns -1 when a name is absent, and
                // the field keeps its default.
                int columnIndex = cursor.getColumnIndex("accessts");
                if (columnIndex != -1) {
                    accessTs = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("drmfile");
                if (columnIndex != -1) {
                    drmFilePath = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("maxdurationtocache");
                if (columnIndex != -1) {
                    maxDurationToCache = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("storagePreference");
                if (columnIndex != -1) {
                    // Same failure cases as scope: a null or unknown name throws, and
                    // storagePreference keeps PCD_DEFAULT only when the column is absent.
                    storagePreference = StoragePreference.valueOf(cursor.getString(columnIndex));
                }

                columnIndex = cursor.getColumnIndex("downloadInitiatedTimestamp");
                if (columnIndex != -1) {
                    downloadInitiateTimestamp = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("preferredquality");
                if (columnIndex != -1) {
                    preferredQuality = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("availability_ts");
                if (columnIndex != -1) {
                    availabilityTs = cursor.getLong(columnIndex);
                }
            } else {
                // Each column is looked up independently, so any subset works; for a projection of
                // just "_id" and "title" the item gets those two values while downloadState stays
                // -1 and storagePreference stays PCD_DEFAULT.
                int columnIndex = cursor.getColumnIndex("_id");
                if (columnIndex != -1) {
                    id = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("provider");
                if (columnIndex != -1) {
                    provider = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("title");
                if (columnIndex != -1) {
                    title = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("summary");
                if (columnIndex != -1) {
                    summary = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("thumbfile");
                if (columnIndex != -1) {
                    thumbFile = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("url");
                if (columnIndex != -1) {
                    url = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("videofile");
                if (columnIndex != -1) {
                    videoFile = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("feedtype");
                if (columnIndex != -1) {
                    feedType = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("size");
                if (columnIndex != -1) {
                    size = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("timestamp");
                if (columnIndex != -1) {
                    timestamp = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("duration");
                if (columnIndex != -1) {
                    duration = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("resourceready");
                if (columnIndex != -1) {
                    // Any nonzero integer marks the resource ready.
                    if (cursor.getInt(columnIndex) == 0)
                        resourceReady = false;
                    else
                        resourceReady = true;
                }

                columnIndex = cursor.getColumnIndex("preference");
                if (columnIndex != -1) {
                    preference = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("viewcount");
                if (columnIndex != -1) {
                    viewCount = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("viewbookmark");
                if (columnIndex != -1) {
                    viewBookmark = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("expirydate");
                if (columnIndex != -1) {
                    expiryDate = cursor.getLong(columnIndex);
                }

                // The column is named "saved" while the field is savedStatus; likewise "hidden"
                // feeds hiddenStatus below.
                columnIndex = cursor.getColumnIndex("saved");
                if (columnIndex != -1) {
                    savedStatus = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("priority");
                if (columnIndex != -1) {
                    priority = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("hidden");
                if (columnIndex != -1) {
                    hiddenStatus = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("shareurl");
                if (columnIndex != -1) {
                    shareUrl = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("creationtimestamp");
                if (columnIndex != -1) {
                    creationTimestamp = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("categories");
                if (columnIndex != -1) {
                    categories = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("adserver");
                if (columnIndex != -1) {
                    adServer = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("tags");
                if (columnIndex != -1) {
                    tags = cursor.getString(columnIndex);
                }

                // The column name "preferredstream" differs from the field it fills,
                // preferredBitrate.
                columnIndex = cursor.getColumnIndex("preferredstream");
                if (columnIndex != -1) {
                    preferredBitrate = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("source");
                if (columnIndex != -1) {
                    source = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("metadata");
                if (columnIndex != -1) {
                    metaData = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("status");
                if (columnIndex != -1) {
                    status = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("drmstatus");
                if (columnIndex != -1) {
                    drmStatus = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("keyserver");
                if (columnIndex != -1) {
                    keyServer = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("parentid");
                if (columnIndex != -1) {
                    parentId = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("scope");
                if (columnIndex != -1) {
                    // Same throwing behaviour as the positional branch when the scope column holds
                    // null or an unknown name.
                    scope = VocScope.valueOf(cursor.getString(columnIndex));
                }

                columnIndex = cursor.getColumnIndex("childid");
                if (columnIndex != -1) {
                    childId = cursor.getString(columnIndex);
                }

                // The column "responseheaders" fills respHeaders.
                columnIndex = cursor.getColumnIndex("responseheaders");
                if (columnIndex != -1) {
                    respHeaders = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("policyid");
                if (columnIndex != -1) {
                    policyId = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("refreshtimestamp");
                if (columnIndex != -1) {
                    refreshTimestamp = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("maxage");
                if (columnIndex != -1) {
                    maxAge = cursor.getInt(columnIndex);
                }


                columnIndex = cursor.getColumnIndex("persisttoexpiration");
                if (columnIndex != -1) {
                    persistToExpiration = (cursor.getInt(columnIndex) != 0);
                }

                columnIndex = cursor.getColumnIndex("paused");
                if (columnIndex != -1) {
                    // Here any nonzero value counts as paused.
                    paused = (cursor.getInt(columnIndex) != 0);
                }

                // The column "lowcost_map_use" fills the useLowcostMap flag, with any nonzero
                // value meaning true.
                columnIndex = cursor.getColumnIndex("lowcost_map_use");
                if (columnIndex != -1) {
                    useLowcostMap = (cursor.getInt(columnIndex) != 0);
                }

                columnIndex = cursor.getColumnIndex("lowcost_map_url");
                if (columnIndex != -1) {
                    lowcostMapUrl = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("lowcost_map_host");
                if (columnIndex != -1) {
                    lowcostMapHost = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("contentId");
                if (columnIndex != -1) {
                    contentId = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("sourcePath");
                if (columnIndex != -1) {
                    sourcePath = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("syncPending");
                if (columnIndex != -1) {
                    syncPending = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("downloadState");
                if (columnIndex != -1) {
                    downloadState = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("bytesDownloaded");
                if (columnIndex != -1) {
                    bytesDownloaded = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("downloadFailureErrorCode");
                if (columnIndex != -1) {
                    downloadFailureErrorCode = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("markForDownloadTimestamp");
                if (columnIndex != -1) {
                    markForDownloadTimestamp = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("downloadCompletionTimestamp");
                if (columnIndex != -1) {
                    downloadCompletionTimestamp = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("accessts");
                if (columnIndex != -1) {
                    accessTs = cursor.getLong(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("drmfile");
                if (columnIndex != -1) {
                    drmFilePath = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("maxdurationtocache");
                if (columnIndex != -1) {
                    maxDurationToCache = cursor.getInt(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("storagePreference");
                if (columnIndex != -1) {
                    storagePreference = StoragePreference.valueOf(cursor.getString(columnIndex));
                }

                // The column name "downloadInitiatedTimestamp" differs slightly from the field
                // downloadInitiateTimestamp, so both spellings must be kept as they are.
                columnIndex = cursor.getColumnIndex("downloadInitiatedTimestamp");
                if (columnIndex != -1) {
                    downloadInitiateTimestamp = cursor.getLong(columnIndex);
                }
                /* preferred quality */
                columnIndex = cursor.getColumnIndex("preferredquality");
                if (columnIndex != -1) {
                    preferredQuality = cursor.getInt(columnIndex);
                }

               /* availability ts*/
                columnIndex = cursor.getColumnIndex("availability_ts");
                if (columnIndex != -1) {
                    availabilityTs = cursor.getLong(columnIndex);
                }

            }
        }
    }

    /**
     * Returns "" for a new item, or null if the row or parcel held null.
     */
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Returns the timestamp field as stored; no unit conversion is applied here or in
     * setTimeStamp.
     */
    public long getTimeStamp() {
        return timestamp;
    }

    /**
     * Set the ID of the feed item
     *
     * @param id ID of the feed item
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Set the title of the feed item
     *
     * @param title Title of the feed item
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Set the summary of the feed item
     *
     * @param summary Summary of the feed item
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Set time stamp of the feed item
     *
     * @param timestamp Time stamp of the feed item
     */
    public void setTimeStamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Get the size of the feed item
     *
     * @return The size of the feed item
     */
    public long getSize() {
        return size;
    }

    /**
     * Set the size of the feed item
     *
     * @param size Size of the feed item
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Get the feed item type
     *
     * @return Feed item type
     */
    public String getType() {
        return feedType;
    }

    /**
     * Set the type of the feed item.
     *
     * @param type Type of the feed item
     */
    public void setType(String type) {
        this.feedType = type;
    }

    /**
     * Get the thumbnail URL associated with the feed item
     *
     * @return URL of the thumbnail image
     */
    public String getThumbFile() {
        return thumbFile;
    }

    /**
     * Get the name of the thumbnail associated with the feed item. The name is built from the hash code of the
     * thumbnail URL, or from the hash code of the ID when no thumbnail is set.
     *
     * @return Thumbnail name of the {@link AnaFeedItem}
     */
    public String getThumbFileName() {
        // For example an empty thumbFile with id "a" gives "img97", since "a".hashCode() is 97;
        // hash codes can be negative, giving names like "img-42", and two URLs with equal hash
        // codes share a name. A null thumbFile, or a null id when thumbFile is empty, throws
        // NullPointerException.
        if (thumbFile.isEmpty())
            return "img" + this.id.hashCode();

        return "img" + this.thumbFile.hashCode();
    }

    /**
     * Set the thumb url
     *
     * @param thumbFile Thumb url to set
     */
    public void setThumbFile(String thumbFile) {
        this.thumbFile = thumbFile;
    }

    /**
     * Get video url
     *
     * @return Video URL of the feed item
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set url for the feed item
     *
     * @param url URL for the feed item
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Get the provider of the feed item
     *
     * @return Provider of the feed item
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Stores the value as given, null included; no validation is done.
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Get the video file name of this feed item
     *
     * @return Video file name
     */
    public String getVideoFileName() {
        return videoFile;
    }

    /**
     * Set video file name
     *
     * @param videoFile Video file name
     */
    public void setVideoFileName(String videoFile) {
        this.videoFile = videoFile;
    }

    /**
     * Check whether this {@link AnaFeedItem} is ready
     *
     * @return {@code true} when the feed item is ready, otherwise {@code false}
     */
    public boolean isResourceReady() {
        return resourceReady;
    }

    /**
     * Reflects only what a Cursor or Parcel supplied, since this class has no setter for paused.
     */
    public boolean isDownloadPaused() {
        return paused;
    }

    /**
     * Set the ready state of this {@link AnaFeedItem}
     *
     * @param resourceReady {@code true} when this feed item is ready, otherwise {@code false}
     */
    public void setResourceReady(boolean resourceReady) {
        this.resourceReady = resourceReady;
    }

    /**
     * Get the duration of the feed item
     *
     * @return Duration of the feed item
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Set the duration of the video
     *
     * @param duration Duration of the video
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Get the user preference of the videofeeds item
     *
     * @return User preference of the video
     */
    public int getPreference() {
        return preference;
    }

    /**
     * Set user preference of the videofeeds item
     *
     * @param preference User preference of the video
     */
    public void setPreference(int preference) {
        this.preference = preference;
    }

    /**
     * Get the bookmark of the currently paused video of the {@link AnaFeedItem}.
     *
     * @return The bookmark of the video
     */
    public int getViewBookMark() {
        return viewBookmark;
    }

    /**
     * Set the bookmark of the currently paused video of the {@link AnaFeedItem}.
     *
     * @param viewBookmark Bookmark of the video
     */
    public void setViewBookMark(int viewBookmark) {
        this.viewBookmark = viewBookmark;
    }

    /**
     * Get the view count of the {@link AnaFeedItem}.
     *
     * @return View count of the video
     */
    public int getViewCount() {
        return viewCount;
    }

    /**
     * Set view count of the video
     *
     * @param viewCount Video view count
     */
    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * Get expiry date of the {@link AnaFeedItem}
     *
     * @return Expiry date of the video
     */
    public long getExpiryDate() {
        return expiryDate;
    }

    /**
     * Set expiry date for the feeditem
     *
     * @param expiryDate Expiry date of the feed item
     */
    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Get the saved status of the {@link AnaFeedItem}, {@link #FEED_SAVED} or {@link #FEED_NOT_SAVED}.
     *
     * @return Saved status of the {@link AnaFeedItem}
     */
    public int getSavedStatus() {
        return savedStatus;
    }

    /**
     * Set saved status of feed item
     *
     * @param savedStatus Saved status of feed item
     */
    public void setSavedStatus(int savedStatus) {
        this.savedStatus = savedStatus;
    }

    /**
     * Get the priority of the video
     *
     * @return Priority of the video
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Set priority of the video
     *
     * @param priority Priority of the video
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Get the hidden status of the feed item
     *
     * @return Hidden status of the feed item
     */
    public int getHiddenStatus() {
        return hiddenStatus;
    }

    /**
     * Set hidden status of the feed item
     *
     * @param hiddenStatus Hidden status of the feed item
     */
    public void setHiddenStatus(int hiddenStatus) {
        this.hiddenStatus = hiddenStatus;
    }

    /**
     * The flag travels through a Parcel as an int rather than a byte, so both sides of parceling
     * must keep that width.
     */
    public boolean isUseLowcostMap() {
        return useLowcostMap;
    }

    public void setUseLowcostMap(boolean use_lowcost_map) {
        this.useLowcostMap = use_lowcost_map;
    }

    public String getLowcostMapUrl() {
        return lowcostMapUrl;
    }

    public void setLowcostMapUrl(String lowcost_map_url) {
        this.lowcostMapUrl = lowcost_map_url;
    }

    public String getLowcostMapHost() {
        return lowcostMapHost;
    }

    public void setLowcostMapHost(String lowcost_map_hostname) {
        this.lowcostMapHost = lowcost_map_hostname;
    }

    /*
     * Write to the Parcel for passing objects around
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes must stay in the order and widths the Parcel constructor reads; strings may be
        // null, but scope and storagePreference are dereferenced with name() and must be non-null.
        dest.writeString(id);
        dest.writeString(provider);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(thumbFile);
        dest.writeString(url);
        dest.writeString(videoFile);
        dest.writeString(feedType);
        // Booleans are written as a single byte of 1 or 0, except useLowcostMap further down,
        // which uses a full int.
        dest.writeByte((byte) (resourceReady ? 1 : 0));
        dest.writeLong(size);
        dest.writeLong(timestamp);
        dest.writeLong(duration);
        dest.writeInt(preference);
        dest.writeInt(viewBookmark);
        dest.writeInt(viewCount);
        dest.writeLong(expiryDate);
        dest.writeInt(savedStatus);
        dest.writeInt(priority);
        dest.writeInt(hiddenStatus);
        dest.writeString(shareUrl);
        dest.writeLong(creationTimestamp);
        dest.writeString(categories);
        dest.writeString(adServer);
        dest.writeString(tags);
        dest.writeInt(preferredBitrate);
        dest.writeInt(source);
        dest.writeString(metaData);
        dest.writeInt(status);
        dest.writeInt(drmStatus);
        dest.writeString(keyServer);
        dest.writeString(parentId);
        // Sends the enum by name so the reader can rebuild it with valueOf; a null scope throws
        // NullPointerException here.
        dest.writeString(scope.name());
        dest.writeString(childId);
        dest.writeString(respHeaders);
        dest.writeString(policyId);
        dest.writeLong(refreshTimestamp);
        dest.writeInt(maxAge);
        dest.writeByte((byte) (persistToExpiration ? 1 : 0));
        dest.writeByte((byte) (paused ? 1 : 0));
        dest.writeInt(useLowcostMap ? 1 : 0);
        dest.writeString(lowcostMapUrl);
        dest.writeString(lowcostMapHost);

        dest.writeString(contentId);
        dest.writeString(sourcePath);

        dest.writeInt(syncPending);
        dest.writeInt(downloadState);
        dest.writeLong(bytesDownloaded);
        dest.writeInt(downloadFailureErrorCode);
        dest.writeLong(markForDownloadTimestamp);
        dest.writeLong(downloadCompletionTimestamp);
        dest.writeLong(accessTs);
        dest.writeString(drmFilePath);
        dest.writeInt(maxDurationToCache);
        // setStoragePreference accepts null, so a null set there makes this line throw
        // NullPointerException.
        dest.writeString(storagePreference.name());
        dest.writeLong(downloadInitiateTimestamp);
        dest.writeInt(preferredQuality);
        dest.writeLong(availabilityTs);
    }

    /**
     * Get the share url of the feed item
     *
     * @return Share url of the feed item
     */
    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * Set the share url of the feed item
     *
     * @param shareUrl Share url of the feed item
     */
    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * Get the creation time stamp of the feed item
     *
     * @return Creation time stamp of the feed item
     */
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    /**
     * Set the creation time stamp of the feed item
     *
     * @param creationTimestamp Creation time stamp of the feed item
     */
    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * Get the category of the feed item
     *
     * @return Category of the feed item
     */
    public String getCategory() {
        // Returns the raw categories string exactly as stored; no splitting into separate
        // categories happens here.
        return categories;
    }

    /**
     * Set the category of the feed item
     *
     * @param categories Category of the feed item
     */
    public void setCategories(String categories) {
        this.categories = categories;
    }

    /**
     * Get the ad server of the feed item
     *
     * @return Ad server of the feed item
     */
    public String getAdServer() {
        return adServer;
    }

    /**
     * Set the ad server of the feed item
     *
     * @param adServer Ad server of the feed item
     */
    public void setAdServer(String adServer) {
        this.adServer = adServer;
    }

    /**
     * Get the tags of the feed item
     *
     * @return Tags of the feed item
     */
    public String getTag() {
        // Returns the raw tags string as stored, with no parsing.
        return tags;
    }

    /**
     * Set the tags of the feed item
     *
     * @param tags Tags of the feed item
     */
    public void setTag(String tags) {
        this.tags = tags;
    }

    /**
     * Get the preferred bitrate of the feed item
     *
     * @return Preferred bitrate of the feed item
     */
    public int getPreferredBitrate() {
        return preferredBitrate;
    }

    /**
     * Set the preferred bitrate of the feed item
     *
     * @param preferredBitrate Preferred bitrate of the feed item
     */
    public void setPreferredBitrate(int preferredBitrate) {
        this.preferredBitrate = preferredBitrate;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    /**
     * The metadata is an opaque string here; nothing in this class parses it.
     */
    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    /**
     * Decodes drmStatus in a fixed order: exactly 2 gives DRM_TYPE_ADOBE, otherwise any odd value
     * gives DRM_TYPE_VERIMATRIX, otherwise exactly 4 gives DRM_TYPE_WIDEVINE_STREAMING_ONLY, and
     * all else gives DRM_TYPE_NONE. For example 3 and 0x10001 both give 1, while 6 and 8 give 0;
     * DRM_TYPE_OTHER is not among the results.
     */
    public int getDrmType() {
        int type = DRM_TYPE_NONE;
        if (drmStatus == 2) {
            type = DRM_TYPE_ADOBE;
        } else if ((drmStatus & 0x00001) != 0) {
            type = DRM_TYPE_VERIMATRIX;
        } else if (drmStatus == 4) {
            type = DRM_TYPE_WIDEVINE_STREAMING_ONLY;
        }
        return type;
    }

    public boolean isPersistToExpirationSet() {
        return persistToExpiration;
    }

    /**
     * True when drmStatus is positive, not exactly 2, and some bit i with i of 16 or more is set
     * together with bit i minus 16. For 0x10001, shifting left by 16 truncates to 0x10000 and the
     * AND is 0x10000, so the result is true; for 1 the AND is 0 and the result is false.
     */
    public boolean getOfflineDrmKeyStatus() {
        if (drmStatus > 0 && drmStatus != 2 && (drmStatus & (drmStatus << 16)) != 0)
            return true;

        return false;
    }

    public String getKeyServer() {
        return keyServer;
    }

    /**
     * Stores the key server string as given; parameter names here use underscores but map to the
     * camel-case fields.
     */
    public void setKeyServer(String key_server) {
        this.keyServer = key_server;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String content_id) {
        this.contentId = content_id;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policy_id) {
        this.policyId = policy_id;
    }

    public String getRespHeaders() {
        return respHeaders;
    }

    public void setRespHeaders(String respHeaders) {
        this.respHeaders = respHeaders;
    }

    /**
     * May return null when no scope has been set or read.
     */
    public VocScope getScope() {
        return scope;
    }

    public void setScope(VocScope scope) {
        this.scope = scope;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Returns refreshTimestamp as stored; together with maxAge it is only held here, not compared.
     */
    public long getRefreshTimeStamp() {
        return refreshTimestamp;
    }

    public void setRefreshTimeStamp(long refreshTimestamp) {
        this.refreshTimestamp = refreshTimestamp;
    }

    public int getMaxAge() {
        return maxAge;
    }

    /**
     * The parameter named refreshTimeInterval is stored unchanged into maxAge.
     */
    public void setMaxAge(int refreshTimeInterval) {
        this.maxAge = refreshTimeInterval;
    }

    public void setPersistToExpiration(boolean persistToExpiration) {
        this.persistToExpiration = persistToExpiration;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    /**
     * Exact comparison, so any status other than 1, including combined values, reads as not marked
     * for download.
     */
    public boolean isMarkedForDownload() {
        return (status == STATUS_MARKED_FOR_DOWNLOAD);
    }

    /**
     * True only when status is exactly 2.
     */
    public boolean isMarkedForDelete() {
        return (status == STATUS_MARKED_FOR_DELETE);
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /**
     * Returns the raw code, which may be 0, 1, 2 or any other int read from storage.
     */
    public int getSyncPending() {
        return syncPending;
    }

    /**
     * Maps true to 1 and false to 0, so this setter cannot produce the download-later code 2.
     */
    public void setSyncPending(boolean syncPending) {
        this.syncPending = syncPending ? SYNC_PENDING_METADATA : SYNC_DONE_METADATA;
    }

    /**
     * True only when syncPending is exactly 2; isSyncPending and this method are never both true.
     */
    public boolean isSyncPendingForDFL() {
        return syncPending == SYNC_PENDING_DOWNLOAD_LATER;
    }

    /**
     * True only for code 1; code 2 returns false here.
     */
    public boolean isSyncPending() {
        return (syncPending == SYNC_PENDING_METADATA);
    }

    /**
     * Returns -1 when no state has been set or read.
     */
    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    /**
     * Computed on each call as size minus bytesDownloaded; for size 1000 and 250 bytes downloaded
     * it returns 750, and it goes negative if bytesDownloaded exceeds size.
     */
    public long getBytesRemaining() {
        return size - bytesDownloaded;
    }

    /**
     * Zero when no failure code was stored.
     */
    public int getDownloadFailureErrorCode() {
        return downloadFailureErrorCode;
    }

    public void setDownloadFailureErrorCode(int downloadFailureErrorCode) {
        this.downloadFailureErrorCode = downloadFailureErrorCode;
    }

    /**
     * Timestamps in this group are stored and returned as given, with no unit conversion.
     */
    public long getMarkForDownloadTimestamp() {
        return markForDownloadTimestamp;
    }

    public void setMarkForDownloadTimestamp(long markForDownloadTimestamp) {
        this.markForDownloadTimestamp = markForDownloadTimestamp;
    }

    public long getDownloadCompletionTimestamp() {
        return downloadCompletionTimestamp;
    }

    public void setDownloadCompletionTimestamp(long downloadCompletionTimestamp) {
        this.downloadCompletionTimestamp = downloadCompletionTimestamp;
    }

    /**
     * Filled from the "accessts" column when present, otherwise 0.
     */
    public long getAccessTs() {
        return accessTs;
    }

    public void setAccessTs(long accessTs) {
        this.accessTs = accessTs;
    }

    /**
     * May return null, since drmFilePath has no initializer.
     */
    public String getDrmFilePath() {
        return drmFilePath;
    }

    public void setDrmFilePath(String drmFilePath) {
        this.drmFilePath = drmFilePath;
    }

    /**
     * Zero when no value was stored or read.
     */
    public int getMaxDurationToCache() {
        return maxDurationToCache;
    }

    /**
     * Although declared here, this initializer runs before any constructor body, so the Cursor and
     * Parcel constructors can overwrite it; it stays PCD_DEFAULT when a Cursor lacks the column.
     */
    private StoragePreference storagePreference = StoragePreference.PCD_DEFAULT;

    public void setMaxDurationToCache(int maxDurationToCache) {
        this.maxDurationToCache = maxDurationToCache;
    }

    /**
     * Returns PCD_DEFAULT unless a setter, Cursor or Parcel supplied another value, or null if
     * null was set.
     */
    public StoragePreference getStoragePreference() {
        return storagePreference;
    }

    public void setStoragePreference(StoragePreference storagePreference) {
        this.storagePreference = storagePreference;
    }

    /**
     * Filled from the "downloadInitiatedTimestamp" column when present.
     */
    public long getDownloadInitiateTimestamp() {
        return downloadInitiateTimestamp;
    }

    public void setDownloadInitiateTimestamp(long downloadInitiateTimestamp) {
        this.downloadInitiateTimestamp = downloadInitiateTimestamp;
    }

    @Override
    public int describeContents() {
        // Zero tells the framework that the parcelled form carries no file descriptors.
        return 0;
    }

    /**
     * Preferred quality.
     */
    private int preferredQuality;

    /**
     * Filled from the "preferredquality" column when present, otherwise 0.
     */
    public int getPreferredQuality() {
        return preferredQuality;
    }

    public void setPreferredQuality(int preferredQuality) {
        this.preferredQuality = preferredQuality;
    }



    /**
     * Availability timestamp of the feed item.
     */
    private long availabilityTs;

    /**
     * Filled from the "availability_ts" column when present, and carried last in the Parcel
     * layout.
     */
    public long getAvailabilityTS() {
        return availabilityTs;
    }

    public void setAvailabilityTS(long availabilityTs) {
        this.availabilityTs = availabilityTs;
    }

}
