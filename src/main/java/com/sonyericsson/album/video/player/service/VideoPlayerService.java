/*
 * Hosts a video player controller for clients that bind over the AIDL binder, and keeps playback
 * running in the background with media session state and a notification. Binder calls such as
 * create, attach, detach and release become PlayerServiceTask objects posted to a background
 * HandlerThread through the task handler, so player work runs off the calling thread; a new create
 * cancels any create still pending, with the binder object as the lock. The controller listener
 * feeds position, duration and state changes into the MediaPlaybackController and
 * NotificationController, and asks for a release when playback stops while no client is attached
 * or bound. Start commands from notification buttons are routed to the held controller, and
 * mIsBind together with the released listener decides when the service stops itself.
 */
package com.sonyericsson.album.video.player.service;

import android.app.Service;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.Constants;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.Capability;
import com.sonyericsson.album.video.player.PlaylistSeed;
import com.sonyericsson.album.video.player.controller.MediaButtonControl;
import com.sonyericsson.album.video.player.controller.VideoConfig;
import com.velnenor.cinemapro.common.util.media.MediaUtils;

/**
 * This service manage video player.
 */
public class VideoPlayerService extends Service {

    /**
     * Manager of VideoPlayerController.
     */
    private VideoPlayerControllerHolder mVideoPlayerControllerHolder;

    /**
     * Controller of media playback state and metadata.
     */
    private MediaPlaybackController mMediaPlaybackController;

    /**
     * Shows the playing video in the notification, whose buttons come back as start commands.
     */
    private NotificationController mNotificationController;

    /**
     * The client's intent with the playlist seed and capability it was created with: the
     * notification opens the player with it again.
     */
    private Intent mNowPlayingIntent;

    /**
     * Shared with every task that attaches, detaches or releases, and cleared first in onDestroy
     * so that background tasks stop notifying clients.
     */
    private VideoPlayerServiceListenerNotifier mServiceListenerNotifier = new VideoPlayerServiceListenerNotifier();

    /**
     * Holds saved playlist seeds by the id that savePlaylistSeed returns; entries are updated on
     * each track change and cleared when the service is destroyed.
     */
    private final PlaylistSeedHolder mPlaylistSeedHolder = new PlaylistSeedHolder();

    /**
     * Task Handle that dispatch task to background thread.
     */
    private VideoPlayerServiceTaskHandler mTaskHandler;

    /**
     * Pending create task.
     */
    private PlayerServiceTask.CreateTask mCreateTask;

    /**
     * Background thread that execute task dispatched from main thread.
     */
    private HandlerThread mHandlerThread;

    /**
     * Flag represents binding status
     */
    private boolean mIsBind;

    /**
     * Holding current position. It is reset on track change.
     */
    private int mCurrentPosition;

    /**
     * Holding duration.
     */
    private int mDuration;

    /**
     * Callback executed when service thread finish task.
     */
    private final PlayerServiceTask.CreateTask.CallbackListener mCallback = new PlayerServiceTask.CreateTask.CallbackListener() {
        @Override
        public void onExecuteDone() {
            // Service thread already finish task, so just set null for reference.
            synchronized (mBinder) {
                // Cleared under the same lock that create uses to cancel and replace the task, so
                // a task that has already finished is never cancelled.
                mCreateTask = null;
            }
        }
    };

    /**
     * Stops the service once the player is released while unbound.
     */
    private final OnPlayerReleasedListener mOnPlayerReleasedListener = new OnPlayerReleasedListener() {
        @Override
        public void onReleased() {
            // A client that has bound again since the release was requested keeps the service
            // alive; otherwise nothing holds it and it stops.
            if (!mIsBind) {
                stopSelf();
            }
        }
    };

