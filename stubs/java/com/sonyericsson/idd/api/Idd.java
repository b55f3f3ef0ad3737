package com.sonyericsson.idd.api;

import android.util.Log;

/**
 * Stand-in for the outside IDD (usage data) library's Idd class, which the device provides. The
 * app finds addEvent(Object) by reflection and then hands it probe messages. This stand-in writes
 * one log line for each event and sends nothing anywhere.
 */
public final class Idd {

    private static final String TAG = "Idd";

    private Idd() {
    }

    public static void addEvent(Object event) {
        Log.i(TAG, "addEvent: " + (event != null ? event.getClass().getSimpleName() : null));
    }
}
