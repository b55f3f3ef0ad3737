package com.sonyericsson.mediaproxy.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.sonyericsson.mediaproxy.player.common.Method;

import java.io.IOException;

/**
 * A media player. The calls and the state rules follow android.media.MediaPlayer; an
 * implementation tells through {@link #isMethodSupported(Method)} which calls it serves.
 */
public interface IPlayer {

    /**
     * Called when the end of a media source has been reached during playback.
     */
    interface OnCompletionListener {
        void onCompletion(IPlayer player);
    }

    /**
     * Called when the buffering status of a media resource being streamed changes.
     */
    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IPlayer player, int percent);
    }

    /**
     * Called to tell some info or warning, with the what and extra of MediaPlayer.MEDIA_INFO_*.
     */
    interface OnInfoListener {
        boolean onInfo(IPlayer player, int what, int extra);
    }

    /**
     * Called when a seek operation has completed.
     */
    interface OnSeekCompleteListener {
        void onSeekComplete(IPlayer player);
    }

    /**
     * Called when the video size is first known or updated.
     */
    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IPlayer player, int width, int height);
    }

    /**
     * Called when an error has happened, with the what and extra of MediaPlayer.MEDIA_ERROR_*.
     */
    interface OnErrorListener {
        boolean onError(IPlayer player, int what, int extra);
    }

    /**
     * Called when the media source is ready for playback.
     */
    interface OnPreparedListener {
        void onPrepared(IPlayer player);
    }

    /**
     * Called when playback was started by the player itself, not by {@link IPlayer#start()}.
     */
    interface OnAutoStartedListener {
        void onAutoStarted(IPlayer player);
    }

    /**
     * Called when playback was paused by the player itself, not by {@link IPlayer#pause()}.
     */
    interface OnAutoPausedListener {
        void onAutoPaused(IPlayer player);
    }

    /**
     * Called when the duration of the media changes.
     */
    interface OnDurationChangedListener {
        void onDurationChanged(IPlayer player, int durationMs);
    }

    void start() throws IllegalStateException;

    void seekTo(int msec) throws IllegalStateException;

    void stop() throws IllegalStateException;

    void pause() throws IllegalStateException;

    void release();

    void reset();

    void prepare() throws IOException, IllegalStateException;

    SelectedTrack[] prepare(SelectedTrack selectedVideoTrack, SelectedTrack selectedAudioTrack)
            throws IOException, IllegalStateException;

    SelectedTrack[] prepareAndSeek(SelectedTrack selectedVideoTrack,
            SelectedTrack selectedAudioTrack, int initialSeekTime)
            throws IOException, IllegalStateException;

    void prepareAsync(SelectedTrack selectedVideoTrack, SelectedTrack selectedAudioTrack)
            throws IOException, IllegalStateException;

    void prepareAsync() throws IOException, IllegalStateException;

    void setDisplay(SurfaceHolder sh);

    void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException;

    boolean isMethodSupported(Method mode);

    TrackInfo[] getTrackInfo() throws IllegalStateException;

    void setAudioStreamType(int streamType);

    void setMute(boolean mute);

    int getDuration();

    int getCurrentPosition();

    void selectTrack(int index) throws IllegalStateException;

    void deselectTrack(int index) throws IllegalStateException;

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    int getAudioSessionId();

    void setPlaySpeed(float playSpeed) throws IllegalStateException;

    void setVideoScalingMode(int mode);

    void setSubtitleSurfaceHolder(SurfaceHolder surface);

    void setScreenOnWhilePlaying(boolean screenOn);

    ErrorDetail getErrorDetail();

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnAutoStartedListener(OnAutoStartedListener listener);

    void setOnAutoPausedListener(OnAutoPausedListener listener);

    void setOnDurationChangedListener(OnDurationChangedListener listener);
}
