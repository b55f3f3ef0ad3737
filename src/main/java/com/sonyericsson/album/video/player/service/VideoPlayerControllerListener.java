package com.sonyericsson.album.video.player.service;

import android.os.Bundle;

import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * Told of what the player does. The calls arrive on the main thread, in the order the player
 * made them.
 */
public interface VideoPlayerControllerListener {

    /**
     * @param playableMs how far from the start the item can be played without waiting.
     */
    void onPlayableRangeUpdated(int playableMs);

    /**
     * @param progressMs the playback position, sent at the progress refresh interval while
     *            playing and after each seek.
     */
    void onProgressUpdated(int progressMs);

    /**
     * An item is prepared and can be played. On a track change this comes before
     * {@link #onTrackChanged(VideoMetadata)}.
     *
     * @param metadata the item.
     * @param hasVideo true if it has a video stream.
     * @param hasAudio true if it has an audio stream.
     * @param startMsec the first playable position.
     * @param endMsec the last playable position, the duration.
     */
    void onPlaybackReady(VideoMetadata metadata, boolean hasVideo, boolean hasAudio,
            int startMsec, int endMsec);

    void onDurationChange(int durationMs);

    /**
     * The player was released; the controller is of no more use.
     */
    void onRelease();

    /**
     * @param args "error_title" and "error_message" of the error, either may be absent.
     */
    void onPlaybackError(Bundle args);

    /**
     * The item played to its end and the play mode does not go on.
     */
    void onPlaybackFinished();

    void onPlaybackPaused();

    void onBuffering();

    void onPlaybackStarted();

    /**
     * The player leaves the current item for another one.
     */
    void onTrackChangeStarted();

    /**
     * The player has moved to another item.
     */
    void onTrackChanged(VideoMetadata metadata);

    void onMetadataUpdated(VideoMetadata metadata);

    /**
     * A flash skip is done.
     *
     * @param type the seconds skipped, or -1 when nothing was skipped.
     * @param isFlashSelected true for a skip backward, false for one forward.
     */
    void onFlashCompleted(int type, boolean isFlashSelected);

    void onRequestStreamMetadataCompleted(StreamMetadata streamMetadata);

    /**
     * An item starts to load.
     */
    void onLoadingVideo();

    /**
     * @param speed the winding speed, a multiple of the normal speed.
     * @param isForward the direction.
     */
    void onStartWinding(float speed, boolean isForward);

    void onStopWinding();

    /**
     * A winding step moved the position.
     */
    void onWinding();

    /**
     * A seek is done.
     */
    void onStopSeek(int msec);

    /**
     * A media button or media session command reached the player.
     *
     * @param action the code of the command.
     */
    void onMediaPlaybackControlAction(int action);
}
