package com.soltefen.urbancrawlapp.models;

import android.content.Context;

import com.soltefen.urbancrawlapp.helpers.Constants;
import com.soltefen.urbancrawlapp.helpers.DefaultNetworkingClient;
import com.soltefen.urbancrawlapp.jsonobjs.MediaList;
import com.soltefen.urbancrawlapp.jsonobjs.MediaObj;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class PhotoGalleryModel {

    /**
     * Returns image media for one place, or null when the request, the parsing or the server's
     * error object says it failed.
     */
    public ArrayList<MediaObj> getMediaByPlaceId(Context context, int placeId){

        String result = null;

        DefaultNetworkingClient networkingClient = new DefaultNetworkingClient();

        // The query is appended by hand; for placeId 42 the path becomes GET_PLACE_MEDIA +
        // "?placeid=42&type=image".
        result = networkingClient.makeBlockingGetCall(context,
                Constants.GET_PLACE_MEDIA + "?placeid="+placeId+"&type=image", Constants.METHOD_GET);

        if (result != null){
            try {
                MediaList list = new Gson().fromJson(result, MediaList.class);
                // A parsed error object wins over any media also present; getMedia may still be
                // null if the key is absent.
                if(list != null && list.getError() == null)
                    return list.getMedia();
            }catch (JsonSyntaxException e){
                e.printStackTrace();
            }
        }

        return null;
    }
}
