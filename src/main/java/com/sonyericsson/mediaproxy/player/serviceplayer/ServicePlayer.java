package com.sonyericsson.mediaproxy.player.serviceplayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.sonyericsson.mediaproxy.player.ErrorDetail;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.SelectedTrack;
import com.sonyericsson.mediaproxy.player.TrackInfo;
import com.sonyericsson.mediaproxy.player.common.Method;
import com.sonyericsson.mediaproxy.player.common.PlayerNotifier;
import com.sonyericsson.mediaproxy.player.common.State;
import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Class providing external APIs to control media playback using MediaProxyPlayer service.
 */
public class ServicePlayer implements IPlayer {

    private static final boolean DOLOGGING = false;

    private static final String HANDLER_THREAD_NAME = "ServicePlayerConnectionCtrl";
    private static final String SERVICE_PLAYER_ID_PREFIX = "ServicePlayer_";

    private static final int TIMEOUT = 60 * 1000;
    private static final int RELEASE_TIMEOUT = 5 * 1000;
    private static final int REFRESH_POSITION_PERIOD = 500;
    private static final int SEEK_COMPLETE_THRESHOLD = 1000;

    private final PlayerNotifier mNotifier;
    private final Synchronizer mSynchronizer;
    private final PositionMgr mPositionMgr;
    private final Intent mServiceStartIntent;
    private final Bundle mBundle;

    private Context mContext;
    private IPlayerService mPlayerService;
    private enum WaitResult {
        /** The wait was success. */
        Success,
        /** The player service is already released. Thus the caller has to end the waiting. */
        AlreadyReleased,
        /** Waiting was interrupted. */
        Timeout,
        /** No state was received in time. */
        Error,
    }

    private Uri mUri;
    private String mPlayerId;
    private State mState;
    private ErrorDetail mErrorDetail;
    private SurfaceHolder mSurfaceHolder;
    private Handler mHandler;
    private HandlerThread mThread;
    private boolean mIsBuffering;
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;

    /**
     * Constructor of ServicePlayer.
     * @param context ApplicationContext of the application which uses ServicePlayer.
     * @param bundle bundle to be handed over to the actual player.
     * @param actionName value of action in the player intent-filter.
     * @param packageName package name of the player's implementation of {@code MediaProxyPlayerService}.
     * @param className class name of the player's implementation of {@code MediaProxyPlayerService}
     *            .
     */
    public ServicePlayer(Context context, Bundle bundle, String actionName,
            String packageName, String className) {
        mBundle = bundle;
        mPlayerId = SERVICE_PLAYER_ID_PREFIX + SystemClock.elapsedRealtime();
        mSynchronizer = new Synchronizer();
        mNotifier = new PlayerNotifier(this);
        mState = State.Idle;
        mPositionMgr = new PositionMgr();
        mServiceStartIntent = new Intent(actionName);
        mServiceStartIntent.setComponent(new ComponentName(packageName, className));
    }

    private void notifyBufferingStart() {
        if (mIsBuffering) {
            return;
        }

        mNotifier.notifyInfo(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        mIsBuffering = true;
    }

    private void notifyBufferingEnd() {
        if (!mIsBuffering) {
            return;
        }
        mNotifier.notifyInfo(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        mIsBuffering = false;
    }

    private void notifySeekComplete() {
        notifyBufferingEnd();
        mNotifier.notifySeekComplete();
    }

    private void refreshPositionDelayed() {
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(WorkHandler.MSG_REFRESH_POSITION,
                    REFRESH_POSITION_PERIOD);
        }
    }

    /**
     * Starts or resumes playback.
     * @exception IllegalStateException PlayerService does not exist or playback is not prepared.
     */
    @Override
    public void start() {
        if (!mState.isValid(Method.Start)) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("start() is not valid in this state.");
        }
        if (mPlayerService == null) {
            throw new IllegalStateException("player is not created.");
        }
        try {
            mSynchronizer.setWaitForPlaying();
            mPlayerService.play();
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }
        stayAwake(true);
        WaitResult waitResult = mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING", TIMEOUT);
        if (!waitResult.equals(WaitResult.Success)) {
            stayAwake(false);
            throw new IllegalStateException("start() is not valid in this state.");
        }
        boolean justStarted = mState.equals(State.Prepared);
        mPositionMgr.start();
        changeStateAndWakeMode(State.Started);
        if (!justStarted && mPositionMgr.isSeeking()) {
            notifyBufferingStart();
            refreshPositionDelayed();
        }
    }

