/*
 * Mutable holder for the download progress of one feed item. The setters store values as given and
 * never check them against each other, e.g. whether downloadComplete agrees with bytesRemaining
 * being 0.
 */
package com.akamai.android.sdk.model;

/**
 * Download progress of one feed item, as returned by VocService.getDownloadStatus.
 */
public class AnaFeedDownloadStatus
{
    /**
     * Both byte counts start at 0, and nothing here ties their sum to a total size.
     */
    private long bytesDownloaded;
    private long bytesRemaining;
    /**
     * Estimated seconds left; -1 when unknown.
     */
    private long eta;
    private boolean downloadComplete;
    /**
     * Time in milliseconds of the last progress callback sent for this item.
     */
    private long refreshTimeStamp;

    /**
     * Every field starts at its Java default, so eta reads 0, not the -1 for unknown, until setEta
     * is called.
     */
    public AnaFeedDownloadStatus()
    {
    }

    public long getBytesDownloaded()
    {
        return bytesDownloaded;
    }

    public void setBytesDownloaded( final long bytesDownloaded )
    {
        this.bytesDownloaded = bytesDownloaded;
    }

    public long getBytesRemaining()
    {
        return bytesRemaining;
    }

    public void setBytesRemaining( final long bytesRemaining )
    {
        this.bytesRemaining = bytesRemaining;
    }

    public long getEta()
    {
        return eta;
    }

    public void setEta( final long eta )
    {
        this.eta = eta;
    }

    public boolean isDownloadComplete()
    {
        return downloadComplete;
    }

    public void setDownloadComplete( final boolean downloadComplete )
    {
        this.downloadComplete = downloadComplete;
    }

    public long getRefreshTimeStamp()
    {
        return refreshTimeStamp;
    }

    public void setRefreshTimeStamp( final long refreshTimeStamp )
    {
        this.refreshTimeStamp = refreshTimeStamp;
    }
}
