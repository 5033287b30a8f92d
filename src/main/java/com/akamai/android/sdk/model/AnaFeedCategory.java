package com.akamai.android.sdk.model;

import android.database.Cursor;

/**
 * One row of the feedcategory table.
 */
public class AnaFeedCategory
{
    private String id;
    private String displayName;
    private String icon;
    private boolean subscribed;
    private int displayOrder;

    /**
     * A null cursor leaves every field null, false or 0. Otherwise the cursor must already sit on
     * a row, and every named column must exist.
     */
    public AnaFeedCategory( final Cursor cursor )
    {
        if (null != cursor)
        {
            // getString returns the _id column as text whatever type it is stored as.
            this.id = cursor.getString(cursor.getColumnIndex("_id"));
            this.displayName = cursor.getString(cursor.getColumnIndex("displayname"));
            this.icon = cursor.getString(cursor.getColumnIndex("icon"));
            // Stored as an integer, so any non-zero value reads as true.
            this.subscribed = cursor.getInt(cursor.getColumnIndex("subscribed")) != 0;
            this.displayOrder = cursor.getInt(cursor.getColumnIndex("displayorder"));
        }
    }

    /**
     * No setters: the fields are set only by the constructor, so an instance stays as read from
     * its row.
     */
    public String getId()
    {
        return id;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getIcon()
    {
        return icon;
    }

    public boolean isSubscribed()
    {
        return subscribed;
    }

    public int getDisplayOrder()
    {
        return displayOrder;
    }
}
