package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.Intent;

/**
 * Holds the player's own copy of the intent it plays, with the extras the player adds to it.
 */
class IntentParameterHolder {

    private final Activity mActivity;

    private Intent mIntent;

    IntentParameterHolder(Activity activity) {
        mActivity = activity;
    }

    void setInitParameter(Intent intent) {
        mIntent = intent != null ? new Intent(intent) : null;
        if (mIntent != null) {
            mIntent.setExtrasClassLoader(mActivity.getClassLoader());
        }
    }

    Intent getIntent() {
        return mIntent;
    }

    void putExtra(String name, boolean value) {
        if (mIntent != null) {
            mIntent.putExtra(name, value);
        }
    }

    void removeExtra(String name) {
        if (mIntent != null) {
            mIntent.removeExtra(name);
        }
    }

    void clear() {
        mIntent = null;
    }
}
