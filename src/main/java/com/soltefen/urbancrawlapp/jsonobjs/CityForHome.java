/*
 * Wraps one City read from a "cityDetails" JSON key.
 */
package com.soltefen.urbancrawlapp.jsonobjs;

public class CityForHome {

    City cityDetails;

    public City getCityDetails() {
        return cityDetails;
    }

}
