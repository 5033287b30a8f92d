/*
 * Describes one stream variant of a feed: type, URL, size, quality, preferred bitrate, priority
 * and optional low-cost map settings. An instance is built from a cursor row, a JSON object or a
 * Parcel. compareTo orders streams by their quality integer, so sorting a list puts the lowest
 * quality first. The JSON constructor falls back to defaults when a field is missing or malformed.
 * The Parcel constructor must read fields in the exact order writeToParcel writes them.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.akamai.android.sdk.internal.AnaConstants;

import org.json.JSONObject;

public class AnaFeedStream implements Parcelable, Comparable<AnaFeedStream>
{
	private String feedId;
	private String type;
	private String url;
    private long size;
	
	/**
	 * Contains the preferred stream bitrate for the feed.
	 */
	private int preferredBitrate = -1;
	
	/**
	 * Contains low cost map settings
	 */
	private String lowcostMapUrl;
	private String lowcostMapHost;
	/**
	 * Set together with the URL and host only from an optional lowcost_map JSON object; without
	 * that object the flag stays false and both strings stay null.
	 */
	private boolean useLowcostMap;
	
	/**
	 *  priority for this stream 
	 */
	private int priority;
	
	/**
	 * The sort key used by compareTo; when built from JSON it falls back to the medium-resolution
	 * setting if missing.
	 */
	private int quality;
	
	public int getQuality() {
		return quality;
	}

	/**
	 * The cursor must be on a row; a null cursor leaves preferredBitrate at -1 and quality, size
	 * and priority at 0. The JSON key preferred_stream is stored in the column preferredstream.
	 */
	public AnaFeedStream( final Cursor cursor )
	{
	    if (null != cursor)
	    {
            this.feedId = cursor.getString(cursor.getColumnIndex("feedid"));
            this.type = cursor.getString(cursor.getColumnIndex("feedtype"));
            this.url = cursor.getString(cursor.getColumnIndex("url"));
            this.preferredBitrate = cursor.getInt(cursor.getColumnIndex("preferredstream"));
            this.size = cursor.getLong(cursor.getColumnIndex("size"));
            this.priority = cursor.getInt(cursor.getColumnIndex("priority"));
            this.quality = cursor.getInt(cursor.getColumnIndex("quality"));
            this.useLowcostMap = cursor.getInt(cursor.getColumnIndex("lowcost_map_use")) != 0;
            this.lowcostMapUrl = cursor.getString(cursor.getColumnIndex("lowcost_map_url"));
            this.lowcostMapHost = cursor.getString(cursor.getColumnIndex("lowcost_map_host"));
	    }
	}
	/**
	 * A null jsonObject leaves even feedId unset. Each field is parsed in its own try block, so
	 * one bad field does not stop the ones after it.
	 */
	public AnaFeedStream( final String feedId, final JSONObject jsonObject )
	{
		if (null != jsonObject)
		{
			this.feedId = feedId;
			try
			{
			    // Type and url are trimmed of surrounding whitespace; a missing key leaves the
			    // field null.
			    if( jsonObject.has("type") )
			    {
			        this.type = jsonObject.getString("type").trim();
			    }
			}
			catch ( Exception e )
			{
			}
			try
			{
			    if( jsonObject.has("url") )
			    {
			        this.url = jsonObject.getString("url").trim();
			    }
			}
			catch ( Exception e )
			{
			}
			try
			{
			    // A missing or non-numeric size becomes -1, which keeps it apart from a real size
			    // of 0.
			    this.size = jsonObject.getLong("size");
			}
			catch ( Exception e )
			{
			    this.size = -1;
			}
			try
			{
				this.quality = jsonObject.getInt("quality");
			}
			catch (Exception e)
			{
				// This parseInt runs inside the catch block, so a NumberFormatException from it
				// would escape the constructor.
				this.quality = Integer.parseInt(AnaConstants.SETTINGS_MEDIUM_RESOLUTION);
			}
			try
			{
			    // A missing or non-integer preferred_stream leaves -1, the same value the field
			    // starts with.
			    this.preferredBitrate = jsonObject.getInt("preferred_stream");
			}
			catch ( Exception e )
			{
			    this.preferredBitrate = -1;
			}
			// optJSONObject gives null when lowcost_map is absent or is not an object. Inside it,
			// the opt getters give false and empty strings for missing keys, so url and host
			// become "" rather than null.
			JSONObject lowcostMap = jsonObject.optJSONObject("lowcost_map");
			if (null != lowcostMap)
			{
			    this.useLowcostMap = lowcostMap.optBoolean("use");
			    this.lowcostMapUrl = lowcostMap.optString("url");
			    this.lowcostMapHost = lowcostMap.optString("host");
			}
		}
	}
	public int compareTo( final AnaFeedStream feedStream )
	{
	    // For example, this quality 300 against another's 700 returns a negative number, so this
	    // stream sorts first. A null argument throws NullPointerException.
	    Integer lhs = new Integer(this.quality);
		return lhs.compareTo(feedStream.getQuality());
	}

	/**
	 * Get feed ID.
	 */
	public String getFeedId()
	{
		return this.feedId;
	}

	/**
	 * Get type.
	 */
	public String getType()
	{
	    return this.type;
	}

	/**
	 * Set type.
	 */
	public void setType(String type)
	{
	    this.type = type;
	}

	/**
	 * Get url.
	 */
	public String getUrl()
	{
	    return this.url;
	}

	/**
	 * Get preferred bitrate.
	 */
	public int getPreferredBitrate()
	{
	    return this.preferredBitrate;
	}

	/**
	 * Set preferred bitrate.
	 */
	public void setPreferredBitrate(int preferredBitrate)
	{
	    this.preferredBitrate = preferredBitrate;
	}
	
	/**
     * Get size.
     */
    public long getSize()
    {
        return this.size;
    }

	/**
	 * Get priority.
	 */
	public int getPriority()
	{
	    return this.priority;
	}

	/**
	 * Set priority.
	 */
	public void setPriority(int priority)
	{
	    this.priority = priority;
	}

    @Override
    public int describeContents()
    {
        return 0;
    }
    

    @Override
    public void writeToParcel( final Parcel dest, final int flags )
    {
        // The order must match the Parcel constructor; the low-cost flag is written as 1 or 0 and
        // read back with a nonzero test.
        dest.writeString(this.feedId);
        dest.writeString(this.type);
        dest.writeString(this.url);
        dest.writeInt(this.preferredBitrate);
        dest.writeLong(this.size);
        dest.writeInt(this.priority);
        dest.writeInt(this.quality);
        dest.writeInt(this.useLowcostMap ? 1 : 0);
        dest.writeString(this.lowcostMapUrl);
        dest.writeString(this.lowcostMapHost);
    }
    
    public AnaFeedStream( final Parcel si )
    {
        this.feedId = si.readString();
        this.type = si.readString();
        this.url = si.readString();
        this.preferredBitrate = si.readInt();
        this.size = si.readLong();
        this.priority = si.readInt();
        this.quality = si.readInt();
        this.useLowcostMap = si.readInt() != 0;
        this.lowcostMapUrl = si.readString();
        this.lowcostMapHost = si.readString();
    }
    
    /**
     * Android looks this creator up by the field name CREATOR, so the name must not change.
     */
    public static final Parcelable.Creator<AnaFeedStream> CREATOR = new Parcelable.Creator<AnaFeedStream>() 
    {

        public AnaFeedStream createFromParcel( final Parcel si )
        {
            return new AnaFeedStream(si);
        }

        public AnaFeedStream[] newArray( final int size )
        {
            return new AnaFeedStream[size];
        }
        
    };

    public boolean isUseLowcostMap()
    {
        return this.useLowcostMap;
    }

    public void setUseLowcostMap( final boolean useLowcostMap )
    {
        this.useLowcostMap = useLowcostMap;
    }

    public String getLowcostMapUrl()
    {
        return this.lowcostMapUrl;
    }

    public void setLowcostMapUrl( final String lowcostMapUrl )
    {
        this.lowcostMapUrl = lowcostMapUrl;
    }

    public String getLowcostMapHost()
    {
        return this.lowcostMapHost;
    }

    public void setLowcostMapHost( final String lowcostMapHost )
    {
        this.lowcostMapHost = lowcostMapHost;
    }
}
