package com.sonyericsson.cameracommon.activity;

import android.content.Intent;

/**
 * Hears the result of an activity started for result, by request code.
 */
public interface OnActivityResultListener {

    /**
     * @param requestCode the request code the activity was started with
     * @param resultCode the result it set
     * @param data the data it set, or null
     * @return true when the listener is done and can be removed
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
