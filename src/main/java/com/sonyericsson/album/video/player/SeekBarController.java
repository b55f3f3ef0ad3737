package com.sonyericsson.album.video.player;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sonyericsson.album.video.common.Utils;

/**
 * The seek bar and the timing text beside it: they follow the playback position, and a drag
 * seeks the player to where it ends.
 */
class SeekBarController {

    /**
     * Told of the seek bar.
     */
    interface SeekBarControllerListener {

        /**
         * What happened.
         */
        enum Event {
            PROGRESS_CHANGE,
            START_SEEK,
            STOP_SEEK,
        }

        void onEvent(Event event, int progressMs, boolean fromUser);
    }

    private final VideoPlayerControllerWrapper mController;
    private final SeekBar mSeekBar;
    private final TextView mTimingInfoView;
    private final SeekBarControllerListener mListener;
    private int mDuration;
    private boolean mIsSeeking;

    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateTimingInfo(progress);
                    // Only the user's drag is reported; playback moves the bar through
                    // onProgressUpdated.
                    if (fromUser) {
                        mListener.onEvent(SeekBarControllerListener.Event.PROGRESS_CHANGE,
                                progress, true);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mIsSeeking = true;
                    mListener.onEvent(SeekBarControllerListener.Event.START_SEEK,
                            seekBar.getProgress(), true);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mIsSeeking = false;
                    mController.seekTo(seekBar.getProgress());
                    mListener.onEvent(SeekBarControllerListener.Event.STOP_SEEK,
                            seekBar.getProgress(), true);
                }
            };

    /**
     * @param context the context.
     * @param controller the player.
     * @param capability what is offered.
     * @param seekBar the seek bar, in milliseconds.
     * @param timingInfoView shows the position and the duration, may be null.
     * @param listener told of the seek bar.
     */
    SeekBarController(Context context, VideoPlayerControllerWrapper controller,
            Capability capability, SeekBar seekBar, TextView timingInfoView,
            SeekBarControllerListener listener) {
        mController = controller;
        mSeekBar = seekBar;
        mTimingInfoView = timingInfoView;
        mListener = listener;
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        setDuration(controller.getDuration());
    }

    /**
     * Follows the playback position, except while the user drags.
     */
    void onProgressUpdated(int progressMs) {
        if (!mIsSeeking) {
            mSeekBar.setProgress(progressMs);
            updateTimingInfo(progressMs);
        }
    }

    void setDuration(int durationMs) {
        mDuration = Math.max(0, durationMs);
        mSeekBar.setMax(mDuration);
        updateTimingInfo(mSeekBar.getProgress());
    }

    private void updateTimingInfo(int progressMs) {
        if (mTimingInfoView == null) {
            return;
        }
        boolean omitHour = Utils.isLessThanOneHour(mDuration);
        mTimingInfoView.setText(Utils.formatDuration(progressMs / 1000, omitHour) + " / "
                + Utils.formatDuration(mDuration / 1000, omitHour));
    }

    void enable() {
        mSeekBar.setEnabled(true);
    }

    void disable() {
        mSeekBar.setEnabled(false);
    }

    boolean isSeeking() {
        return mIsSeeking;
    }

    SeekBar getSeekBar() {
        return mSeekBar;
    }

    int getCurrentProgress() {
        return mSeekBar.getProgress();
    }
}
