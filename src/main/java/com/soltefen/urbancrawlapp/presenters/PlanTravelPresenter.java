/*
 * Obtains a VocService for the given context and passes the location name as the only entry of a
 * segment subscription update.
 */
package com.soltefen.urbancrawlapp.presenters;

import android.content.Context;

import com.akamai.android.sdk.VocService;

public class PlanTravelPresenter {

    public void planTravel(String locationName, Context context){

        VocService vocService = VocService.createVocService(context);
        vocService.updateSegmentSubscription(new String[]{locationName});

    }
}
