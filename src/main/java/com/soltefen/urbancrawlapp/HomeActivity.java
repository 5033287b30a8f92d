/*
 * Shows the home screen's city list. onCreate sets up the layout and toolbar, then asks
 * HomePresenter for the cities, passing the activity both as context and as the callback. The
 * presenter answers through onCitiesListSuccess, which fills the list view, or onCitiesListError,
 * which reveals an error view. Menu clicks go first to Helper, which handles the shared plan
 * items; any item it declines falls through to the default handling.
 */
package com.soltefen.urbancrawlapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soltefen.urbancrawlapp.helpers.Helper;
import com.soltefen.urbancrawlapp.jsonobjs.CityForList;
import com.soltefen.urbancrawlapp.presenters.HomePresenter;

import java.util.ArrayList;

/**
 * Home screen: the list of cities from the backend, with the shared plan menu in the toolbar.
 */
public class HomeActivity extends AppCompatActivity implements HomePresenter.CitiesListCallback {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Setup ToolBar
        toolbar = findViewById(R.id.toolbar);
        // Making the toolbar the action bar is what lets the menu inflated in onCreateOptionsMenu
        // show up in it.
        setSupportActionBar(toolbar);

        // Started only after setContentView, because both callbacks look up views in this layout.
        new HomePresenter().getCitiesNames(this, this);
    }

    @Override
    public void onCitiesListSuccess(ArrayList<CityForList> citiesList) {
        ArrayList<String> names = new ArrayList<>();
        for (CityForList city : citiesList) {
            // Each row reads "name, country", e.g. a city "Paris" in "France" becomes "Paris,
            // France".
            names.add(city.getName() + ", " + city.getCountryname());
        }
        ListView citiesLv = findViewById(R.id.cities_list);
        citiesLv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onCitiesListError() {
        findViewById(R.id.cities_error).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_plan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Helper helper = new Helper();
        // Passes the toolbar field set in onCreate; true means Helper consumed the item.
        if (helper.handleMenuClick(this, toolbar, item)) return true;

        return super.onOptionsItemSelected(item);
    }
}
