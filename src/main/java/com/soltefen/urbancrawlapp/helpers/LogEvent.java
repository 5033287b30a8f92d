/*
 * Value object pairing a status and URL with a duration in milliseconds, all fixed by the
 * constructor and then read back through getters.
 */
package com.soltefen.urbancrawlapp.helpers;

public class LogEvent {

    String status;
    String url;
    long timeTakenInMillis;

    public LogEvent(String status, String url, long timeTakenInMillis){
        this.status = status;
        this.url = url;
        this.timeTakenInMillis = timeTakenInMillis;
    }

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public long getTimeTakenInMillis() {
        return timeTakenInMillis;
    }
}
