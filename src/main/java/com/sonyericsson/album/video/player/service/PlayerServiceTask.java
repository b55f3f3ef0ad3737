/*
 * Holds the units of work that create, attach to, detach from, release and destroy the one player
 * controller kept in a VideoPlayerControllerHolder. Each task reads and changes the holder and the
 * listener notifier from its execute, and sends every client callback through one shared
 * main-looper handler, so tasks never call clients directly. A client counts as attached while its
 * service listener sits in the notifier, and CreateTask replaces that whole set with its own
 * client. Every release goes through releaseController, which empties the holder before releasing,
 * so later tasks find no controller.
 */
package com.sonyericsson.album.video.player.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.player.Capability;
import com.sonyericsson.album.video.player.PlaylistSeed;
import com.sonyericsson.album.video.player.controller.MediaButtonControl;
import com.sonyericsson.album.video.player.controller.VideoConfig;

/**
 * A piece of the service's work, run on the service's thread by
 * {@link VideoPlayerServiceTaskHandler}. Clients are told of the results on the main thread.
 */
abstract class PlayerServiceTask {

    /**
     * Bound to the main looper, so each runnable given to runOnMainThread runs on the main thread
     * in the order posted, after the posting task has moved on.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    abstract void execute();

    /**
     * @return true while a client is attached to the service's controller.
     */
    static boolean isAttached(VideoPlayerServiceListenerNotifier notifier) {
        // An empty notifier means no client is attached, which is what lets DetachTask and
        // ReleaseTask free a controller.
        return !notifier.isEmpty();
    }

    static void runOnMainThread(Runnable runnable) {
        // Nothing waits for the runnable; the calling task goes on at once.
        sMainHandler.post(runnable);
    }

