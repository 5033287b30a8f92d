/*
 * Maps the two cache eviction codes, "LRU" and "LFU", to constants that each carry an ordering
 * clause: entries rank first by access timestamp or by view count, then by preference, both
 * ascending.
 */
package com.akamai.android.sdk.model;

public enum AkaEvictionStrategy
{

    Least_Recently_Used("LRU", "accessts ASC, preference ASC"),
    Least_Frequently_Used("LFU", "viewcount ASC, preference ASC");
    
    private String shortName;
    private String sortOrder;
    AkaEvictionStrategy( final String name, final String sortOrder )
    {
        this.shortName = name;
        this.sortOrder = sortOrder;
    }
    
    public String getShortName()
    {
        return shortName;
    }
    
    public static AkaEvictionStrategy get( final String name )
    {
        // The match is exact and case-sensitive, so "lru" raises IllegalArgumentException, and a
        // null name throws NullPointerException at equals.
        if (name.equals("LRU"))
        {
            return Least_Recently_Used;
        }
        else if (name.equals("LFU"))
        {
            return Least_Frequently_Used;
        }
        throw new IllegalArgumentException("LRU/LFU supported");
    }

    public String getSortOrder()
    {
        return sortOrder;
    }
}
