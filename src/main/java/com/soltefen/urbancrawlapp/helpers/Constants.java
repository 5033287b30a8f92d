/*
 * Holds backend URLs, a Retrofit path, preference names and the SDK log level. BASE_URL is read
 * once when the class is loaded, so the system property must be set before the class is first
 * used.
 */
package com.soltefen.urbancrawlapp.helpers;

import com.akamai.android.sdk.Logger;

// Various app related constants
public class Constants {

    // The system property urbancrawl.base_url points the app at another backend.
    public static final String BASE_URL = System.getProperty("urbancrawl.base_url", "https://api.demo-service.example/");
    public static final String API_SUFFIX = "api/";
    public static final String GET_CITY_DETAILS = BASE_URL + API_SUFFIX + "cities/getCityDetails";
    public static final String GET_ALL_CITIES = BASE_URL + API_SUFFIX + "cities/getAllCities";
    public static final String GET_PLACE_DETAILS = BASE_URL + API_SUFFIX + "places/getPlaceDetails";
    public static final String GET_PLACE_MEDIA = BASE_URL + API_SUFFIX + "media/getAllMediaByPlaceId";

    /**
     * Relative path for the Retrofit interface, with no "api/" prefix.
     */
    public static final String GET_CITY_DETAILS_RETROFIT = "/cities/getCityDetails";

    public static String METHOD_GET = "GET";

    public static String PREF_FILE = "PREF_UrbanCrawl";
    public static String PREF_KEY_DEV_MODE = "PREF_KEY_DEV_MODE";

    public static Logger.LEVEL AkaLogLevel = Logger.LEVEL.DEBUG;
}
