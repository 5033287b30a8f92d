/*
 * Loads the city list off the main thread with an AsyncTask and reports the outcome to a callback.
 * doInBackground calls HomeModel and stores the list in a field of the task; onPostExecute then
 * reads that field on the UI thread and chooses success or error by the integer result code.
 */
package com.soltefen.urbancrawlapp.presenters;

import android.content.Context;
import android.os.AsyncTask;

import com.soltefen.urbancrawlapp.jsonobjs.CityForList;
import com.soltefen.urbancrawlapp.models.HomeModel;

import java.util.ArrayList;

public class HomePresenter {


    public void getCitiesNames(final Context context, final CitiesListCallback callback){

        AsyncTask<Void, Void, Integer> citiesTask = new AsyncTask<Void, Void, Integer>() {

            // Written in doInBackground and read in onPostExecute; AsyncTask orders the two, so no
            // locking is used.
            ArrayList<CityForList> citiesList = null;

            @Override
            public Integer doInBackground(Void... voids) {

                HomeModel homeModel = new HomeModel();

                long startTime = System.currentTimeMillis();

                citiesList = homeModel.getAllCities(context);

                long endTime = System.currentTimeMillis();

                // 1 marks a non-null list, so onCitiesListSuccess never receives null; -1 covers
                // every failure.
                if(citiesList != null)
                    return 1;
                else
                    return -1;
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                super.onPostExecute(resultCode);

                // Any code other than -1 counts as success.
                if(resultCode == -1){
                    callback.onCitiesListError();
                }else {
                    callback.onCitiesListSuccess(citiesList);
                }
            }
        };

        // Each call starts a new task; AsyncTask requires execute to be called on the UI thread.
        citiesTask.execute();
    }

    public interface CitiesListCallback{

        void onCitiesListSuccess(ArrayList<CityForList> citiesList);
        void onCitiesListError();

    }
}
