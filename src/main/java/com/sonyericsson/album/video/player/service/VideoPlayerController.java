/*
 * Implements the IVideoPlayerController binder stub around one IPlayer made by
 * PlayerCreatorManager and one IPlaylist made from the seed. open must run first, on the given
 * looper, to build the playlist and player and prepare the current item; the do methods check
 * mIsPrepared and mIsReleased and return without effect before that or after release. Commands,
 * completion, seek and error callbacks, progress ticks and winding steps all change the
 * non-volatile state on that looper, while the volatile fields are the ones the query methods hand
 * to callers on other threads. Every change is reported as an Event through dispatch.
 */
package com.sonyericsson.album.video.player.service;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Constants;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.database.ExternalDataGetCallable;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.Capability;
import com.sonyericsson.album.video.player.IPlaylist;
import com.sonyericsson.album.video.player.PlaylistSeed;
import com.sonyericsson.album.video.player.controller.MediaButtonControl;
import com.sonyericsson.album.video.player.controller.VideoConfig;
import com.sonyericsson.mediaproxy.player.ErrorDetail;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.manager.PlayerCreatorManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The player engine: plays the items of one playlist on an {@link IPlayer} of the default output.
 * Commands are queued to the service's thread, where the player lives and calls back; listeners
 * are told on the main thread. The queries read the state last reported.
 */
public class VideoPlayerController extends IVideoPlayerController.Stub {

    /** Seconds one flash skip moves. */
    private static final int FLASH_SKIP_SECONDS = 10;

    /** Speed of winding, as a multiple of the normal speed. */
    private static final float WINDING_SPEED = 8f;

    /** Time between two winding steps. */
    private static final int WINDING_STEP_MS = 250;

    /**
     * Shared by all controllers in the process; incrementAndGet on a counter starting at 0 gives
     * the first controller id 1 and each later one the next number.
     */
    private static final AtomicInteger sNextControllerId = new AtomicInteger();

    private final Context mContext;
    /**
     * Runs the command runnables, progress ticks and winding steps on the looper passed in.
     */
    private final Handler mHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PlaylistSeed mPlaylistSeed;
    private final boolean mIsPlayingOnDevice;
    private final boolean mIsPauseBeforeSeek;
    private final int mPlayerControllerId = sNextControllerId.incrementAndGet();
    /**
     * Copy-on-write so dispatch can walk the list on the main thread while addListener or
     * removeListener change it from another thread, without a lock.
     */
    private final List<VideoPlayerControllerListener> mListeners = new CopyOnWriteArrayList<>();

    private IPlaylist mPlaylist;
    private IPlayer mPlayer;
    private SurfaceHolder mSurfaceHolder;
    private boolean mIsPrepared;
    private boolean mIsReleased;
    private boolean mResumeAfterSeek;
    private boolean mIsWinding;
    private boolean mIsWindingForward;
    private boolean mWasPlayingBeforeWinding;
    /**
     * Milliseconds between progress reports while playing; setProgressRefreshInterval keeps it at
     * 1 or more.
     */
    private int mProgressRefreshInterval = Constants.PROGRESS_REFRESH_INTERVAL;

