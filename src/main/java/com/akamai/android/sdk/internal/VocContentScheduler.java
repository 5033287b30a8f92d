/*
 * Handles the alarm broadcast that drives periodic cache fills. While the registration is active
 * and no sync is running, it starts a cache fill. Once the registration is inactive, it cancels
 * the alarm so it stops firing.
 */
package com.akamai.android.sdk.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;

//
// Broadcast receiver started by alarm event.  Triggers cache fill
//
public class VocContentScheduler extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.d("VocContentScheduler:  VocContentScheduler");

        VocService service = VocService.createVocService(context);
        try
        {
            if (service.getRegistrationStatus().isActive())
            {
                // skip if a sync is already running
                if (!service.isSyncInProgress()) {
                    // When a sync is already running, this tick is skipped rather than queued.
                    service.performCacheFill();
                }
            }
            else
            {
                //stop if unregistered
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent srvIntent = new Intent("com.akamai.android.sdk.internal.VocContentScheduler");
                srvIntent.setClass(context, VocContentScheduler.class);
                // AlarmManager.cancel removes alarms whose PendingIntent matches this action,
                // class and request code 1. The intent has to be rebuilt with the same values to
                // hit the scheduled alarm.
                PendingIntent pi = PendingIntent.getBroadcast(context, 1, srvIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                pi.cancel();
                am.cancel(pi);
            }
        }
        catch (Exception e)
        {
            // Any failure, including from the service calls, is logged and swallowed so the
            // receiver returns normally.
            Logger.e("VocContentScheduler: Exception triggering cache fill",e);
        }

    }
}
