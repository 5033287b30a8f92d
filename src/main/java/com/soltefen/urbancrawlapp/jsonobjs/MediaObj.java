/*
 * One media item, linking a URL, type and caption to a city and place by numeric ids;
 * PhotoGalleryModel requests only type image.
 */
package com.soltefen.urbancrawlapp.jsonobjs;

public class MediaObj {

    int id;
    int cityid;
    int placeid;
    String url;
    String type;
    String caption;

    public int getId() {
        return id;
    }

    public int getCityid() {
        return cityid;
    }

    public int getPlaceid() {
        return placeid;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getCaption() {
        return caption;
    }
}
