package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.widget.Toast;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * Manage showing toast messages.
 */
class BgPlayDisableToastShower {
    /**
     * Only init() sets this and only destroy() clears it. While it is null, show() does nothing.
     */
    private Activity mActivity;
    private boolean mIsPausedForDisableBackgroundPlayback;
    private boolean mIsPausedByUser;

    /**
     * Initialize this {@code BgPlayDisableToastShower}.
     *
     * @param activity the {@code Activity} which the toast belongs to.
     */
    void init(Activity activity) {
        // A null activity is refused here, so show() only ever sees null after destroy() or before
        // init().
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null");
        }

        mActivity = activity;
    }

    /**
     * Release any resources hold by this object.
     */
    void destroy() {
        mActivity = null;
    }

    /**
     * Set whether the media player is paused for disable background playback.
     *
     * @param isPaused true when the media player is paused for disable background playback,
     * false otherwise.
     */
    void setIsPausedForDisableBackgroundPlayback(boolean isPaused) {
        mIsPausedForDisableBackgroundPlayback = isPaused;
    }

    /**
     * Shows a toast message about can not do background play if possible.
     *
     * @param metadata the {@code VideoMetadata} of the currently selected video.
     */
    void show(VideoMetadata metadata) {
        // All four conditions must hold: an activity, a selected video, a pause caused by disabled
        // background playback, and no pause by the user.
        if (mActivity != null && metadata != null && mIsPausedForDisableBackgroundPlayback && !mIsPausedByUser) {
            final String message = mActivity.getString(R.string.mv_toast_cannot_play_drm_background_txt);
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reset all internal states.
     */
    void reset() {
        // After a reset no toast appears until the pause flag is set again.
        mIsPausedForDisableBackgroundPlayback = false;
        mIsPausedByUser = false;
    }
}