    /**
     * Implementation class of aidl.
     */
    private final IVideoPlayerService.Stub mBinder = new IVideoPlayerService.Stub() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void create(PlaylistSeed playlistSeed, VideoConfig videoConfig,
                           boolean isPlayingOnDevice, boolean isPauseBeforeSeek,
                           MediaButtonControl mediaButtonControl,
                           VideoPlayerControllerListener clientListener,
                           VideoPlayerServiceListener serviceListener,
                           SurfaceHolderWrapper surfaceHolder, Capability capability, Intent extras)
                throws RemoteException {
            // Stays null when the client passes no surface wrapper, and the create task then
            // receives a null holder.
            SurfaceHolder holder = null;
            synchronized (mBinder) {
                // A create still waiting on the background thread is cancelled, so only the latest
                // request builds a controller.
                if (mCreateTask != null) {
                    mCreateTask.cancel();
                    mCreateTask = null;
                }
            }
            // Read once into a local because onDestroy sets the field to null; a null handler
            // means the service is being destroyed and the request is dropped.
            final VideoPlayerServiceTaskHandler taskHandler = mTaskHandler;
            if (taskHandler == null) {
                return;
            }
            if (surfaceHolder != null) {
                holder = surfaceHolder.getSurfaceHolder();
            }
            synchronized (mBinder) {
                // The task is built and posted under the binder lock, so the callback that clears
                // mCreateTask cannot interleave with this replacement.
                mCreateTask = new PlayerServiceTask.CreateTask(VideoPlayerService.this,
                                   mVideoPlayerControllerHolder, taskHandler, playlistSeed,
                                   videoConfig, clientListener, serviceListener, mServiceListenerNotifier,
                                   isPlayingOnDevice, isPauseBeforeSeek, mediaButtonControl, capability,
                                   mMediaPlaybackController, holder, mCallback, extras);
                taskHandler.sendTask(mCreateTask);
            }
            // Copying keeps later changes to the caller's intent out of the stored one; the seed
            // and capability are added so the notification can reopen the player with the same
            // playlist. Null extras leave no intent, and showNotification then passes null.
            mNowPlayingIntent = extras != null ? new Intent(extras) : null;
            if (mNowPlayingIntent != null) {
                mNowPlayingIntent.putExtra(Constants.PLAYLIST_SEED, playlistSeed);
                mNowPlayingIntent.putExtra(Constants.CAPABILITY_PREFS, capability);
            }
        }

        @Override
        public void attach(VideoPlayerServiceListener clientListener) throws RemoteException {
            // After onDestroy the handler is null and the call does nothing.
            if (mTaskHandler == null) {
                return;
            }
            mTaskHandler.sendTask(new PlayerServiceTask.AttachTask(mVideoPlayerControllerHolder,
                    clientListener, mServiceListenerNotifier));
        }

        @Override
        public void detach(VideoPlayerServiceListener clientListener) throws RemoteException {
            if (mTaskHandler == null) {
                return;
            }
            // The detach task gets the released listener, so a release that follows detaching
            // while unbound stops the service.
            mTaskHandler.sendTask(new PlayerServiceTask.DetachTask(mVideoPlayerControllerHolder,
                    clientListener, mServiceListenerNotifier, mOnPlayerReleasedListener));
        }

        @Override
        public void release() throws RemoteException {
            // true asks for an immediate release, unlike the false passed from unbind and from the
            // end of playback.
            sendReleaseTask(true);
        }

        @Override
        public int savePlaylistSeed() throws RemoteException {
            VideoPlayerController playerController = mVideoPlayerControllerHolder.getPlayerController();
            // With no controller nothing is saved and -1 is returned to the client.
            if (playerController == null) {
                return -1;
            }
            PlaylistSeed playlistSeed = playerController.getPlaylistSeed();
            return mPlaylistSeedHolder.save(playerController.getPlayerControllerId(), playlistSeed);
        }

        @Override
        public PlaylistSeed getSavedPlaylistSeed(int id) throws RemoteException {
            // Saved seeds outlive the controller but not the service, because onDestroy clears the
            // holder.
            return mPlaylistSeedHolder.get(id);
        }

