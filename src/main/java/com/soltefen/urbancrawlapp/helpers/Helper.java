/*
 * Handles the plan menu items shared by the activities. Plan travel opens a dialog with a text
 * field, and its positive button hands the typed text and the activity to PlanTravelPresenter.
 * About starts AboutActivity. Any other item returns false so the caller's own handling runs.
 */
package com.soltefen.urbancrawlapp.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import com.soltefen.urbancrawlapp.AboutActivity;
import com.soltefen.urbancrawlapp.R;
import com.soltefen.urbancrawlapp.presenters.PlanTravelPresenter;

// Shared handling of the plan menu items
public class Helper {

    /**
     * Returns true when the item was consumed, false to let the activity handle it.
     */
    public boolean handleMenuClick(final Activity activity, Toolbar toolbar, MenuItem item){
        switch (item.getItemId()) {
            case R.id.action_plan_travel:
                // Ask for the location, then subscribe to it through the SDK.
                final EditText locationEt = new EditText(activity);
                locationEt.setHint(R.string.plan_travel_hint);
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.action_plan_travel)
                        .setView(locationEt)
                        .setPositiveButton(R.string.plan, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is read at click time, so it is whatever the user
                                // typed; empty text is passed on as it is.
                                new PlanTravelPresenter().planTravel(
                                        locationEt.getText().toString(), activity);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                // The dialog is shown without waiting for an answer, so the item counts as handled
                // here.
                return true;
            case R.id.action_about:
                activity.startActivity(new Intent(activity, AboutActivity.class));
                return true;
            default:
                // False tells the activity to pass the item on to its superclass.
                return false;
        }
    }
}
