package com.soltefen.urbancrawlapp.jsonobjs;

import java.util.ArrayList;

/**
 * City details parsed by Gson; field names must match the JSON keys exactly, and missing numbers
 * stay zero.
 */
public class City {

    String name;
    String countryname;
    int id;
    String description;
    String thumburl;
    double lat;
    double lng;
    /**
     * Gson leaves this null when the JSON has no places key, so callers must check before
     * iterating; lat and lng read 0 when absent.
     */
    ArrayList<Place> places;

    public String getName() {
        return name;
    }

    public String getCountryname() {
        return countryname;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getThumburl() {
        return thumburl;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public ArrayList<Place> getPlaces() {
        return places;
    }
}
