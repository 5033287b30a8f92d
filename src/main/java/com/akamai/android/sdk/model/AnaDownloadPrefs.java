/*
 * Carries the download settings for one content item and moves them between Android components as
 * a Parcelable. These settings are provider, video quality, storage preference, maximum cached
 * duration, the related feed item, a deferred-download flag and an availability timestamp.
 * writeToParcel and the Parcel constructor must write and read the same fields in the same order.
 * Both enum preferences travel as their constant names and are restored by valueOf.
 * getQualityAsInteger turns the quality enum into a number parsed from the AnaConstants resolution
 * settings.
 */
package com.akamai.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocVideoQualityPreference;
import com.akamai.android.sdk.internal.AnaConstants;

public class AnaDownloadPrefs implements Parcelable
{
    /**
     * The content id for which this following preferences are set.
     */
    private String contentId;
    
    private String provider;
    
    /**
     * VocVideoQualityPreference to follow when downloading or playing videos. High, Medium or Low.
     */
    private VocVideoQualityPreference videoQualityPreference = VocVideoQualityPreference.MEDRES;
    
    /**
     * StoragePreference to follow when storing videos.
     */
    private StoragePreference storagePreference = StoragePreference.PCD_DEFAULT;

    /**
     * The maximum duration of video that is cached.
     */
    private int maxDurationToCache;
    
    /**
     * Written with writeParcelable, so it may be null, and read back with AnaFeedItem's class
     * loader.
     */
    private AnaFeedItem  feedItem;
    
    /**
     * Travels through the parcel as an int, 1 for true and 0 for false.
     */
    private boolean downloadForLater;

    private long availabilityTS;
    
    /**
     * Keeps the field defaults: MEDRES quality, PCD_DEFAULT storage, zero duration and timestamp,
     * and null content id, provider and feed item.
     */
    public AnaDownloadPrefs()
    {   
    }
    
    /**
     * The read order mirrors writeToParcel exactly, and reading out of order would shift every
     * later value. valueOf throws IllegalArgumentException if a written name is not a constant of
     * its enum.
     */
    public AnaDownloadPrefs( final Parcel si )
    {
        this.contentId = si.readString();
        this.provider = si.readString();
        this.maxDurationToCache = si.readInt();
        this.videoQualityPreference = VocVideoQualityPreference.valueOf(si.readString());
        this.storagePreference = StoragePreference.valueOf(si.readString());
        this.feedItem = si.readParcelable(AnaFeedItem.class.getClassLoader());
        this.downloadForLater = si.readInt() > 0;
        this.availabilityTS = si.readLong();
    }

    public String getProvider()
    {
        return provider;
    }

    public void setProvider( final String provider )
    {
        this.provider = provider;
    }

    public String getContentId()
    {
        return contentId;
    }

    public void setContentId( final String contentId )
    {
        this.contentId = contentId;
    }

    public VocVideoQualityPreference getVideoQualityPreference()
    {
        return videoQualityPreference;
    }

    public void setVideoQualityPreference( final VocVideoQualityPreference videoQualityPreference )
    {
        this.videoQualityPreference = videoQualityPreference;
    }

    public int getMaxDurationToCache()
    {
        return maxDurationToCache;
    }

    public void setMaxDurationToCache( final int maxDurationToCache )
    {
        this.maxDurationToCache = maxDurationToCache;
    }

    /**
     * Gets the preferred bitrate/quality of the stream.
     * @return bit rate value. 
     */
    public int getQualityAsInteger()
    {
    	// default to Medres
        int mappedRate = Integer.parseInt(AnaConstants.SETTINGS_MEDIUM_RESOLUTION);
        // Because the medium rate is preset, a preference set to null still yields the medium
        // setting. Each branch parses its settings string with Integer.parseInt, which throws
        // NumberFormatException if that setting is not a decimal integer. The MEDRES branch gives
        // the same value as the preset.
        if (this.videoQualityPreference == VocVideoQualityPreference.LOWRES)
        {
        	mappedRate = Integer.parseInt(AnaConstants.SETTINGS_LOW_RESOLUTION);
        } 
        else if (this.videoQualityPreference == VocVideoQualityPreference.HIGHRES)
        {
        	mappedRate = Integer.parseInt(AnaConstants.SETTINGS_HIGH_RESOLUTION);
        }
        else if (this.videoQualityPreference == VocVideoQualityPreference.MEDRES)
        {
        	mappedRate = Integer.parseInt(AnaConstants.SETTINGS_MEDIUM_RESOLUTION);
        }
        return mappedRate;
    }

	/**
	 * Get the preferred storage partion.
	 * @return StoragePreference
	 */
	public StoragePreference getStoragePreference() {
		return storagePreference;
	}
	
	public void setStoragePreference( final StoragePreference storagePreference )
	{
	    this.storagePreference = storagePreference;
	}
	
	/**
	 * Zero means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void writeToParcel( final Parcel dest, final int flags )
	{
		// Both preferences must be non-null here, because name() is called on each. The order is
		// content id, provider, duration, quality, storage, feed item, flag, timestamp.
		dest.writeString(this.contentId);
		dest.writeString(this.provider);
		dest.writeInt(this.maxDurationToCache);
		dest.writeString(this.videoQualityPreference.name());
		dest.writeString(this.storagePreference.name());
		dest.writeParcelable(this.feedItem, flags);
		dest.writeInt(this.downloadForLater ? 1 : 0);
		dest.writeLong(this.availabilityTS);
	}

    /**
     * Android finds this creator by the field name CREATOR, so the name must stay. It is a raw
     * Creator, so callers using the interface type get Object back and must cast.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
    {
        public AnaDownloadPrefs createFromParcel( final Parcel si )
        {
            return new AnaDownloadPrefs(si);
        }

        public AnaDownloadPrefs[] newArray( final int size )
        {
            return new AnaDownloadPrefs[size];
        }
    };

    public AnaFeedItem getFeedItem()
    {
        return this.feedItem;
    }

    public void setFeedItem( final AnaFeedItem feedItem )
    {
        this.feedItem = feedItem;
    }

    public boolean isDownloadForLater()
    {
        return this.downloadForLater;
    }

    public void setIsDownloadForLater( final boolean downloadForLater )
    {
        this.downloadForLater = downloadForLater;
    }

    public long getAvailabilityTS()
    {
        return availabilityTS;
    }

    public void setAvailabilityTS( final long availabilityTS )
    {
        this.availabilityTS = availabilityTS;
    }
}
