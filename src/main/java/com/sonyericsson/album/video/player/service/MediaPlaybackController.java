/*
 * Holds one MediaSession that is active from construction until release, and publishes playback
 * state and metadata through it. The session callbacks look up the held controller on every
 * command and drop the command when none is held. updateMetadata publishes the title and duration,
 * then a playing or paused state. setPlaybackState stores the state and speed, so
 * setCurrentPosition can republish a new position alone. release must be the last call.
 */
package com.sonyericsson.album.video.player.service;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.RemoteException;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * Publishes the service's playback state and metadata through a media session, and takes the
 * session's play, pause, next and previous commands to the held player controller.
 */
class MediaPlaybackController {

    /**
     * This same action set is sent with every state, so play, pause, toggle, next and previous
     * stay offered even while paused or before any item.
     */
    private static final long ACTIONS = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
            | PlaybackState.ACTION_SKIP_TO_PREVIOUS;

    private final VideoPlayerControllerHolder mHolder;

    private final MediaSession mMediaSession;

    /**
     * The last published state and speed, reused by setCurrentPosition. A position published
     * before any state is sent as STATE_NONE at speed 1.
     */
    private int mState = PlaybackState.STATE_NONE;

    private float mSpeed = 1;

    private final MediaSession.Callback mCallback = new MediaSession.Callback() {
        @Override
        public void onPlay() {
            // The controller is fetched for each command, so one swapped into the holder receives
            // the very next press.
            VideoPlayerController controller = mHolder.getPlayerController();
            try {
                if (controller != null) {
                    controller.play();
                }
            } catch (RemoteException e) {
                Logger.e("play failed");
            }
        }

        @Override
        public void onPause() {
            VideoPlayerController controller = mHolder.getPlayerController();
            try {
                if (controller != null) {
                    controller.pause();
                }
            } catch (RemoteException e) {
                Logger.e("pause failed");
            }
        }

        @Override
        public void onSkipToNext() {
            VideoPlayerController controller = mHolder.getPlayerController();
            try {
                if (controller != null) {
                    controller.nextTrack();
                }
            } catch (RemoteException e) {
                Logger.e("next failed");
            }
        }

        @Override
        public void onSkipToPrevious() {
            VideoPlayerController controller = mHolder.getPlayerController();
            try {
                if (controller != null) {
                    controller.prevTrack();
                }
            } catch (RemoteException e) {
                Logger.e("previous failed");
            }
        }
    };

    private MediaPlaybackController(Context context, VideoPlayerControllerHolder holder) {
        mHolder = holder;
        // The string is the session's tag.
        mMediaSession = new MediaSession(context, "VideoPlayerService");
        mMediaSession.setCallback(mCallback);
        mMediaSession.setActive(true);
    }

    /**
     * @param context the service.
     * @param holder holds the controller the session commands go to.
     */
    static MediaPlaybackController getController(Context context,
            VideoPlayerControllerHolder holder) {
        return new MediaPlaybackController(context, holder);
    }

    /**
     * Publishes the metadata of the held controller's item, and its play state at the position.
     */
    void updateMetadata(int position) {
        VideoPlayerController controller = mHolder.getPlayerController();
        if (controller == null) {
            return;
        }
        VideoMetadata metadata = controller.getVideoMetadata();
        // Without metadata, the earlier metadata stays published and only the state changes.
        if (metadata != null) {
            mMediaSession.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, metadata.getTitle())
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, controller.getDuration())
                    .build());
        }
        // The stored speed is passed on, so a speed set through setPlaybackState is kept here.
        setPlaybackState(controller.isPlayingNow()
                ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position, mSpeed);
    }

    /**
     * @param state one of PlaybackState.STATE_*.
     * @param position the position in milliseconds.
     * @param speed the playback speed.
     */
    void setPlaybackState(int state, int position, float speed) {
        mState = state;
        mSpeed = speed;
        mMediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(ACTIONS)
                .setState(state, position, speed)
                .build());
    }

    /**
     * Publishes a new position in the current state.
     */
    void setCurrentPosition(int position) {
        // For example, after setPlaybackState(STATE_PLAYING, 1000, 1.0f), a call of
        // setCurrentPosition(5000) publishes playing at 5000 with speed 1.0.
        setPlaybackState(mState, position, mSpeed);
    }

    void release() {
        // The session is deactivated before it is released.
        mMediaSession.setActive(false);
        mMediaSession.release();
    }
}
