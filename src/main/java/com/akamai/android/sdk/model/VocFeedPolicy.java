package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import org.json.JSONObject;

/**
 * Represents a feed policy.
 */
public class VocFeedPolicy 
{
	/**
	 * Represents the policy ID.
	 */
	private String policyId;

	/**
	 * Represents the policy type.
	 */
	private String policyType;

	/**
	 * Specifies whether the feed can be displayed when the app is offline.
	 * <ul>
	 * <li>
	 * true - displays the feed when offline.</li>
	 * <li>false - does not display feeds when offline.</li>
	 * </ul>
	 */
	private boolean displayWhenOffline;

	/**
	 * Represents the minimum content expiry time of the feed in seconds.
	 */
	private int minContentExpiryInSec;

	/**
	 * Defaults apply when the cursor is null: display when offline, and zero expiry.
	 */
	public VocFeedPolicy( final Cursor cursor )
	{
	    this.displayWhenOffline = true;
	    this.minContentExpiryInSec = 0;
	    if (null != cursor)
	    {
            this.policyId = cursor.getString(cursor.getColumnIndex("policyid"));
            this.policyType = cursor.getString(cursor.getColumnIndex("policytype"));
            // Only exactly 1 means true; any other stored value, such as 2, reads as false.
            this.displayWhenOffline = cursor.getInt(cursor.getColumnIndex("displaywhenoffline")) == 1;
            this.minContentExpiryInSec = cursor.getInt(cursor.getColumnIndex("mincontentexpiry"));
	    }
	}
	/**
	 * Constructs a POJO for a feed policy.
	 * 
	 * @param policyId
	 *            the feed policy ID.
	 * @param policies
	 *            the feed policies.
	 */
	public VocFeedPolicy( final String policyId,
            final JSONObject policies )
	{
        this.displayWhenOffline = true;
        this.minContentExpiryInSec = 0;
        this.policyId = policyId;

        if (policies != null)
        {
            this.policyType = parsePolicyType(policies);
            this.displayWhenOffline = parseDisplayWhenOffline(policies);
        }
    }

    /**
     * Missing or unparseable values default to true. Boolean.parseBoolean maps any text other than
     * "true" (ignoring case) to false.
     */
    private boolean parseDisplayWhenOffline(final JSONObject policies) 
    {
    	boolean displayPolicy;
    	try 
    	{
			String displayWhenOffline = policies.getString("displayWhenOffline");
			displayPolicy = Boolean.parseBoolean(displayWhenOffline);
		} 
    	catch (Exception e) 
		{
			// to catch a missing or invalid value.
			displayPolicy = true;
			Logger.e("FeedPolicy: Invalid display when offline", e);
		}
    	return displayPolicy;
    }
    /**
     * Returns null when type is missing or empty. Otherwise it strips all whitespace and
     * lowercases, so " Video Feed " becomes "videofeed".
     */
    private String parsePolicyType(final JSONObject policies)
    {
    	String policyType = null;
    	try 
    	{
    		policyType = policies.getString("type");
    		if( TextUtils.isEmpty(policyType))
    		{
    			return null;
    		}
    		// replacing all white spaces
    		policyType = policyType.replaceAll("\\s+","").toLowerCase();
		} 
    	catch (Exception e)
		{
			// to catch a missing value
			Logger.e("FeedPolicy: Invalid policy type", e);
		}
    	
    	return policyType;
	}

	/**
	 * Get the feed policy ID.
	 * 
	 * @return feed policy ID.
	 */
	public String getPolicyId()
	{
        return this.policyId;
    }

    /**
     * Get feed policy type.
     * 
     * @return feed policy type.
     */
    public String getPolicyType()
    {
        return this.policyType;
    }

    /**
     * Returns whether the feed can be displayed when the app is offline.
     * <ul>
     * <li>
     * true - Displays the feed when offline.
     * <li>
     * false - Does not display the feed when offline.
     * 
     * @return offline policy
     */
    public boolean isDisplayWhenOffline()
    {
        return this.displayWhenOffline;
	}

	/**
	 * Get minimum content expiry in sec
	 * 
	 * @return feed min content expiry
	 */
	public int getMinContentExpiryInSec()
	{
		return this.minContentExpiryInSec;
	}
	
	public void setMinContentExpiryInSec (final int minContentExpiryInSec)
	{
	    this.minContentExpiryInSec = minContentExpiryInSec;
	}
	
	public String toString()
	{
		return "FeedPolicy = policyId: " + this.policyId + ", policyType: " + this.policyType
				+ ", displayWhenOffline: " + this.displayWhenOffline;
	}
}