        @Override
        public void removeSavedPlaylistSeed(int id) throws RemoteException {
            mPlaylistSeedHolder.remove(id);
        }
    };

    private VideoPlayerControllerListener mPlayerControllerListener
            = new VideoPlayerControllerListenerWrapper() {

        @Override
        public void onPlaybackReady(VideoMetadata metadata, boolean hasVideo, boolean hasAudio, int startMsec, int endMsec) {
            // Duration is taken as the end of the playable range: startMsec 0 and endMsec 90000
            // give 90000 for the notification.
            mDuration = endMsec;
        }

        @Override
        public void onDurationChange(int durationMs) {
            // The first item of a new controller reports its duration only here.
            mDuration = durationMs;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPlaybackStarted() {
            if (mMediaPlaybackController != null) {
                // The session metadata is refreshed with the last known position, which is 0 right
                // after a track change.
                mMediaPlaybackController.updateMetadata(mCurrentPosition);
            }
            // The notification is shown only from here; pause, error, finish and release all hide
            // it.
            showNotification();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPlaybackPaused() {
            if (mMediaPlaybackController != null) {
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_PAUSED,
                        mCurrentPosition, getPlaySpeed());
            }
            hideNotification();

            // With no attached listener or no binding nobody is watching, so the paused player is
            // released rather than left holding resources; false asks for a release that is not
            // immediate.
            if (!isAttached() || !mIsBind) {
                sendReleaseTask(false);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPlaybackError(Bundle args) {
            if (mMediaPlaybackController != null) {
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_STOPPED,
                        mCurrentPosition, getPlaySpeed());
            }
            hideNotification();

            // Same rule as for pause: an error while nobody is attached or bound releases the
            // player.
            if (!isAttached() || !mIsBind) {
                sendReleaseTask(false);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPlaybackFinished() {
            if (mMediaPlaybackController != null) {
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_STOPPED,
                        mCurrentPosition, getPlaySpeed());
            }
            hideNotification();

            // Same rule again for the end of playback.
            if (!isAttached() || !mIsBind) {
                sendReleaseTask(false);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onTrackChanged(VideoMetadata metadata) {
            VideoPlayerController controller = mVideoPlayerControllerHolder
                    .getPlayerController();
            // Missing metadata, a missing controller or a negative track number leave the saved
            // seed unchanged.
            if (controller != null && metadata != null && metadata.getTrackNumber() >= 0) {
                Uri uri = metadata.getContentUri();
                // The display name is looked up only when the metadata has a content Uri;
                // otherwise null is stored.
                mPlaylistSeedHolder.update(controller.getPlayerControllerId(),
                        metadata.getTrackNumber(), metadata.getDatabaseId(),
                        uri != null
                                ? MediaUtils.getDisplayNameMediaItem(getApplicationContext(), uri)
                                : null);
            }

            if (mMediaPlaybackController != null) {
                // The old track's final position is reported as paused before the position is
                // reset below.
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_PAUSED,
                        mCurrentPosition, getPlaySpeed());
            }

            // A new track counts from 0, so the next onPlaybackStarted reports 0 until progress
            // arrives.
            mCurrentPosition = 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStartWinding(float ratePercent, boolean isForward) {
            if (mMediaPlaybackController == null) {
                return;
            }

            // Forward and backward winding map to the two session states, both at the current
            // position and speed.
            if (isForward) {
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_FAST_FORWARDING,
                        mCurrentPosition, getPlaySpeed());
            } else {
                mMediaPlaybackController.setPlaybackState(PlaybackState.STATE_REWINDING,
                        mCurrentPosition, getPlaySpeed());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStopWinding() {
            VideoPlayerController controller = mVideoPlayerControllerHolder
                    .getPlayerController();
            if (controller == null) {
                return;
            }

            if (mMediaPlaybackController != null) {
                try {
                    // Once winding ends, the session state follows the controller's real play
                    // state; if the remote call fails the winding state is left as it was.
                    boolean isPlaying = controller.isPlaying();
                    if (isPlaying) {
                        mMediaPlaybackController.setPlaybackState(
                                PlaybackState.STATE_PLAYING, mCurrentPosition, getPlaySpeed());
                    } else {
                        mMediaPlaybackController.setPlaybackState(
                                PlaybackState.STATE_PAUSED, mCurrentPosition, getPlaySpeed());
                    }
                } catch (RemoteException e) {
                    Logger.e("Fail to get Play Status! " + e.getMessage());
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onProgressUpdated(int msec) {
            // Progress goes to both the session and the notification, whereas onStopSeek below
            // updates only the session.
            mCurrentPosition = msec;
            if (mMediaPlaybackController != null) {
                mMediaPlaybackController.setCurrentPosition(mCurrentPosition);
            }
            if (mNotificationController != null) {
                mNotificationController.updateNotificationProgress(mCurrentPosition);
            }
        }

        @Override
        public void onRelease() {
            // Releasing the player removes the notification even if it was still playing.
            hideNotification();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStopSeek(int msec) {
            mCurrentPosition = msec;
            if (mMediaPlaybackController != null) {
                mMediaPlaybackController.setCurrentPosition(mCurrentPosition);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The holder is given the listener so that controllers it holds report back to this
        // service.
        mVideoPlayerControllerHolder = new VideoPlayerControllerHolder(mPlayerControllerListener);
        mMediaPlaybackController = MediaPlaybackController.getController(this, mVideoPlayerControllerHolder);
        mNotificationController = new NotificationController(this);
        // The background thread and its handler are made only when none exists; every task posted
        // by binder calls runs on its looper.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("VideoPlayerServiceHandlerThread");
            mHandlerThread.start();
            mTaskHandler = new VideoPlayerServiceTaskHandler(this, mHandlerThread.getLooper());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear client listener first
        // After that client listener will not be notified from background thread.
        mServiceListenerNotifier.clearListeners();

        // Post destory task to background thread in order to release player.
        mTaskHandler.sendTask(new PlayerServiceTask.DestroyTask(mVideoPlayerControllerHolder, mHandlerThread));

        // The destroy task already holds the thread; with the handler null, later binder calls and
        // sendReleaseTask do nothing.
        mTaskHandler = null;
        mHandlerThread = null;

        mPlaylistSeedHolder.clear();
        // The session controller is released and dropped, so listener callbacks arriving
        // afterwards skip it.
        if (mMediaPlaybackController != null) {
            mMediaPlaybackController.release();
            mMediaPlaybackController = null;
        }
        hideNotification();
        mNotificationController = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Marks the service as bound, which blocks stopSelf in the released listener.
        mIsBind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mIsBind = false;
        // Unbinding asks for a release that is not immediate; if the player is then released while
        // still unbound, the released listener stops the service. Returning true makes the system
        // call onRebind on a later bind.
        sendReleaseTask(false);
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        // The system calls onRebind instead of onBind for a later bind, so the flag must be set
        // again here.
        mIsBind = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A missing intent, an empty action or an absent controller leave nothing to act on;
        // START_NOT_STICKY asks the system not to recreate the service for these commands after it
        // is killed.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return START_NOT_STICKY;
        }

        VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
        if (controller == null) {
            return START_NOT_STICKY;
        }

        try {
            // Actions not matched below do nothing.
            if ("com.sonyericsson.album.video.player.service.ACTION_PLAY".equals(action)) {
                controller.play();
            } else if ("com.sonyericsson.album.video.player.service.ACTION_PAUSE".equals(action)) {
                controller.pause();
            } else if ("com.sonyericsson.album.video.player.service.ACTION_NEXT_TRACK".equals(action)) {
                controller.nextTrack();
            } else if ("com.sonyericsson.album.video.player.service.ACTION_PREV_TRACK".equals(action)) {
                controller.prevTrack();
            }
        } catch (RemoteException e) {
            // Nothing to do anymore
            Logger.e("Requested command is failed! : " + e.getMessage());
        }

        return START_NOT_STICKY;
    }

    private void sendReleaseTask(boolean isReleaseNow) {
        // Release requests made after onDestroy find no handler and are dropped.
        if(mTaskHandler != null) {
            mTaskHandler.sendTask(new PlayerServiceTask.ReleaseTask(mVideoPlayerControllerHolder, isReleaseNow, mOnPlayerReleasedListener, mServiceListenerNotifier));
        }
    }

    /**
     * Shows the held controller's video in the notification, unless it may not play in the
     * background.
     */
    private void showNotification() {
        VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
        if (mNotificationController == null || controller == null) {
            return;
        }
        // Uses the duration last reported by onPlaybackReady or onDurationChange and a fresh copy
        // of the stored intent; a null result means nothing is shown.
        NotificationParams params = NotificationParams.create(controller.getVideoMetadata(),
                getApplication(), mDuration, false,
                mNowPlayingIntent != null ? new Intent(mNowPlayingIntent) : null);
        if (params != null) {
            mNotificationController.showNotification(params);
        }
    }

    private void hideNotification() {
        if (mNotificationController != null) {
            mNotificationController.hideNotification();
        }
    }

    private boolean isAttached() {
        // Whether any client counts as attached is decided from the listeners the notifier holds.
        return PlayerServiceTask.isAttached(mServiceListenerNotifier);
    }

    private float getPlaySpeed() {
        // Falls back to normal speed 1 when there is no controller or the remote call fails.
        float playSpeed = 1;
        VideoPlayerController controller = mVideoPlayerControllerHolder.getPlayerController();
        if (controller != null) {
            try {
                playSpeed = controller.getPlaySpeed();
            } catch (RemoteException e) {
                Logger.e("Fail to get Play Speed " + e.getMessage());
            }
        }
        return playSpeed;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service even during playback; onDestroy then posts the
        // destroy task.
        stopSelf();
    }

}
