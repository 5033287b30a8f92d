/*
 * Holds one content source's descriptive fields, URL and subscription and sign-in flags, filled
 * either through setters or from the current row of a database cursor.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;

public class AnaContentSource
{
    private String id;
    private String name;
    private String description;
    private boolean subscriptionStatus;
    private String signInRequired;
    private String thumbFile;
    private String url;
    private boolean urlAuthRequired;
    private String language;

    /**
     * Leaves every string null and both flags false; description and language have no setters, so
     * only the cursor constructor can fill them.
     */
    public AnaContentSource()
    {}
    
    /**
     * The cursor must already sit on a row, and a null cursor leaves every field at its default.
     * Each column name must exist, since getColumnIndex gives -1 for a missing column and the
     * index is passed on unchecked.
     */
    public AnaContentSource( final Cursor cursor )
    {
        if (null != cursor)
        {
            this.id = cursor.getString(cursor.getColumnIndex("_id"));
            this.name = cursor.getString(cursor.getColumnIndex("name"));
            this.description = cursor.getString(cursor.getColumnIndex("description"));
            this.language = cursor.getString(cursor.getColumnIndex("language"));
            this.thumbFile = cursor.getString(cursor.getColumnIndex("thumbfile"));
            this.url = cursor.getString(cursor.getColumnIndex("url"));
            // Integer columns become booleans by a nonzero test, so 1 (or any nonzero value) means
            // subscribed and 0 means not.
            this.subscriptionStatus = cursor.getInt(cursor.getColumnIndex("subscribed")) != 0;
            // Unlike the two integer flags, this value stays raw text, so callers interpret it
            // themselves.
            this.signInRequired = cursor.getString(cursor.getColumnIndex("signinrequired"));
            // This column name is camel-case, unlike the lower-case names above, and must be
            // spelled exactly that way in the query.
            this.urlAuthRequired = cursor.getInt(cursor.getColumnIndex("urlAuthRequired")) != 0;
        }
    }

    public String getId()
    {
        return id;
    }

    public void setId( final String id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( final String name )
    {
        this.name = name;
    }

    public String getThumbFile()
    {
        return thumbFile;
    }

    public void setThumbFile( final String thumbFile )
    {
        this.thumbFile = thumbFile;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl( final String url )
    {
        this.url = url;
    }

    public boolean isSubscriptionStatus()
    {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus( final boolean subscriptionStatus )
    {
        this.subscriptionStatus = subscriptionStatus;
    }

    public String getSignInRequired()
    {
        return signInRequired;
    }

    public void setSignInRequired( final String signInRequired )
    {
        this.signInRequired = signInRequired;
    }

    public boolean isUrlAuthRequired()
    {
        return urlAuthRequired;
    }

    public void setUrlAuthRequired( final boolean urlAuthRequired )
    {
        this.urlAuthRequired = urlAuthRequired;
    }

    /**
     * Get description.
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Get language.
     */
    public String getLanguage()
    {
        return this.language;
    }
    
}