    /**
     * Seeks to specified time position. The current playback position can be retrieved using
     * {@link #getCurrentPosition()}, which may be helpful for controlling the Display seek bar.
     * @param msec the offset in milliseconds from the start to seek to.
     * @exception IllegalStateException PlayerService does not exist or playback is not prepared.
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (!mState.isValid(Method.SeekTo)) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("seekTo() is not valid in this state.");
        }
        if (mPlayerService == null) {
            throw new IllegalStateException("player is not created.");
        }

        mPositionMgr.seek(msec);
    }

    /**
     * Stops playback if playback is being performed. If playback is stopped, {@link #prepare()}
     * must be called to prepare the playback again.
     * @exception IllegalStateException PlayerService does not exist or preparation is not done.
     */
    @Override
    public void stop() throws IllegalStateException {
        if (!mState.isValid(Method.Stop)) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("stop() is not valid in this state.");
        }
        if (mPlayerService == null) {
            throw new IllegalStateException("ServicePlayer is not created.");
        }
        try {
            mSynchronizer.setWaitForPaused();
            mPlayerService.pause();
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }
        removeMsgRefreshPosition();
        WaitResult waitResult = mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED", TIMEOUT);
        if (waitResult.equals(WaitResult.Success)) {
            mPositionMgr.stop();
            changeStateAndWakeMode(State.Stopped);
        } else if (waitResult.equals(WaitResult.AlreadyReleased)) {
            mPositionMgr.stop();
            changeStateAndWakeMode(State.End);
        }
    }

    /**
     * Pauses playback. Call start() to resume.
     * @exception IllegalStateException PlayerService does not exist or preparation is not done.
     */
    @Override
    public void pause() throws IllegalStateException {
        if (!mState.isValid(Method.Pause)) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("pause() is not valid in this state.");
        }
        if (mPlayerService == null) {
            throw new IllegalStateException("ServicePlayer is not created.");
        }
        if (State.Paused.equals(mState)) {
            return;
        }

        try {
            mSynchronizer.setWaitForPaused();
            mPlayerService.pause();
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }
        removeMsgRefreshPosition();
        WaitResult waitResult = mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED", TIMEOUT);
        if (waitResult.equals(WaitResult.Success)) {
            mPositionMgr.stop();
            changeStateAndWakeMode(State.Paused);
        } else if (waitResult.equals(WaitResult.AlreadyReleased)) {
            mPositionMgr.stop();
            changeStateAndWakeMode(State.End);
        }
    }

    /**
     * Releases resources associated with this player object.
     */
    @Override
    public void release() {
        releasePlayerService();
        changeStateAndWakeMode(State.End);
        mNotifier.clear();
        mErrorDetail = null;
    }

    /**
     * Resets the player to its uninitialized state. After reset(), you can call
     * {@link #setDataSource(Context, Uri)} again. This releases the currently bound player service.
     */
    @Override
    public void reset() {
        releasePlayerService();
        changeStateAndWakeMode(State.Idle);
        mErrorDetail = null;
    }

    /**
     * Prepares the player for playback, synchronously.
     * @throws IOException if the media could not be buffered.
     * @exception IllegalStateException PlayerService does not exist or data source is not
     *                specified.
     */
    @Override
    public void prepare() throws IOException, IllegalStateException {
        prepare(0);
    }

    private void prepare(int position) throws IOException, IllegalStateException {
        if (!mState.isValid(Method.Prepare)) {
            throw new IllegalStateException("prepare() is not valid in this state.");
        }
        if (mUri == null) {
            throw new IllegalStateException("Data source is not set.");
        }
        if (mPlayerService == null) {
            throw new IllegalStateException("ServicePlayer is not created.");
        }

        try {
            mSynchronizer.setWaitForPlaying();
            mPlayerService.open(mUri, 0, position, true, mBundle);
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }
        WaitResult waitResult = mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_OPENED", TIMEOUT);
        if (waitResult.equals(WaitResult.Success)) {
            changeStateAndWakeMode(State.Prepared);
            mPositionMgr.setDuration(getDuration());
        } else {
            if (waitResult.equals(WaitResult.AlreadyReleased)) {
                changeStateAndWakeMode(State.End);
            }
            throw new IllegalStateException("prepare() is not valid in this state.");
        }
    }

    /**
     * Prepares the player for playback, synchronously. Track selection is not supported, so the
     * given tracks are ignored.
     * @param selectedVideoTrack ignored.
     * @param selectedAudioTrack ignored.
     * @return {@code SelectedTrack.UNSELECTED}.
     * @throws IOException if the media could not be buffered.
     * @exception IllegalStateException PlayerService does not exist or data source is not
     *                specified.
     */
    @Override
    public SelectedTrack[] prepare(SelectedTrack selectedVideoTrack,
                                   SelectedTrack selectedAudioTrack)
                                           throws IOException, IllegalStateException {
        prepare(0);
        return SelectedTrack.UNSELECTED;
    }

    /**
     * This type of prepare with seek.
     * @param selectedVideoTrack don't care for service player.
     * @param selectedAudioTrack don't care for service player.
     * @param initialSeekTime position to start prepareAndSeek.
     * @return {@code SelectedTrack.UNSELECTED}.
     * @throws IOException if the media could not be buffered
     * @exception IllegalStateException PlayerService does not exist or data source is not
     *                specified
     */
    @Override
    public SelectedTrack[] prepareAndSeek(SelectedTrack selectedVideoTrack,
            SelectedTrack selectedAudioTrack, int initialSeekTime)
                    throws IOException, IllegalStateException {
        prepare(initialSeekTime);
        return SelectedTrack.UNSELECTED;
    }

    /**
     * Not supported.
     * @param selectedVideoTrack a video track to be selected.
     * @param selectedAudioTrack an audio track to be selected.
     * @exception UnsupportedOperationException ServicePlayer does not support prepareAsync method.
     */
    @Override
    public void prepareAsync(SelectedTrack selectedVideoTrack, SelectedTrack selectedAudioTrack)
            throws IOException, IllegalStateException {
        throw new UnsupportedOperationException(
                "prepareAsync is not supported.");
    }

    /**
     * Not supported.
     * @exception UnsupportedOperationException ServicePlayer does not support prepareAsync method.
     */
    @Override
    public void prepareAsync() throws IOException, IllegalStateException {
        throw new UnsupportedOperationException(
                "prepareAsync is not supported.");
    }

    /**
     * Sets the {@link SurfaceHolder} of the display. The screen is kept on while playing if
     * {@link ServicePlayer#setScreenOnWhilePlaying} was enabled.
     * @param sh SurfaceHolder to be set for the player.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
        updateSurfaceScreenOn();
    }

    /**
     * Revalidate if stay awake is needed or not.
     * @param awake the value need according to the playback mode.
     */
    private void stayAwake(boolean awake) {
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    /**
     * Keeps the screen on only while screen-on is requested and the player stays awake.
     */
    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    /**
     * Sets the data source (MediaProxyProvider protocol URI) to use and creates the PlayerService
     * connection.
     * @param context ApplicationContext of the application which uses ServicePlayer.
     * @param uri an MediaProxyProvider protocol URI path to play back video or music.
     * @exception IllegalArgumentException context or uri is null.
     * @exception IllegalStateException if it is called in an invalid state or the player could not
     *                be created.
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        if (!mState.isValid(Method.SetDataSource)) {
            throw new IllegalStateException("setDataSource() is not valid in this state.");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (uri == null) {
            throw new IllegalArgumentException("Uri must not be null.");
        }
        createPlayerService(context);
        mUri = uri;
        changeStateAndWakeMode(State.Initialized);
    }

    /**
    * Ask service player whether the method is supported by the parameter mode.
    * @param mode a method to be asked if it is supported
    * @return true if the method is supported. False, otherwise.
    */
    @Override
    public boolean isMethodSupported(Method mode) {
        boolean ret = false;
        switch(mode) {
            case Start:
            case SeekTo:
            case Stop:
            case Pause:
            case Release:
            case Reset:
            case Prepare:
            case SetDisplay:
            case SetDataSource:
            case SetPlaySpeed:
            case SetAudioStreamType:
            case GetDuration:
            case GetCurrentPosition:
            case GetVideoWidth:
            case GetVideoHeight:
            case GetAudioSessionId:
            case IsPlaying:
            case SetScreenOnWhilePlaying:
            case GetMetadata:
            case GetErrorDetail:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Track information is not available.
     * @return an empty array.
     */
    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        return TrackInfo.EMPTY_ARRAY;
    }

    private void createPlayerService(Context context) {
        ServicePlayerServiceListener listener = new ServicePlayerServiceListener() {

            @Override
            public void onPlayerDisconnected(IPlayerService service) {
                if (mPlayerService != null) {
                    ServicePlayerServiceCreator.release(mContext, mPlayerService);
                    mPlayerService = null;
                }
                mNotifier.notifyError(MediaPlayer.MEDIA_ERROR_SERVER_DIED,
                        Integer.MIN_VALUE);
            }
        };
        mPlayerService = ServicePlayerServiceCreator.create(context, mPlayerId, listener,
                mServiceStartIntent);
        if (mPlayerService == null) {
            throw new IllegalStateException("Player creation failed.");
        }

        mThread = new HandlerThread(HANDLER_THREAD_NAME);
        mThread.start();
        Looper looper = mThread.getLooper();
        if (looper == null) {
            throw new IllegalStateException("looper cannot be gotten!");
        }
        mHandler = new WorkHandler(looper);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
        filter.addAction("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYBACK_INFO");
        context.getApplicationContext().registerReceiver(mBroadcastReceiver, filter, null, mHandler);

        mContext = context;
    }

    private void releasePlayerService() {
        if (mPlayerService != null) {
            try {
                mPlayerService.release();
            } catch (RemoteException e) {
                // do nothing.
            }
            mSynchronizer.waitForState(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_RELEASED",
                    RELEASE_TIMEOUT);
        }

        if (mHandler != null) {
            mHandler.removeMessages(WorkHandler.MSG_REFRESH_POSITION);
            mHandler = null;
        }
        if (mThread != null) {
            mThread.quit();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                // do nothing.
            }
            mThread = null;
        }
        if (mPlayerService != null) {
            ServicePlayerServiceCreator.release(mContext, mPlayerService);
        }
        mPlayerService = null;
        if (mContext != null) {
            mContext.getApplicationContext().unregisterReceiver(mBroadcastReceiver);
            mContext = null;
        }
        mSynchronizer.mQueue.clear();
        mSynchronizer.mServiceState = null;
        mPositionMgr.clear();
    }

    /**
     * Not supported; does nothing.
     * @param streamType the audio stream type.
     */
    @Override
    public void setAudioStreamType(int streamType) {
        // do nothing
    }

    /**
     * Un-muting is accepted and does nothing; muting is not supported.
     * @param mute: if true, mute the media player; if false, un-mute.
     * @exception UnsupportedOperationException if mute is true.
     */
    @Override
    public void setMute(boolean mute) {
        if (mute) {
            throw new UnsupportedOperationException("ServicePlayer dose not support mute");
        }
        // do nothing
    }

    /**
     * Retrieves the duration of the media.
     * @return The duration of the media in milliseconds, or 0 if it is called in an invalid state.
     * @exception IllegalStateException PlayerService does not exist.
     */
    @Override
    public int getDuration() {
        if (!mState.isValid(Method.GetDuration)) {
            Log.w("MediaProxyPlayer", "invalid state for getDuration() : " + mState.name());
            changeStateAndWakeMode(State.Error);
            mNotifier.notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1083);
            return 0;
        }
        if (mPlayerService == null) {
            throw new IllegalStateException("ServicePlayer is not created.");
        }
        try {
            return mPlayerService.getDuration();
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * Retrieves the current position in the media file. In the case that a seek operation is in
     * progress, the interpolated position is returned, but the real position will appear when the
     * seeking is completed. The Activity can get the seek completion notification by
     * OnSeekCompleteListener registered.
     * @return Current position in milliseconds, or 0 if it is called in an invalid state.
     * @exception IllegalStateException PlayerService does not exist.
     */
    @Override
    public int getCurrentPosition() {
        if (!mState.isValid(Method.GetCurrentPosition)) {
            Log.w("MediaProxyPlayer", "invalid state for getCurrentPosition() : "
                    + mState.name());
            mNotifier.notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1083);
            return 0;
        }
        if (mPlayerService == null) {
            throw new IllegalStateException("ServicePlayer is not created.");
        }
        return mPositionMgr.getCurrentPosition();
    }

    /**
     * Not supported; does nothing.
     * @param index index of the track.
     */
    @Override
    public void selectTrack(int index) throws IllegalStateException {
    }

    /**
     * Not supported; does nothing.
     * @param index index of the track.
     */
    @Override
    public void deselectTrack(int index) throws IllegalStateException {
    }

    /**
     * Not supported.
     * @return always 0.
     */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    /**
     * Not supported.
     * @return always 0.
     */
    @Override
    public int getVideoHeight() {
        return 0;
    }

    /**
     * Checks whether the player is playing.
     * @return true if currently playing, false otherwise.
     * @exception IllegalStateException if it is called in an invalid state
     */
    @Override
    public boolean isPlaying() {
        if (!mState.isValid(Method.IsPlaying)) {
            throw new IllegalStateException("isPlaying() is not valid in this state.");
        }
        return mState.equals(State.Started);
    }

    /**
     * Not supported.
     * @return always 0.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Not supported; does nothing.
     * @param playSpeed playback speed.
     */
    @Override
    public void setPlaySpeed(float playSpeed) throws IllegalStateException {
        // do nothing
    }

    /**
     * Not supported; does nothing.
     * @param mode Video scaling mode
     */
    @Override
    public void setVideoScalingMode(int mode) {
        // do nothing
    }

    /**
     * Not supported; does nothing.
     * @param surface The {@link SurfaceHolder} to use for subtitle display.
     */
    @Override
    public void setSubtitleSurfaceHolder(SurfaceHolder surface) {
        // do nothing
    }

    /**
     * Sets whether the screen is kept on while playing.
     * @param screenOn true to keep the screen on while playing.
     * @exception IllegalStateException if it is called in an invalid state
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (!mState.isValid(Method.SetScreenOnWhilePlaying)) {
            throw new IllegalStateException("setScreenOnWhilePlaying() is not valid in this state.");
        }
        mScreenOnWhilePlaying = screenOn;
        updateSurfaceScreenOn();
    }

    /**
     * Get error detail caused by the player. You can use this method when you are notified that
     * there has been an error in the player. This ErrorDetail doesn't cover the crashed player
     * case, so you have to check that the player is succesfully finished it's work or not.
     * @return ErrorDetail of the error, or {@code null} if none was received.
     * @exception IllegalStateException if it is called in an invalid state
     */
    @Override
    public ErrorDetail getErrorDetail() {
        if (!mState.isValid(Method.GetErrorDetail)) {
            throw new IllegalStateException("getErrorDetail() is not valid in this state.");
        }

        return mErrorDetail;
    }

    /**
     * Register a callback to be invoked when the end of a media source has been reached during
     * playback.
     * @param listener the callback that will be run
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mNotifier.setOnCompletionListener(listener);
    }

    /**
     * Register a callback to be invoked when the buffering status is updated.
     * @param listener the callback that will be run
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mNotifier.setOnBufferingUpdateListener(listener);
    }

    /**
     * Register a callback to be invoked to communicate some info.
     * @param listener the callback that will be run.
     */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mNotifier.setOnInfoListener(listener);
    }

    /**
     * Register a callback to be invoked when a seek operation has been completed.
     * @param listener the callback that will be run
     */
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mNotifier.setOnSeekCompleteListener(listener);
    }

    /**
     * Register a callback to be invoked when the video size is know or updated.
     * @param listener the callback that will be run.
     */
    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mNotifier.setOnVideoSizeChangedListener(listener);
    }

    /**
     * Register a callback to be invoked when an error has happened during an asynchronous
     * operation.
     * @param listener the callback that will be run
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mNotifier.setOnErrorListener(listener);
    }

    /**
     * Register a callback to be invoked when a media source is ready for playback.
     * @param listener the callback that will be run
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mNotifier.setOnPreparedListener(listener);
    }

    /**
     * Register a callback to be invoked when previous playback is finished and playback is
     * automatically started for the next media.In other words playback is started even when the
     * previous playback is finished.
     * @param listener the callback that will be run
     */
    @Override
    public void setOnAutoStartedListener(OnAutoStartedListener listener) {
        mNotifier.setOnAutoStartedListener(listener);
    }

    /**
     * Register a callback to be invoked when previous playback is finished and playback for next
     * video is not started automatically. Play back is ended after getting the call from this
     * listener as player is in paused states.
     * @param listener the callback that will be run
     */
    @Override
    public void setOnAutoPausedListener(OnAutoPausedListener listener) {
        mNotifier.setOnAutoPausedListener(listener);
    }

    /**
     * This method can not change Error State. It can only be changed to Idle or End in case of
     * Error State.
     */
    private void changeStateAndWakeMode(State state) {
        if (!State.Started.equals(state)) {
            stayAwake(false);
        }
        changeState(state);
    }

    private synchronized void changeState(State state) {
        if (state == null) {
            throw new IllegalArgumentException("State must not be null.");
        }

        if (State.Error.equals(mState)) {
            switch(state) {
                case Idle:
                case End:
                    break;
                default:
                    return;
            }
        }
        mState = state;
    }

    private int getRealPlaybackPosition() {
        IPlayerService playerService = mPlayerService;
        if (playerService == null) {
            return 0;
        }
        int playbackPosition = 0;
        try {
            playbackPosition = playerService.getPlaybackPosition();
        } catch (RemoteException e) {
            // do nothing
        }
        return playbackPosition;
    }

    private void removeMsgRefreshPosition() {
        Handler handler = mHandler;
        if (handler != null) {
            handler.removeMessages(WorkHandler.MSG_REFRESH_POSITION);
        }
    }

    /**
     * Not supported; does nothing.
     * @param listener the callback that will be run
     */
    @Override
    public void setOnDurationChangedListener(OnDurationChangedListener listener) {
        // do nothing
    }

    private class PositionMgr {
        private static final int INVALID_TIME = -1;

        private long mStartPlayTime;
        private long mPlaybackPosition;
        private boolean mIsStopped;
        private boolean mIsSeeking;
        private int mNextSeek;
        private int mPrevPosition;
        private int mDuration;

        private PositionMgr() {
            clear();
        }

        private synchronized void clear() {
            mStartPlayTime = 0;
            mPlaybackPosition = 0;
            mIsStopped = true;
            mIsSeeking = false;
            mNextSeek = INVALID_TIME;
            mPrevPosition = 0;
        }

        private synchronized void start() {
            if (!mIsSeeking) {
                mStartPlayTime = SystemClock.elapsedRealtime();
                mPlaybackPosition = getRealPlaybackPosition();
            }
            mIsStopped = false;
        }

        private synchronized void stop() {
            if (!mIsStopped) {
                mPlaybackPosition += SystemClock.elapsedRealtime() - mStartPlayTime;
                mStartPlayTime = 0;
                mIsStopped = true;
            }
        }

        private void seekActual(int msec) {
            mPrevPosition = getRealPlaybackPosition();
            if (mPlayerService == null) {
                return;
            }
            try {
                mPlayerService.setPlaybackPosition(msec);
            } catch (RemoteException e) {
                throw new IllegalStateException("RemoteException received.");
            }
            mPlaybackPosition = msec;
            if (mState.equals(State.Started) && !mIsSeeking) {
                notifyBufferingStart();
                refreshPositionDelayed();
            }
            if (mState.equals(State.Paused)) {
                notifySeekComplete();
            } else {
                mIsSeeking = true;
            }
        }

        private synchronized void seek(int msec) {
            if (mIsSeeking) {
                mNextSeek = msec;
                return;
            }
            seekActual(msec);
        }

        private synchronized int getCurrentPosition() {
            int position;
            if (mIsStopped || mIsSeeking) {
                position = (int) (mPlaybackPosition);
            } else {
                position = (int) (SystemClock.elapsedRealtime() - mStartPlayTime
                        + mPlaybackPosition);
            }
            if (mDuration == -1) {
                mDuration = getDuration();
            }
            if (mDuration != -1 && mDuration < position) {
                position = mDuration;
            }
            return position;
        }

        private synchronized boolean updatePosition(int position) {
            if (!mIsSeeking) {
                mPlaybackPosition = position;
                mStartPlayTime = SystemClock.elapsedRealtime();
                return false;
            }
            if (Math.abs(position - mPrevPosition) < SEEK_COMPLETE_THRESHOLD) {
                return false;
            }
            if (mNextSeek != INVALID_TIME) {
                seekActual(mNextSeek);
                mNextSeek = INVALID_TIME;
                return false;
            }
            mPlaybackPosition = position;
            mStartPlayTime = SystemClock.elapsedRealtime();
            mIsSeeking = false;
            return true;
        }

        private synchronized boolean isSeeking() {
            return mIsSeeking;
        }

        private synchronized void setDuration(int duration) {
            mDuration = duration;
        }
    }


    private class Synchronizer {
        private static final int NUM_OF_QUEUE = 8;

        private BlockingQueue<String> mQueue = new ArrayBlockingQueue<String>(
                NUM_OF_QUEUE, true);
        private boolean mIsWaitForPlaying;
        private boolean mIsWaitForPaused;
        private String mServiceState;

        private boolean setState(String state) {
            boolean result = false;
            try {
                mQueue.put(state);
                result = true;
            } catch (InterruptedException e) {
                // do nothing
            }
            return result;
        }

        private WaitResult waitForState(String state, long timeout) {
            WaitResult result = WaitResult.Success;
            while (!state.equals(mServiceState)) {
                if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_RELEASED"
                        .equals(mServiceState)) {
                    synchronized (this) {
                        mIsWaitForPlaying = false;
                        mIsWaitForPaused = false;
                    }
                    return WaitResult.AlreadyReleased;
                }
                try {
                    mServiceState = mQueue.poll(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    mNotifier.notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, Integer.MIN_VALUE);
                    result = WaitResult.Timeout;
                    break;
                }
                if (mServiceState == null) {
                    mNotifier.notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1005);
                    result = WaitResult.Error;
                    break;
                }
                if (mServiceState.equals(
                        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR")) {
                    result = WaitResult.Error;
                    break;
                }
            }

            if (state.equals("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING")) {
                synchronized (this) {
                    mIsWaitForPlaying = false;
                }
            } else if (state.equals(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED")) {
                synchronized (this) {
                    mIsWaitForPaused = false;
                }
            }

            return result;
        }

        private synchronized void setWaitForPlaying() {
            mIsWaitForPlaying = true;
        }

        private synchronized void setWaitForPaused() {
            mIsWaitForPaused = true;
        }

        private synchronized boolean isWaitForPlaying() {
            return mIsWaitForPlaying;
        }

        private synchronized boolean isWaitForPaused() {
            return mIsWaitForPaused;
        }
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !isMyPlayerId(intent)) {
                return;
            }
            String action = intent.getAction();
            if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE"
                    .equals(action)) {
                String state = getStateFromIntent(intent);
                if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_IDLE"
                        .equals(state)) {
                    changeStateAndWakeMode(State.PlaybackCompleted);
                    mNotifier.notifyCompletion();
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING"
                        .equals(state)) {
                    if (mState.equals(State.Started) || mSynchronizer.isWaitForPlaying()) {
                        // do nothing
                    } else {
                        mPositionMgr.start();
                        changeState(State.Started);
                        mNotifier.notifyStarted();
                        if (mPositionMgr.isSeeking()) {
                            notifyBufferingStart();
                            refreshPositionDelayed();
                        }
                        return;
                    }
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED"
                        .equals(state)) {
                    if (State.Paused.equals(mState) || mSynchronizer.isWaitForPaused()) {
                        // do nothing
                    } else {
                        removeMsgRefreshPosition();
                        mPositionMgr.stop();
                        changeState(State.Paused);
                        mNotifier.notifyPaused();
                        return;
                    }
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR"
                        .equals(state)) {
                    int agentErrorCode = intent.getIntExtra(
                            "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE",
                            0);
                    Log.d("MediaProxyPlayer", "Received error error code = " + agentErrorCode
                            + " error message = "
                            + intent.getStringExtra(
                                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE"));
                    // Only error codes 0 and 1 are reported; other codes are dropped.
                    if (agentErrorCode != 1 && agentErrorCode != 0) {
                        return;
                    }
                    removeMsgRefreshPosition();
                    changeStateAndWakeMode(State.Error);
                    setErrorDetail(intent);
                    mNotifier.notifyError(convertErrorWhat(agentErrorCode),
                            convertErrorExtra(agentErrorCode));
                }
                mSynchronizer.setState(state);
            } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYBACK_INFO"
                    .equals(action)) {
                int newPosition = intent.getIntExtra(
                        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYBACK_POSITION_CHANGED",
                        -1);
                if (mPositionMgr.updatePosition(newPosition)) {
                    notifySeekComplete();
                    removeMsgRefreshPosition();
                }
            }
        }

        private String getStateFromIntent(Intent intent) {
            String defaultValue =
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR";
            if (intent == null) {
                return defaultValue;
            }
            String value = intent.getStringExtra(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE");
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            }
            return value;
        }

        private boolean isMyPlayerId(Intent intent) {
            String playerId = intent.getStringExtra(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID");
            return (playerId != null && mPlayerId.equals(playerId));
        }

        private void setErrorDetail(Intent intent) {
            if (mErrorDetail != null) {
                return;
            }
            String errorTitle = intent.getStringExtra(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE");
            String errorMessage = intent.getStringExtra(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE");
            mErrorDetail = new ErrorDetail(errorTitle, errorMessage);
        }

        private int convertErrorWhat(int agentErrorCode) {
            return MediaPlayer.MEDIA_ERROR_UNKNOWN;
        }

        private int convertErrorExtra(int agentErrorCode) {
            int error;
            switch (agentErrorCode) {
                case 0:
                    error = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
                    break;
                default:
                    error = Integer.MIN_VALUE;
                    break;
            }
            return error;
        }

    };

    private class WorkHandler extends Handler {
        private static final int MSG_REFRESH_POSITION = 1;

        private WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_POSITION:
                handleMsgRefreshPosition();
                break;
            default:
                // do nothing
            }
            super.handleMessage(msg);
        }

        private void handleMsgRefreshPosition() {
            if (!mPositionMgr.isSeeking()) {
                return;
            }

            int newPosition = getRealPlaybackPosition();
            if (mPositionMgr.updatePosition(newPosition)) {
                notifySeekComplete();
            } else {
                if (mPositionMgr.isSeeking()) {
                    refreshPositionDelayed();
                }
            }
        }
    };

}
