/*
 * Puts IPlayer on top of a single android.media.MediaPlayer and keeps its own copy of the player's
 * state. Each checked call first asks State.isValid through checkState(), which throws
 * IllegalStateException when the call is not allowed. It then forwards the call and moves to the
 * new state only after the platform call returns. Platform callbacks, registered once in the
 * constructor, update the state and pass events on through a PlayerNotifier. Track selection,
 * metadata and error detail are reported as unsupported by isMethodSupported() and are left as
 * stubs.
 */
package com.sonyericsson.mediaproxy.player.manager.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.sonyericsson.mediaproxy.player.ErrorDetail;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.SelectedTrack;
import com.sonyericsson.mediaproxy.player.TrackInfo;
import com.sonyericsson.mediaproxy.player.common.Method;
import com.sonyericsson.mediaproxy.player.common.PlayerNotifier;
import com.sonyericsson.mediaproxy.player.common.State;

import java.io.IOException;

/**
 * {@link IPlayer} over the platform's android.media.MediaPlayer. The MediaPlayer calls its
 * listeners on the looper of the thread that made this object, so that thread must have one (or
 * the main looper is used).
 */
class DefaultPlayer implements IPlayer {

    /**
     * Created with the object and used for its whole life; release() ends it.
     */
    private final MediaPlayer mMediaPlayer = new MediaPlayer();

    /**
     * Built with this object, so app listeners receive this IPlayer, not the MediaPlayer.
     */
    private final PlayerNotifier mNotifier = new PlayerNotifier(this);

    /**
     * Starts at Idle, the state of a new MediaPlayer. It is written only through changeState().
     */
    private State mState = State.Idle;

    /**
     * Volume restored when un-muting.
     */
    private static final float FULL_VOLUME = 1.0f;

