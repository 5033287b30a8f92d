/*
 * Wrapper whose "placeDetails" key holds one Place when parsed by Gson.
 */
package com.soltefen.urbancrawlapp.jsonobjs;

public class PlaceDetails {

    Place placeDetails;

    public Place getPlaceDetails() {
        return placeDetails;
    }
}
