/*
 * Sends debug, error and warning messages to the Android log under one fixed tag, so all player
 * output can be filtered together.
 */
package com.sonyericsson.album.video.common;

import android.util.Log;

/**
 * The player's log.
 */
public class Logger {

    private static final String TAG = "AlbumVideo";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }
}
