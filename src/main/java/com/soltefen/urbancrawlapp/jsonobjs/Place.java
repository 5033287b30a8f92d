/*
 * One place as parsed from JSON: hero image and video, description, timings, image count, and its
 * own id and owning city's id.
 */
package com.soltefen.urbancrawlapp.jsonobjs;

public class Place {

    String name;
    String heroimage;
    String herovideo;
    String description;
    /**
     * Unlike the other lowercase keys, this one is camel-cased, so with default Gson naming the
     * JSON key must be exactly cityId.
     */
    int cityId;
    String timings;
    int numimages;
    int id;

    public String getName() {
        return name;
    }

    public String getHeroimage() {
        return heroimage;
    }

    public String getHerovideo() {
        return herovideo;
    }

    public String getDescription() {
        return description;
    }

    public String getTimings() {
        return timings;
    }

    public int getNumimages() {
        return numimages;
    }

    public int getId() {
        return id;
    }

    public int getCityId() {
        return cityId;
    }
}
