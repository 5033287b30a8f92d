/*
 * Gson target for the city-list response, whose "cities" array fills the list.
 */
package com.soltefen.urbancrawlapp.jsonobjs;

import java.util.ArrayList;

public class Cities {

    ArrayList<CityForList> cities;

    public ArrayList<CityForList> getCities() {
        return cities;
    }

    public void setCities(ArrayList<CityForList> cities) {
        this.cities = cities;
    }
}