    /**
     * Registers every platform listener once. App listeners are stored in mNotifier, so changing
     * them never touches the MediaPlayer's listeners.
     */
    DefaultPlayer() {
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only an asynchronous prepare is waiting for this; after prepare() the state has
                // already moved on and must not go back.
                if (mState == State.Preparing) {
                    // The state changes before the notify, so a listener that calls start() from
                    // onPrepared passes checkState().
                    changeState(State.Prepared);
                    mNotifier.notifyPrepared();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // MediaPlayer also calls this after an unhandled error; that case stays Error.
                if (mState != State.Error) {
                    // PlaybackCompleted is set before the notify, so a listener may call start()
                    // or seekTo() right away.
                    changeState(State.PlaybackCompleted);
                    mNotifier.notifyCompletion();
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // From Error, every checked call throws except release and reset. Only reset()
                // (back to Idle) or release() leaves this state.
                changeState(State.Error);
                mNotifier.notifyError(what, extra);
                // Handled: MediaPlayer must not call the completion listener as well.
                return true;
            }
        });
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // A seek never changes the state; callers learn that it has finished only from
                // this callback.
                mNotifier.notifySeekComplete();
            }
        });
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                mNotifier.notifyInfo(what, extra);
                return true;
            }
        });
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mNotifier.notifyBufferingUpdate(percent);
            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                mNotifier.notifyVideoSizeChanged(width, height);
            }
        });
    }

    /**
     * Every state write in the class goes through this method.
     */
    private synchronized void changeState(State state) {
        mState = state;
    }

    private synchronized void checkState(Method method) {
        // For example, start() on a new player throws "Start is not valid in state Idle" before
        // the MediaPlayer is touched.
        if (!mState.isValid(method)) {
            throw new IllegalStateException(method + " is not valid in state " + mState);
        }
    }

    @Override
    public void start() throws IllegalStateException {
        // The order matters: check, forward, then set the state. If MediaPlayer.start() throws,
        // the state stays as it was.
        checkState(Method.Start);
        mMediaPlayer.start();
        changeState(State.Started);
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        checkState(Method.SeekTo);
        mMediaPlayer.seekTo(msec);
    }

    @Override
    public void stop() throws IllegalStateException {
        checkState(Method.Stop);
        mMediaPlayer.stop();
        changeState(State.Stopped);
    }

    @Override
    public void pause() throws IllegalStateException {
        checkState(Method.Pause);
        mMediaPlayer.pause();
        changeState(State.Paused);
    }

    @Override
    public void release() {
        // Listeners are dropped first, so no event after release reaches the app.
        mNotifier.clear();
        mMediaPlayer.release();
        changeState(State.End);
    }

    @Override
    public void reset() {
        // Not checked, so it leaves any state, Error included, for Idle. setDataSource() is then
        // valid again. The listeners are kept.
        mMediaPlayer.reset();
        changeState(State.Idle);
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        checkState(Method.Prepare);
        // If prepare() throws IOException, the state stays Initialized or Stopped and preparing
        // can be tried again.
        mMediaPlayer.prepare();
        changeState(State.Prepared);
    }

    /**
     * The platform player chooses its own tracks, so the given ones are ignored.
     */
    @Override
    public SelectedTrack[] prepare(SelectedTrack selectedVideoTrack,
            SelectedTrack selectedAudioTrack) throws IOException, IllegalStateException {
        prepare();
        // The same shared array object is returned on every call, so a caller that writes into it
        // changes it for all callers.
        return SelectedTrack.UNSELECTED;
    }

    @Override
    public SelectedTrack[] prepareAndSeek(SelectedTrack selectedVideoTrack,
            SelectedTrack selectedAudioTrack, int initialSeekTime)
            throws IOException, IllegalStateException {
        prepare();
        // A time of 0 or less skips the seek. With 5000, the player prepares and then seeks to 5
        // s; the seek is valid because the state is already Prepared.
        if (initialSeekTime > 0) {
            seekTo(initialSeekTime);
        }
        return SelectedTrack.UNSELECTED;
    }

    @Override
    public void prepareAsync(SelectedTrack selectedVideoTrack, SelectedTrack selectedAudioTrack)
            throws IOException, IllegalStateException {
        prepareAsync();
    }

    @Override
    public void prepareAsync() throws IOException, IllegalStateException {
        checkState(Method.PrepareAsync);
        // Preparing is set before prepareAsync(), so the onPrepared callback, which acts only in
        // Preparing, is not missed however soon it arrives.
        changeState(State.Preparing);
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mMediaPlayer.setDisplay(sh);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        checkState(Method.SetDataSource);
        // The state is checked first, so a call in the wrong state throws IllegalStateException
        // even when the arguments are also null.
        if (context == null || uri == null) {
            throw new IllegalArgumentException("Context and Uri must not be null.");
        }
        mMediaPlayer.setDataSource(context, uri);
        changeState(State.Initialized);
    }

    @Override
    public boolean isMethodSupported(Method mode) {
        // Callers should ask this before they rely on getTrackInfo, selectTrack, deselectTrack or
        // getErrorDetail; here those calls only return stub results.
        switch (mode) {
            case GetTrackInfo:
            case SelectTrack:
            case DeselectTrack:
            case GetMetadata:
            case GetErrorDetail:
                return false;
            default:
                return true;
        }
    }

    /**
     * Not supported.
     * @return an empty array.
     */
    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        // No state check here, so this never throws, in any state.
        return TrackInfo.EMPTY_ARRAY;
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mMediaPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void setMute(boolean mute) {
        // Un-muting always sets 1.0 on both channels, so any other volume set on the MediaPlayer
        // is not restored.
        float volume = mute ? 0 : FULL_VOLUME;
        mMediaPlayer.setVolume(volume, volume);
    }

    @Override
    public int getDuration() {
        checkState(Method.GetDuration);
        // Throws in Idle, Initialized, Preparing, Error and End.
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        checkState(Method.GetCurrentPosition);
        // Unlike getDuration(), this is also allowed in Idle and Initialized.
        return mMediaPlayer.getCurrentPosition();
    }

    /**
     * Not supported; does nothing.
     */
    @Override
    public void selectTrack(int index) throws IllegalStateException {
    }

    /**
     * Not supported; does nothing.
     */
    @Override
    public void deselectTrack(int index) throws IllegalStateException {
    }

    @Override
    public int getVideoWidth() {
        checkState(Method.GetVideoWidth);
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        checkState(Method.GetVideoHeight);
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        // Allowed in every state except Preparing, Error and End.
        checkState(Method.IsPlaying);
        return mMediaPlayer.isPlaying();
    }

    @Override
    public int getAudioSessionId() {
        // Not checked against the state.
        return mMediaPlayer.getAudioSessionId();
    }

    @Override
    public void setPlaySpeed(float playSpeed) throws IllegalStateException {
        // Allowed in Prepared, Started, Paused, Stopped and PlaybackCompleted. For example,
        // setPlaySpeed(1.5f) while Paused moves to Started. Speed 0 while Started, or any speed
        // while Stopped, leaves the state as it is.
        checkState(Method.SetPlaySpeed);
        PlaybackParams params = new PlaybackParams();
        params.setSpeed(playSpeed);
        mMediaPlayer.setPlaybackParams(params);
        // A non-zero speed makes the platform player start playing from Prepared, Paused or
        // PlaybackCompleted.
        if (playSpeed != 0 && (mState == State.Prepared || mState == State.Paused
                || mState == State.PlaybackCompleted)) {
            changeState(State.Started);
        }
    }

    @Override
    public void setVideoScalingMode(int mode) {
        // Forwarded without a state check, as are setDisplay and setScreenOnWhilePlaying.
        mMediaPlayer.setVideoScalingMode(mode);
    }

    /**
     * Not supported; subtitles are drawn by the app. Does nothing.
     */
    @Override
    public void setSubtitleSurfaceHolder(SurfaceHolder surface) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    /**
     * The platform player reports only error codes.
     * @return always null.
     */
    @Override
    public ErrorDetail getErrorDetail() {
        return null;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        // Only stored in the notifier; the event arrives through the platform listener registered
        // in the constructor.
        mNotifier.setOnCompletionListener(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mNotifier.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mNotifier.setOnInfoListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mNotifier.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mNotifier.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mNotifier.setOnErrorListener(listener);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mNotifier.setOnPreparedListener(listener);
    }

    /**
     * The platform player never starts by itself; the listener is kept but never called.
     */
    @Override
    public void setOnAutoStartedListener(OnAutoStartedListener listener) {
        mNotifier.setOnAutoStartedListener(listener);
    }

    /**
     * The platform player never pauses by itself; the listener is kept but never called.
     */
    @Override
    public void setOnAutoPausedListener(OnAutoPausedListener listener) {
        mNotifier.setOnAutoPausedListener(listener);
    }

    /**
     * Not supported; the duration of a local file does not change. Does nothing.
     */
    @Override
    public void setOnDurationChangedListener(OnDurationChangedListener listener) {
    }
}
