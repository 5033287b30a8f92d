/*
 * Fetches every city with a blocking GET and parses the body with Gson; HomePresenter calls it
 * from a background task.
 */
package com.soltefen.urbancrawlapp.models;

import android.content.Context;

import com.soltefen.urbancrawlapp.helpers.Constants;
import com.soltefen.urbancrawlapp.helpers.DefaultNetworkingClient;
import com.soltefen.urbancrawlapp.jsonobjs.Cities;
import com.soltefen.urbancrawlapp.jsonobjs.CityForList;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class HomeModel {

    public ArrayList<CityForList> getAllCities(Context context){

        String result = null;


        // A new client is built for each call, so no connection state is kept between fetches.
        DefaultNetworkingClient networkingClient = new DefaultNetworkingClient();

        result = networkingClient.makeBlockingGetCall(context,
                Constants.GET_ALL_CITIES, Constants.METHOD_GET);

        // A null body, malformed JSON, or a response that yields no object all end in the single
        // null return below.
        if (result != null){
            try {
                Cities list = new Gson().fromJson(result, Cities.class);
                // This can still return null when the JSON has no "cities" key.
                if (list != null)
                    return list.getCities();
            }catch (JsonSyntaxException e){
                e.printStackTrace();
            }
        }

        return null;
    }
}
