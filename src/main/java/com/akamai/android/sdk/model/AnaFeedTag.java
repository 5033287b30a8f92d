/*
 * Holds one tag on a feed item, an id with an integer score and a type, read from a cursor row,
 * built from an id and score, or restored from a Parcel. The type constants are the distinct
 * powers of two 1, 2 and 4, each in its own bit. The id-and-score constructor always marks the tag
 * as TAG_SERVER.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class AnaFeedTag implements Parcelable
{
    public static final int TAG_SYSTEM = 1;
    public static final int TAG_USER = 2;
    public static final int TAG_SERVER = 4;
    
    private String id;
    private int score;
    private int type;
    
    /**
     * A null cursor leaves id null and score and type 0, and 0 matches none of the TAG_ constants.
     */
    public AnaFeedTag( final Cursor cursor )
    {
        if (null != cursor)
        {
            this.id = cursor.getString(cursor.getColumnIndex("_id"));
            this.score = cursor.getInt(cursor.getColumnIndex("score"));
            this.type = cursor.getInt(cursor.getColumnIndex("type"));
        }
    }
    
    /**
     * POJO for AnaFeedItem Tags
     */
    public AnaFeedTag(final String id, final int score)
    {
        this.id=id;
        this.score=score;
        this.type = TAG_SERVER;
    }

    public String getId()
    {
        return id;
    }

    public void setId( final String id )
    {
        this.id = id;
    }

    public int getScore()
    {
        return score;
    }

    public void setScore( final int score )
    {
        this.score = score;
    }

    public int getType()
    {
        return type;
    }

    public void setType( final int type )
    {
        this.type = type;
    }

    /**
     * Reads id, score and type in the same order writeToParcel writes them; changing one side
     * means changing the other.
     */
    public AnaFeedTag( final Parcel si )
    {
        this.id = si.readString();
        this.score = si.readInt();
        this.type = si.readInt();
    }
    
    /**
     * Android finds this creator by the field name CREATOR, so the name must stay.
     */
    public static final Parcelable.Creator<AnaFeedTag> CREATOR = new Parcelable.Creator<AnaFeedTag>() 
    {
        public AnaFeedTag createFromParcel( final Parcel si )
        {
            return new AnaFeedTag(si);
        }

        public AnaFeedTag[] newArray( final int size )
        {
            return new AnaFeedTag[size];
        }
    };


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( final Parcel dest, final int flags )
    {
        dest.writeString(this.id);
        dest.writeInt(this.score);
        dest.writeInt(this.type);
    }
}
