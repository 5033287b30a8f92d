package com.soltefen.urbancrawlapp.helpers;

import com.soltefen.urbancrawlapp.jsonobjs.CityForHome;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

// Retrofit Service interfaces - GET City Details By ID
public interface CityDetailsService {

    /**
     * Relative path for Retrofit, resolved against the adapter's endpoint; sends the city ID as
     * the "id" query parameter.
     */
    @GET(Constants.GET_CITY_DETAILS_RETROFIT)
    void getCityDetailsById(@Query("id") int cityId, Callback<CityForHome> callback);
}
