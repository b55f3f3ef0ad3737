/*
 * Gives every VideoPlayerControllerListener call an empty body, so a subclass can override only
 * the events it needs. Calls the subclass does not override are received and dropped. The class is
 * abstract, so only a subclass can be added to a controller as a listener.
 */
package com.sonyericsson.album.video.player.service;

import android.os.Bundle;

import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * A {@link VideoPlayerControllerListener} whose calls do nothing, for listeners that want only
 * some of them.
 */
public abstract class VideoPlayerControllerListenerWrapper implements VideoPlayerControllerListener {

    @Override
    public void onPlayableRangeUpdated(int playableMs) {
    }

    /**
     * Left empty, a subclass ignores the position reports sent at each refresh interval while
     * playing and after each seek.
     */
    @Override
    public void onProgressUpdated(int progressMs) {
    }

    /**
     * On a track change this arrives before onTrackChanged, so a subclass that follows the current
     * item may need both.
     */
    @Override
    public void onPlaybackReady(VideoMetadata metadata, boolean hasVideo, boolean hasAudio, int startMsec, int endMsec) {
    }

    @Override
    public void onDurationChange(int durationMs) {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onPlaybackError(Bundle args) {
    }

    @Override
    public void onPlaybackFinished() {
    }

    @Override
    public void onPlaybackPaused() {
    }

    @Override
    public void onBuffering() {
    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onTrackChangeStarted() {
    }

    @Override
    public void onTrackChanged(VideoMetadata metadata) {
    }

    @Override
    public void onMetadataUpdated(VideoMetadata metadata) {
    }

    /**
     * The type is -1 when nothing was skipped, so an override should check it before using it as
     * seconds.
     */
    @Override
    public void onFlashCompleted(int type, boolean isFlashSelected) {
    }

    @Override
    public void onRequestStreamMetadataCompleted(StreamMetadata streamMetadata) {
    }

    @Override
    public void onLoadingVideo() {
    }

    @Override
    public void onStartWinding(float speed, boolean isForward) {
    }

    @Override
    public void onStopWinding() {
    }

    @Override
    public void onWinding() {
    }

    @Override
    public void onStopSeek(int msec) {
    }

    @Override
    public void onMediaPlaybackControlAction(int action) {
    }
}