    /**
     * Releases the held controller, if any, and tells the listener on the main thread.
     */
    static void releaseController(VideoPlayerControllerHolder holder,
            final OnPlayerReleasedListener onPlayerReleasedListener) {
        VideoPlayerController controller = holder.getPlayerController();
        if (controller == null) {
            return;
        }
        // Clearing the holder before release means a later task sees no controller, and a second
        // call finds null and returns without telling the listener again.
        holder.setPlayerController(null);
        controller.release();
        // CreateTask and DestroyTask pass null here, so only DetachTask and ReleaseTask produce an
        // onReleased.
        if (onPlayerReleasedListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onPlayerReleasedListener.onReleased();
                }
            });
        }
    }

    /**
     * Creates a controller for a client, in place of the one held. Clients attached to the
     * previous controller are told that it changed, and only the creating client stays attached.
     */
    static class CreateTask extends PlayerServiceTask {

        /**
         * Told on the service's thread when the task has run or was cancelled.
         */
        interface CallbackListener {
            void onExecuteDone();
        }

        private final Context mContext;
        private final VideoPlayerControllerHolder mHolder;
        private final VideoPlayerServiceTaskHandler mTaskHandler;
        private final PlaylistSeed mPlaylistSeed;
        private final VideoConfig mVideoConfig;
        private final VideoPlayerControllerListener mClientListener;
        private final VideoPlayerServiceListener mServiceListener;
        private final VideoPlayerServiceListenerNotifier mNotifier;
        private final boolean mIsPlayingOnDevice;
        private final boolean mIsPauseBeforeSeek;
        private final MediaButtonControl mMediaButtonControl;
        private final Capability mCapability;
        private final MediaPlaybackController mMediaPlaybackController;
        private final SurfaceHolder mSurfaceHolder;
        private final CallbackListener mCallback;
        private final Intent mExtras;
        /**
         * Volatile so that a cancel set from any thread is seen by create; it is checked before
         * any work and again after open.
         */
        private volatile boolean mIsCanceled;

        CreateTask(Context context, VideoPlayerControllerHolder holder,
                VideoPlayerServiceTaskHandler taskHandler, PlaylistSeed playlistSeed,
                VideoConfig videoConfig, VideoPlayerControllerListener clientListener,
                VideoPlayerServiceListener serviceListener,
                VideoPlayerServiceListenerNotifier notifier, boolean isPlayingOnDevice,
                boolean isPauseBeforeSeek, MediaButtonControl mediaButtonControl,
                Capability capability, MediaPlaybackController mediaPlaybackController,
                SurfaceHolder surfaceHolder, CallbackListener callback, Intent extras) {
            mContext = context;
            mHolder = holder;
            mTaskHandler = taskHandler;
            mPlaylistSeed = playlistSeed;
            mVideoConfig = videoConfig;
            mClientListener = clientListener;
            mServiceListener = serviceListener;
            mNotifier = notifier;
            mIsPlayingOnDevice = isPlayingOnDevice;
            mIsPauseBeforeSeek = isPauseBeforeSeek;
            mMediaButtonControl = mediaButtonControl;
            mCapability = capability;
            mMediaPlaybackController = mediaPlaybackController;
            mSurfaceHolder = surfaceHolder;
            mCallback = callback;
            mExtras = extras;
        }

        /**
         * A cancelled task does nothing when it runs.
         */
        void cancel() {
            mIsCanceled = true;
        }

        @Override
        void execute() {
            try {
                create();
            } finally {
                // Runs from finally, so the callback fires whether create ran through, was
                // cancelled, failed to open or threw.
                if (mCallback != null) {
                    mCallback.onExecuteDone();
                }
            }
        }

        private void create() {
            // A task cancelled before it runs leaves the held controller and the attached clients
            // as they were.
            if (mIsCanceled) {
                return;
            }
            // The old controller is released with no released callback; its clients hear onChanged
            // below, but only if the new controller opens, so on an open error the holder stays
            // empty and they are not told.
            releaseController(mHolder, null);

            // The controller posts its commands to the task handler's looper, so it runs on the
            // same thread as these tasks.
            final VideoPlayerController controller = new VideoPlayerController(mContext,
                    mTaskHandler.getLooper(), mPlaylistSeed, mVideoConfig, mIsPlayingOnDevice,
                    mIsPauseBeforeSeek, mMediaButtonControl, mCapability, mExtras);
            if (mClientListener != null) {
                controller.addListener(mClientListener);
            }
            final Bundle error = controller.open(mSurfaceHolder);
            // A cancel that arrived while open ran drops the new controller without a word; only a
            // real open error reaches the creating client through onCreateError.
            if (error != null || mIsCanceled) {
                controller.release();
                if (error != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mServiceListener.onCreateError(error);
                            } catch (RemoteException e) {
                                Logger.e("onCreateError failed");
                            }
                        }
                    });
                }
                return;
            }

            // Every other attached client is told onChanged with the new controller before the set
            // is replaced; the creating client is skipped since it gets onCreated.
            for (final VideoPlayerServiceListener listener : mNotifier.getListeners()) {
                if (listener == mServiceListener) {
                    continue;
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onChanged(controller);
                        } catch (RemoteException e) {
                            Logger.e("onChanged failed");
                        }
                    }
                });
            }
            // After these two calls the creating client is the only one attached, whatever was
            // attached before.
            mNotifier.clearListeners();
            mNotifier.addListener(mServiceListener);
            // Stored only once open has succeeded and the task was not cancelled.
            mHolder.setPlayerController(controller);
            if (mMediaPlaybackController != null) {
                mMediaPlaybackController.updateMetadata(0);
            }
            // Posted after the onChanged runnables, so on the main thread the other clients hear
            // of the change before the creator hears onCreated.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mServiceListener.onCreated(controller);
                    } catch (RemoteException e) {
                        Logger.e("onCreated failed");
                    }
                }
            });
        }
    }

    /**
     * Attaches a client to the held controller, or tells it that there is none.
     */
    static class AttachTask extends PlayerServiceTask {

        private final VideoPlayerControllerHolder mHolder;
        private final VideoPlayerServiceListener mListener;
        private final VideoPlayerServiceListenerNotifier mNotifier;

        AttachTask(VideoPlayerControllerHolder holder, VideoPlayerServiceListener listener,
                VideoPlayerServiceListenerNotifier notifier) {
            mHolder = holder;
            mListener = listener;
            mNotifier = notifier;
        }

        @Override
        void execute() {
            // With no controller the client is not added to the notifier, so it is told
            // onAttachError and does not count as attached.
            final VideoPlayerController controller = mHolder.getPlayerController();
            if (controller != null) {
                mNotifier.addListener(mListener);
            }
            // The controller read above is captured, so the client gets the one held when the task
            // ran even if a later task replaces it before this post runs.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (controller != null) {
                            mListener.onAttached(controller);
                        } else {
                            mListener.onAttachError();
                        }
                    } catch (RemoteException e) {
                        Logger.e("attach result failed");
                    }
                }
            });
        }
    }

    /**
     * Detaches a client. When it was the last one and the controller is not playing, the
     * controller is released; a playing one is kept for background playback.
     */
    static class DetachTask extends PlayerServiceTask {

        private final VideoPlayerControllerHolder mHolder;
        private final VideoPlayerServiceListener mListener;
        private final VideoPlayerServiceListenerNotifier mNotifier;
        private final OnPlayerReleasedListener mOnPlayerReleasedListener;

        DetachTask(VideoPlayerControllerHolder holder, VideoPlayerServiceListener listener,
                VideoPlayerServiceListenerNotifier notifier,
                OnPlayerReleasedListener onPlayerReleasedListener) {
            mHolder = holder;
            mListener = listener;
            mNotifier = notifier;
            mOnPlayerReleasedListener = onPlayerReleasedListener;
        }

        @Override
        void execute() {
            // Removing first makes isAttached count only the other clients.
            mNotifier.removeListener(mListener);
            VideoPlayerController controller = mHolder.getPlayerController();
            // A controller still playing stays in the holder with no client; a later ReleaseTask
            // without isReleaseNow frees it only once it has stopped.
            if (controller != null && !isAttached(mNotifier) && !controller.isPlayingNow()) {
                releaseController(mHolder, mOnPlayerReleasedListener);
            }
        }
    }

    /**
     * Releases the held controller: at once, or else only when nobody is attached and it is not
     * playing.
     */
    static class ReleaseTask extends PlayerServiceTask {

        private final VideoPlayerControllerHolder mHolder;
        private final boolean mIsReleaseNow;
        private final OnPlayerReleasedListener mOnPlayerReleasedListener;
        private final VideoPlayerServiceListenerNotifier mNotifier;

        ReleaseTask(VideoPlayerControllerHolder holder, boolean isReleaseNow,
                OnPlayerReleasedListener onPlayerReleasedListener,
                VideoPlayerServiceListenerNotifier notifier) {
            mHolder = holder;
            mIsReleaseNow = isReleaseNow;
            mOnPlayerReleasedListener = onPlayerReleasedListener;
            mNotifier = notifier;
        }

        @Override
        void execute() {
            VideoPlayerController controller = mHolder.getPlayerController();
            if (controller == null) {
                return;
            }
            // Example: with isReleaseNow false and one client attached, nothing happens; with
            // isReleaseNow true the clients are dropped and the controller released whether or not
            // it plays.
            if (!mIsReleaseNow && (isAttached(mNotifier) || controller.isPlayingNow())) {
                return;
            }
            // Clearing first stops clients of a freed controller from counting as attached to the
            // next one.
            mNotifier.clearListeners();
            releaseController(mHolder, mOnPlayerReleasedListener);
        }
    }

    /**
     * Releases the held controller and ends the service's thread, as the service is destroyed.
     */
    static class DestroyTask extends PlayerServiceTask {

        private final VideoPlayerControllerHolder mHolder;
        private final HandlerThread mHandlerThread;

        DestroyTask(VideoPlayerControllerHolder holder, HandlerThread handlerThread) {
            mHolder = holder;
            mHandlerThread = handlerThread;
        }

        @Override
        void execute() {
            // Passes no listener, so no onReleased is posted.
            releaseController(mHolder, null);
            // Release runs before the quit so the player is freed on this thread; quitSafely still
            // runs messages already due but drops later ones.
            mHandlerThread.quitSafely();
        }
    }
}
