package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.os.SystemClock;

import com.sonyericsson.album.video.common.Logger;

/**
 * Measures how long the player activity plays, from the start of playback to its end, and logs it.
 */
class PlaybackTracker {

    private final Activity mActivity;

    private long mStartTime = -1;

    PlaybackTracker(Activity activity) {
        mActivity = activity;
    }

    void startPlaybackTrack() {
        mStartTime = SystemClock.elapsedRealtime();
    }

    void stopPlaybackTrack() {
        if (mStartTime < 0) {
            return;
        }
        Logger.d(mActivity.getLocalClassName() + " played for "
                + (SystemClock.elapsedRealtime() - mStartTime) + " ms");
        mStartTime = -1;
    }
}
