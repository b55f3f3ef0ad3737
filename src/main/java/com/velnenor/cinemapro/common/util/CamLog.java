/*
 * Wraps android.util.Log so every line goes out under one tag; the two-string forms fold the
 * caller's tag into the message, and the Throwable forms add its stack trace.
 */
package com.velnenor.cinemapro.common.util;

import android.util.Log;

/**
 * The app's log. Callers check DEBUG or VERBOSE before building a message; a message may carry
 * its own tag, else it goes under the app's tag.
 */
public class CamLog {

    private static final String TAG = "CinemaPro";

    /**
     * Read once when the class loads, so a later change to the tag's log level does not change
     * these flags until the process restarts.
     */
    public static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    public static final boolean VERBOSE = Log.isLoggable(TAG, Log.VERBOSE);

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // For example, d("Evf", "ready") logs "Evf: ready" under CinemaPro, so filtering on the
        // app's tag still finds it.
        Log.d(TAG, tag + ": " + msg);
    }

    public static void d(String msg, Throwable t) {
        Log.d(TAG, msg, t);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(TAG, tag + ": " + msg);
    }

    public static void w(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }
}