    /**
     * Written on the player's looper and read by the query methods from binder threads; mDuration
     * stays -1 until an item is prepared.
     */
    private volatile VideoMetadata mVideoMetadata;
    private volatile int mDuration = -1;
    private volatile boolean mIsPlaying;
    private volatile boolean mIsBuffering;
    private volatile boolean mHasError;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while playing, so a pause, completion or error ends the loop
            // at its next tick even without stopProgress.
            if (mIsPlaying && !mIsReleased) {
                notifyProgress(getPosition());
                mHandler.postDelayed(this, mProgressRefreshInterval);
            }
        }
    };

    private final Runnable mWindingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsWinding || !mIsPrepared) {
                return;
            }
            // 8 × 250 = 2000 ms of media per 250 ms step, which is the eightfold speed reported to
            // clients.
            int step = (int) (WINDING_SPEED * WINDING_STEP_MS);
            int position = getPosition() + (mIsWindingForward ? step : -step);
            // Kept within 0 and the duration: with a duration of 60000, forward from 59000 gives
            // 61000, which becomes 60000; backward from 1000 gives -1000, which becomes 0.
            position = Math.max(0, Math.min(position, Math.max(0, mDuration)));
            mPlayer.seekTo(position);
            notifyProgress(position);
            dispatch(new Event() {
                @Override
                public void on(VideoPlayerControllerListener listener) {
                    listener.onWinding();
                }
            });
            // Repeats until stopWindingNow clears mIsWinding and removes this runnable, or an
            // error unprepares the item.
            mHandler.postDelayed(this, WINDING_STEP_MS);
        }
    };

    /**
     * @param context the service.
     * @param looper the looper of the service's thread, where the player lives.
     * @param playlistSeed the playlist to play.
     * @param videoConfig the configuration.
     * @param isPlayingOnDevice true when playing on this device.
     * @param isPauseBeforeSeek true to pause while a seek made during playback is done.
     * @param mediaButtonControl what media buttons may do.
     * @param capability what is offered for the items.
     * @param extras the intent the client was launched with.
     */
    VideoPlayerController(Context context, Looper looper, PlaylistSeed playlistSeed,
            VideoConfig videoConfig, boolean isPlayingOnDevice, boolean isPauseBeforeSeek,
            MediaButtonControl mediaButtonControl, Capability capability, Intent extras) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(looper);
        mPlaylistSeed = playlistSeed;
        mIsPlayingOnDevice = isPlayingOnDevice;
        mIsPauseBeforeSeek = isPauseBeforeSeek;
    }

    private interface Event {
        void on(VideoPlayerControllerListener listener);
    }

    /**
     * Tells the listeners on the main thread; a listener removed before then is not told.
     */
    private void dispatch(final Event event) {
        // One post per event, so events dispatched in order on the player's looper reach listeners
        // in that order; the list is read when the post runs, not when dispatch is called.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoPlayerControllerListener listener : mListeners) {
                    event.on(listener);
                }
            }
        });
    }

    private void notifyProgress(final int position) {
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onProgressUpdated(position);
            }
        });
    }

    private void notifyError(final Bundle args) {
        // Lets doPause still report a pause to clients when the item can no longer be played.
        mHasError = true;
        mIsPlaying = false;
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onPlaybackError(args);
            }
        });
    }

    /**
     * Opens the playlist and prepares its current item, on the service's thread.
     *
     * @param surfaceHolder the surface to show the video on.
     * @return null when the item is ready, else the error for the client.
     */
    Bundle open(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
        // Playlist and player are built here rather than in the constructor, on the thread that
        // calls open.
        mPlaylist = mPlaylistSeed.createPlaylist(mContext);
        mPlaylist.open();
        mPlayer = PlayerCreatorManager.getInstance().create(mContext,
                PlayerCreatorManager.OUTPUT_TYPE_DEFAULT, null);
        // Listeners go on before preparing, so errors and info raised by the first item already
        // reach this controller.
        setPlayerListeners();
        // The error Bundle is returned instead of dispatched, so CreateTask can report it through
        // onCreateError.
        return prepareCurrentItem();
    }

    private void setPlayerListeners() {
        mPlayer.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IPlayer player) {
                onPlaybackCompleted();
            }
        });
        mPlayer.setOnErrorListener(new IPlayer.OnErrorListener() {
            @Override
            public boolean onError(IPlayer player, int what, int extra) {
                Logger.e("playback error " + what + ", " + extra);
                // Unpreparing makes the do methods ignore commands until a track change prepares
                // an item again.
                mIsPrepared = false;
                stopProgress();
                // The player's own error detail is asked for only when the player says it supports
                // GetErrorDetail.
                notifyError(createErrorArgs(player.isMethodSupported(
                        com.sonyericsson.mediaproxy.player.common.Method.GetErrorDetail)
                        ? player.getErrorDetail() : null, extra));
                return true;
            }
        });
        mPlayer.setOnSeekCompleteListener(new IPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IPlayer player) {
                onSeekCompleted();
            }
        });
        mPlayer.setOnInfoListener(new IPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IPlayer player, int what, int extra) {
                // Only buffering start and end change state; other info codes are accepted and
                // ignored.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mIsBuffering = true;
                    dispatch(new Event() {
                        @Override
                        public void on(VideoPlayerControllerListener listener) {
                            listener.onBuffering();
                        }
                    });
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mIsBuffering = false;
                }
                return true;
            }
        });
        mPlayer.setOnBufferingUpdateListener(new IPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IPlayer player, int percent) {
                // Widened to long before multiplying: 25,000,000 ms × 100 would pass the int
                // range, while 7,200,000 ms at 50 percent gives 3,600,000 ms; an unknown duration
                // of -1 gives 0.
                final int playableMs = (int) ((long) Math.max(0, mDuration) * percent / 100);
                dispatch(new Event() {
                    @Override
                    public void on(VideoPlayerControllerListener listener) {
                        listener.onPlayableRangeUpdated(playableMs);
                    }
                });
            }
        });
    }

    /**
     * An error of the player becomes the message of the error dialog: the player's own detail
     * when it gives one, else the unsupported file message or the generic one.
     */
    private Bundle createErrorArgs(ErrorDetail detail, int extra) {
        Bundle args = new Bundle();
        // The player's detail is used only when its message is not empty; a title alone does not
        // count.
        if (detail != null && !TextUtils.isEmpty(detail.getMessage())) {
            args.putString("error_title", detail.getTitle());
            args.putString("error_message", detail.getMessage());
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                || extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            args.putString("error_message",
                    mContext.getString(R.string.mv_dialog_body_unsupported_file_txt));
        } else {
            args.putString("error_message",
                    mContext.getString(R.string.video_playback_error_generic_failure_txt));
        }
        return args;
    }

    /**
     * Reads the current item's metadata and prepares the player with it, synchronously.
     */
    private Bundle prepareCurrentItem() {
        // Cleared first so that while preparing, and after a failure, commands are ignored and
        // queries report not playing and a duration of -1.
        mIsPrepared = false;
        mIsPlaying = false;
        mDuration = -1;
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onLoadingVideo();
            }
        });
        Uri uri = mPlaylist.getContentUri();
        if (uri == null) {
            // MEDIA_ERROR_UNKNOWN matches neither unsupported code, so an item with no content URI
            // gets the generic failure message.
            return createErrorArgs(null, MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
        VideoMetadata metadata = new ExternalDataGetCallable(mContext, uri).call();
        // Playlist details fill or override the read metadata: the title only when the playlist
        // has one, the MIME type only when none was read.
        metadata.setTrackNumber(mPlaylist.getPosition());
        metadata.setNumOfAllTracks(mPlaylist.getCount());
        metadata.setDatabaseId(ContentUris.parseId(uri));
        if (!TextUtils.isEmpty(mPlaylist.getTitle())) {
            metadata.setTitle(mPlaylist.getTitle());
        }
        if (metadata.getMimeType() == null) {
            metadata.setMimeType(mPlaylist.getMimeType());
        }
        // Published before prepare, so getVideoMetadata returns the new item even if prepare then
        // fails.
        mVideoMetadata = metadata;
        try {
            mPlayer.setDataSource(mContext, uri);
            // When not playing on this device the player gets no display and does not keep the
            // screen on.
            mPlayer.setDisplay(mIsPlayingOnDevice ? mSurfaceHolder : null);
            mPlayer.setScreenOnWhilePlaying(mIsPlayingOnDevice);
            mPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            Logger.w("cannot prepare " + uri, e);
            // An IOException is reported as an unsupported file, any runtime failure as the
            // generic error.
            return createErrorArgs(null, e instanceof IOException
                    ? MediaPlayer.MEDIA_ERROR_UNSUPPORTED : MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
        mIsPrepared = true;
        mHasError = false;
        // The duration is read only after a successful prepare; width and height replace the
        // metadata's own only when both are positive, as an item with no video track may report 0.
        mDuration = mPlayer.getDuration();
        metadata.setDuration(mDuration);
        int width = mPlayer.getVideoWidth();
        int height = mPlayer.getVideoHeight();
        if (width > 0 && height > 0) {
            metadata.setWidth(width);
            metadata.setHeight(height);
        }
        // Copied to a final local so the posted event carries this item's duration even if a later
        // track change rewrites mDuration first.
        final int duration = mDuration;
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onDurationChange(duration);
            }
        });
        return null;
    }

    /**
     * Moves to another item. The new item plays when asked, or when the old one was playing.
     */
    private void changeTrack(int position, boolean play) {
        // Captured before stopWindingNow, which may restart the player or clear mIsPlaying.
        boolean wasPlaying = mIsPlaying;
        stopWindingNow();
        stopProgress();
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onTrackChangeStarted();
            }
        });
        // Reset puts the player back to idle so prepareCurrentItem can give it a new data source.
        mPlayer.reset();
        mPlaylist.setPosition(position);
        Bundle error = prepareCurrentItem();
        if (error != null) {
            // A failed item is reported as a playback error and the controller stays unprepared at
            // the new position, with the do methods ignoring commands until another track change.
            notifyError(error);
            return;
        }
        final VideoMetadata metadata = mVideoMetadata;
        final int duration = mDuration;
        // Sent before onTrackChanged: clients rebuild their views for the new item while they
        // still count the track as changing, and leave the playback to the player.
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                // The item counts as video when it has a width or a MIME type starting with
                // video/; an audio/mp4 item with no width counts as not video.
                listener.onPlaybackReady(metadata, metadata.getWidth() > 0
                        || (metadata.getMimeType() != null
                                && metadata.getMimeType().startsWith("video/")),
                        true, 0, duration);
            }
        });
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onTrackChanged(metadata);
            }
        });
        // Example: nextTrack passes false, so the next item starts only if the old one was
        // playing; completion passes true, so it always starts.
        if (play || wasPlaying) {
            doPlay();
        }
    }

    private void onPlaybackCompleted() {
        mIsPlaying = false;
        stopProgress();
        // The progress is pinned to the end so clients show the whole item as played, or 0 when
        // the duration is unknown.
        notifyProgress(Math.max(0, mDuration));
        UserSetting setting = UserSetting.getInstance(mContext);
        // Until the user setting is loaded play-one is assumed, which ends in onPlaybackFinished.
        UserSetting.PlayMode playMode = setting.isLoaded()
                ? setting.getPlayMode() : UserSetting.PlayMode.PLAY_MODE_ONE;
        // The sequence modes move between items only when the seed allows it and there are at
        // least two items.
        boolean isSequence = mPlaylistSeed.getParams().canSequencePlay()
                && mPlaylist.getCount() > 1;
        switch (playMode) {
            case PLAY_MODE_ONE_REPEAT:
                mPlayer.seekTo(0);
                doPlay();
                return;
            case PLAY_MODE_SEQUENTIAL:
                // Example: 3 items at position 2 have no next, so the loop falls through to
                // onPlaybackFinished.
                if (isSequence && mPlaylist.getPosition() + 1 < mPlaylist.getCount()) {
                    changeTrack(mPlaylist.getPosition() + 1, true);
                    return;
                }
                break;
            case PLAY_MODE_SEQUENTIAL_REPEAT:
                if (isSequence) {
                    // Wraps around: with 3 items, position 2 goes to (2 + 1) % 3 = 0.
                    changeTrack((mPlaylist.getPosition() + 1) % mPlaylist.getCount(), true);
                } else {
                    mPlayer.seekTo(0);
                    doPlay();
                }
                return;
            default:
                break;
        }
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onPlaybackFinished();
            }
        });
    }

    private void onSeekCompleted() {
        // Seeks made by winding steps complete here too; they are skipped so they neither resume
        // playback nor report a stop.
        if (mIsWinding) {
            return;
        }
        // Set by doSeek when it paused playback to seek; playback resumes only once the seek has
        // landed.
        if (mResumeAfterSeek) {
            mResumeAfterSeek = false;
            mPlayer.start();
        }
        final int position = getPosition();
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onStopSeek(position);
            }
        });
        notifyProgress(position);
    }

    private int getPosition() {
        // Gives 0 rather than asking a player that is not prepared.
        return mIsPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    private void stopProgress() {
        mHandler.removeCallbacks(mProgressRunnable);
    }

    private void doPlay() {
        if (!mIsPrepared || mIsReleased) {
            return;
        }
        mPlayer.start();
        mIsPlaying = true;
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onPlaybackStarted();
            }
        });
        // Removing first keeps a single progress loop when play is called while already playing.
        stopProgress();
        mHandler.post(mProgressRunnable);
    }

    /**
     * Reports the paused state even when nothing was playing, so that clients show it.
     */
    private void doPause() {
        if (!mIsPrepared || mIsReleased) {
            // After an error clients still get a paused event so their controls leave the playing
            // state; otherwise an unprepared controller reports nothing.
            if (mHasError) {
                dispatch(new Event() {
                    @Override
                    public void on(VideoPlayerControllerListener listener) {
                        listener.onPlaybackPaused();
                    }
                });
            }
            return;
        }
        // Only a playing player is paused; a paused one is reported again with no player call.
        if (mIsPlaying) {
            mPlayer.pause();
        }
        mIsPlaying = false;
        // Dropping the flag stops a seek still in flight from restarting playback after this
        // pause.
        mResumeAfterSeek = false;
        stopProgress();
        notifyProgress(getPosition());
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onPlaybackPaused();
            }
        });
    }

    private void doSeek(int msec) {
        if (!mIsPrepared || mIsReleased) {
            return;
        }
        // Kept within 0 and the duration, or only above 0 when the duration is unknown: with
        // 60000, a target of 75000 becomes 60000 and -3000 becomes 0.
        int position = Math.max(0, mDuration > 0 ? Math.min(msec, mDuration) : msec);
        // Only the first seek of a run pauses; later seeks find mResumeAfterSeek set and just
        // seek, and the first completed seek resumes playback.
        if (mIsPauseBeforeSeek && mIsPlaying && !mResumeAfterSeek) {
            mPlayer.pause();
            mResumeAfterSeek = true;
        }
        mPlayer.seekTo(position);
    }

    private void doFlash(final boolean isForward) {
        if (!mIsPrepared || mIsReleased) {
            return;
        }
        // 10 s is 10000 ms; backward from 5000 the target -5000 is clamped to 0 in doSeek.
        int step = FLASH_SKIP_SECONDS * 1000;
        doSeek(getPosition() + (isForward ? step : -step));
        // Reported without waiting for the seek to complete; the second argument is true for a
        // backward skip.
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onFlashCompleted(FLASH_SKIP_SECONDS, !isForward);
            }
        });
    }

    private void doStartWinding(final boolean isForward) {
        if (!mIsPrepared || mIsReleased || mIsWinding) {
            return;
        }
        // mIsPlaying stays true while a playing item winds, so isPlaying still reports playback;
        // only the player and the progress loop stop.
        mWasPlayingBeforeWinding = mIsPlaying;
        if (mIsPlaying) {
            mPlayer.pause();
            stopProgress();
        }
        mIsWinding = true;
        mIsWindingForward = isForward;
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onStartWinding(WINDING_SPEED, isForward);
            }
        });
        mHandler.post(mWindingRunnable);
    }

    /**
     * Ends winding, playing on when playback was running before it.
     */
    private void stopWindingNow() {
        if (!mIsWinding) {
            return;
        }
        mIsWinding = false;
        mHandler.removeCallbacks(mWindingRunnable);
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onStopWinding();
            }
        });
        // Playback resumes only if it ran before and the item is still prepared; an error during
        // winding leaves it stopped.
        if (mWasPlayingBeforeWinding && mIsPrepared) {
            mPlayer.start();
            mHandler.post(mProgressRunnable);
        } else {
            mIsPlaying = false;
        }
    }

    /**
     * Releases the player, on the service's thread, and tells the listeners.
     */
    void release() {
        // A second call returns at once, so listeners hear onRelease only once.
        if (mIsReleased) {
            return;
        }
        mIsReleased = true;
        mIsPrepared = false;
        mIsPlaying = false;
        mIsWinding = false;
        mHandler.removeCallbacks(mWindingRunnable);
        stopProgress();
        // Player and playlist are null when open never ran, and the player is also null if
        // building the playlist threw.
        if (mPlayer != null) {
            mPlayer.release();
        }
        if (mPlaylist != null) {
            mPlaylist.close();
        }
        dispatch(new Event() {
            @Override
            public void on(VideoPlayerControllerListener listener) {
                listener.onRelease();
            }
        });
    }

    /**
     * @return true if playing, read on the service's thread.
     */
    boolean isPlayingNow() {
        // DetachTask and ReleaseTask use this to decide whether a controller with no client is
        // kept.
        return mIsPlaying || (mIsWinding && mWasPlayingBeforeWinding);
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public PlaylistSeed getPlaylistSeed() {
        return mPlaylistSeed;
    }

    @Override
    public int getPlayerControllerId() {
        return mPlayerControllerId;
    }

    @Override
    public void addListener(VideoPlayerControllerListener listener) {
        // A null or already added listener is ignored, so each listener hears each event once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(VideoPlayerControllerListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void play() throws RemoteException {
        post(new Runnable() {
            @Override
            public void run() {
                stopWindingNow();
                doPlay();
            }
        });
    }

    @Override
    public void pause() throws RemoteException {
        post(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag before stopWindingNow makes it leave playback stopped instead
                // of restarting the player.
                if (mIsWinding) {
                    mWasPlayingBeforeWinding = false;
                    stopWindingNow();
                }
                doPause();
            }
        });
    }

    @Override
    public void seekTo(final int msec) {
        post(new Runnable() {
            @Override
            public void run() {
                doSeek(msec);
            }
        });
    }

    @Override
    public void nextTrack() throws RemoteException {
        post(new Runnable() {
            @Override
            public void run() {
                // Ignored on the last item or while nothing is prepared; unlike sequential repeat
                // it never wraps.
                if (mIsPrepared && !mIsReleased
                        && mPlaylist.getPosition() + 1 < mPlaylist.getCount()) {
                    changeTrack(mPlaylist.getPosition() + 1, false);
                }
            }
        });
    }

    @Override
    public void prevTrack() throws RemoteException {
        post(new Runnable() {
            @Override
            public void run() {
                // Ignored on the first item or while nothing is prepared.
                if (mIsPrepared && !mIsReleased && mPlaylist.getPosition() > 0) {
                    changeTrack(mPlaylist.getPosition() - 1, false);
                }
            }
        });
    }

    @Override
    public void setPlaylistPosition(final int position, final SurfaceHolderWrapper surfaceHolder) {
        post(new Runnable() {
            @Override
            public void run() {
                // Positions outside the playlist are dropped; a null wrapper keeps the current
                // surface.
                if (mIsReleased || position < 0 || position >= mPlaylist.getCount()) {
                    return;
                }
                if (surfaceHolder != null) {
                    mSurfaceHolder = surfaceHolder.getSurfaceHolder();
                }
                // For the item already prepared only the display is swapped, so playback keeps its
                // place; any other position changes the item without forcing play.
                if (position == mPlaylist.getPosition() && mIsPrepared) {
                    mPlayer.setDisplay(mIsPlayingOnDevice ? mSurfaceHolder : null);
                } else {
                    changeTrack(position, false);
                }
            }
        });
    }

    @Override
    public void flash(final boolean isForward) {
        post(new Runnable() {
            @Override
            public void run() {
                doFlash(isForward);
            }
        });
    }

    @Override
    public void startWinding(final boolean isForward) {
        post(new Runnable() {
            @Override
            public void run() {
                doStartWinding(isForward);
            }
        });
    }

    @Override
    public void stopWinding() {
        post(new Runnable() {
            @Override
            public void run() {
                stopWindingNow();
            }
        });
    }

    @Override
    public void setProgressRefreshInterval(final int intervalMs) {
        post(new Runnable() {
            @Override
            public void run() {
                // Values below 1 become 1, so 0 or a negative interval still leaves 1 ms between
                // ticks; the new value applies from the next tick.
                mProgressRefreshInterval = Math.max(1, intervalMs);
            }
        });
    }

    @Override
    public void requestStreamMetadata() {
        post(new Runnable() {
            @Override
            public void run() {
                VideoMetadata metadata = mVideoMetadata;
                if (metadata == null) {
                    return;
                }
                // Width and height come from the player while an item is prepared, else 0; the
                // title comes from the stored metadata.
                final StreamMetadata streamMetadata = new StreamMetadata(metadata.getTitle());
                streamMetadata.setWidth(mIsPrepared ? mPlayer.getVideoWidth() : 0);
                streamMetadata.setHeight(mIsPrepared ? mPlayer.getVideoHeight() : 0);
                dispatch(new Event() {
                    @Override
                    public void on(VideoPlayerControllerListener listener) {
                        listener.onRequestStreamMetadataCompleted(streamMetadata);
                    }
                });
            }
        });
    }

    @Override
    public boolean isPlaying() throws RemoteException {
        // Read without posting, so it can lag commands still waiting on the player's looper.
        return mIsPlaying;
    }

    @Override
    public boolean isBuffering() {
        return mIsBuffering;
    }

    @Override
    public int getDuration() {
        // -1 until an item is prepared and again from the start of each track change until the new
        // item is ready.
        return mDuration;
    }

    @Override
    public VideoMetadata getVideoMetadata() {
        return mVideoMetadata;
    }

    /**
     * Playback runs at the normal speed; winding moves by seeks.
     */
    @Override
    public float getPlaySpeed() throws RemoteException {
        return 1f;
    }

    @Override
    public int getAudioSessionId() {
        // 0 while no item is prepared or after release, without asking the player.
        return mIsPrepared && !mIsReleased ? mPlayer.getAudioSessionId() : 0;
    }
}
