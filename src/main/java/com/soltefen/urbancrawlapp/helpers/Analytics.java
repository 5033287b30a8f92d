/*
 * Wraps the VocService SDK for analytics. Each method creates a service from the given context and
 * forwards the name as a single event, the start of an event, or its stop.
 */
package com.soltefen.urbancrawlapp.helpers;

import android.content.Context;

import com.akamai.android.sdk.VocService;

// Analytics helper methods
public class Analytics {

    public static void logEvent(Context context, String eventName) {
        VocService vocService = VocService.createVocService(context);
        vocService.logEvent(eventName);
    }

    public static void logStartEvent(Context context, String startEventName) {
        VocService vocService = VocService.createVocService(context);
        vocService.startEvent(startEventName);
    }

    public static void logStopEvent(Context context, String stopEventName) {
        VocService vocService = VocService.createVocService(context);
        vocService.stopEvent(stopEventName);
    }
}
