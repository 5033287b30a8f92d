/*
 * Represents one file attached to a feed item: subtype, file name, attribute JSON text, URL, size,
 * auto-download flag and ready flag. An instance is built from a cursor row, from JSON, or from a
 * Parcel. getFilePath gives a local path only once the resource is marked ready. It finds the
 * owning feed item through AnaFeedController and puts VocUtils' media path in front of the file
 * name. Only the cursor constructor sets the context, and it is not parcelled, so JSON-built and
 * parcel-restored instances hold a null context.
 */
package com.akamai.android.sdk.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.util.VocUtils;

import org.json.JSONObject;

/**
 * This class represents a file belonging to a feed item, with its type,
 * attributes, url, size and auto-download flag.
 */
public class AnaFileGroup implements Parcelable 
{
	/**
	 * The empty-string defaults remain whenever a constructor gets a null cursor or a null JSON
	 * object.
	 */
	private String feedId = "";
	private String feedType = "";
	private String feedSubType = "";
	private String fileName = "";
	private boolean resourceReady;
	private String attribute = "";
	private String url = "";
	private String filePath = "";
	private long size;
	private boolean autoDownload;
	/**
	 * Only getFilePath reads this; storing the application context keeps this object from holding
	 * on to an Activity.
	 */
	private Context context;
	
	public AnaFileGroup( final Context context, final Cursor cursor )
	{
	    // This runs before the cursor check, so a null context throws NullPointerException even
	    // when the cursor is null.
	    this.context = context.getApplicationContext();
	    
	    if (null != cursor)
	    {
            this.feedId = cursor.getString(cursor.getColumnIndex("feedid"));
            this.feedType = cursor.getString(cursor.getColumnIndex("feedtype"));
            this.feedSubType = cursor.getString(cursor.getColumnIndex("feedsubtype"));
            this.fileName = cursor.getString(cursor.getColumnIndex("filename"));
            // Integer columns become booleans by a nonzero test, as with autodownload below.
            this.resourceReady = cursor.getInt(cursor.getColumnIndex("resourceready")) != 0;
            this.attribute = cursor.getString(cursor.getColumnIndex("attribute"));
            this.url = cursor.getString(cursor.getColumnIndex("url"));
            this.size = cursor.getLong(cursor.getColumnIndex("size"));
            this.autoDownload = cursor.getInt(cursor.getColumnIndex("autodownload")) != 0;
	    }
	}

	/**
	 * Reachable only through CREATOR. It reads fields in writeToParcel's order, with booleans as
	 * bytes; context and filePath are not restored.
	 */
	private AnaFileGroup(final Parcel si ) 
	{
		this.feedId = si.readString();
		this.feedType = si.readString();
		this.feedSubType = si.readString();
		this.fileName = si.readString();
		this.resourceReady = si.readByte() != 0;
		this.attribute = si.readString();
		this.url = si.readString();
		this.size = si.readLong();
		this.autoDownload = si.readByte() != 0;
	}

	public AnaFileGroup( final String feedId, final String feedType,
            final JSONObject jsonObject ) 
	{
		if (null != jsonObject)
		{
			this.feedId = feedId;
			this.feedType = feedType;
			// A newly parsed file starts not ready, so getFilePath returns the empty path until
			// setResourceReady(true) is called.
			this.resourceReady = false;

			// optString gives "" for a missing key, so subtype, file name and URL stay empty
			// strings rather than null. In the same way optLong gives 0 and optBoolean gives
			// false.
			this.feedSubType = jsonObject.optString("type");
			this.fileName = jsonObject.optString("file_name");
			
			// The attributes are kept as JSON text only when attrib is an object; otherwise the
			// field stays "".
			JSONObject attrib = jsonObject.optJSONObject("attrib");
			if (null != attrib)
			{
			    this.attribute = attrib.toString();
			}

			this.url = jsonObject.optString("url");
			this.size = jsonObject.optLong("size");
			this.autoDownload = jsonObject.optBoolean("auto_download");
		}
	}

	public String getFeedId()
	{
        return this.feedId;
    }

    public void setFeedId( final String feedId )
    {
        this.feedId = feedId;
    }

    public String getFeedType()
    {
        return this.feedType;
    }

    public void setFeedType( final String feedType )
    {
        this.feedType = feedType;
    }

    public String getFeedSubType()
    {
        return this.feedSubType;
    }

    public void setFeedSubType( final String feedSubType )
    {
        this.feedSubType = feedSubType;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public void setFileName( final String fileName )
    {
        this.fileName = fileName;
    }

	public String getAttribute()
	{
        return this.attribute;
    }
	
	public void setAttribute( final String attrib )
	{
	    this.attribute = attrib;
	}

    public String getUrl()
    {
        return this.url;
    }

    public void setUrl( final String url )
    {
        this.url = url;
    }

    public long getSize()
    {
        return this.size;
    }

    public void setSize( final long size )
    {
        this.size = size;
    }

    public boolean isAutoDownload()
    {
        return this.autoDownload;
    }
    
    public void setAutoDownload( final boolean autoDownload )
    {
        this.autoDownload = autoDownload;
    }

    public boolean isResourceReady()
    {
		return this.resourceReady;
	}
    
    public void setResourceReady( final boolean resourceReady )
    {
        this.resourceReady = resourceReady;
    }
    
	public String getFilePath()
	{
	    // When ready, the path is recomputed on every call, so a changed media path is picked up.
	    // No separator is inserted: for example, media path "/m/" and file "a.mp4" give
	    // "/m/a.mp4". When not ready, the last stored path is returned, initially "".
	    if (isResourceReady())
	    {
	        AnaFeedItem anaFeedItem = AnaFeedController.getAnaFeedItem(this.context, this.feedId);
	        this.filePath = VocUtils.getMediaPath(this.context, anaFeedItem) + getFileName();
	    }
		return this.filePath;
	}	
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel( final Parcel dest, final int flags ) 
	{
		dest.writeString(this.feedId);
		dest.writeString(this.feedType);
		dest.writeString(this.feedSubType);
		dest.writeString(this.fileName);
		// Booleans travel as a single byte, 1 or 0, and are read back with a nonzero test.
		dest.writeByte((byte) (this.resourceReady ? 1 : 0));
		// The attribute must be non-null here, since toString is called on it; a cursor row with
		// NULL in that column, or setAttribute(null), would make this throw.
		dest.writeString(this.attribute.toString());
		dest.writeString(this.url);
		dest.writeLong(this.size);
		dest.writeByte((byte) (this.autoDownload ? 1 : 0));
	}

	/**
	 * Android looks this creator up by the field name CREATOR; it is the only way to reach the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<AnaFileGroup> CREATOR = new Parcelable.Creator<AnaFileGroup>() {

		public AnaFileGroup createFromParcel( final Parcel source ) {
			return new AnaFileGroup(source);
		}

		public AnaFileGroup[] newArray( final int size ) {
			return new AnaFileGroup[size];
		}

	};

}
