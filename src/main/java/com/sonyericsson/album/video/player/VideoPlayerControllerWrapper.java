/*
 * Forwards player commands and queries to the controller set on it, so callers need neither null
 * checks nor RemoteException handling. Every command method first returns when no controller is
 * set, and otherwise makes the call inside a try that logs only the method name through Logger.e
 * when it fails. Queries return false, -1, null or 0 in the same two cases, so a missing
 * controller and a failed call look the same to the caller. Params gathers the service, the
 * playlist seed and the surface one setter at a time, and isReadyToCreate reports when all three
 * are present.
 */
package com.sonyericsson.album.video.player;

import android.os.RemoteException;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.service.IVideoPlayerController;
import com.sonyericsson.album.video.player.service.IVideoPlayerService;
import com.sonyericsson.album.video.player.service.SurfaceHolderWrapper;
import com.sonyericsson.album.video.player.service.VideoPlayerControllerListener;

/**
 * The client side of a player controller: the calls do nothing, and the queries give defaults,
 * while no controller is set or when the controller cannot be reached.
 */
class VideoPlayerControllerWrapper {

    /**
     * The target of every forwarded call. Passing null to setVideoPlayerController turns all
     * commands back into no-ops and all queries back into defaults.
     */
    private IVideoPlayerController mController;

    /**
     * What a controller is created from: the service, the seed and the surface.
     */
    static class Params {

        /**
         * Each of the three fields starts null and stays null until its setter runs.
         */
        private IVideoPlayerService mPlayerServiceInterface;

        private PlaylistSeed mPlaylistSeed;

        private SurfaceHolder mSurfaceHolder;

        IVideoPlayerService getPlayerServiceInterface() {
            return mPlayerServiceInterface;
        }

        void setPlayerServiceInterface(IVideoPlayerService playerServiceInterface) {
            mPlayerServiceInterface = playerServiceInterface;
        }

        PlaylistSeed getPlaylistSeed() {
            return mPlaylistSeed;
        }

        void setPlaylistSeed(PlaylistSeed playlistSeed) {
            mPlaylistSeed = playlistSeed;
        }

        SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }

        void setSurfaceHolder(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
        }

        /**
         * @return true once the service, the seed and the surface are all there.
         */
        boolean isReadyToCreate() {
            // Any field still null gives false, so the three setters may be called in any order
            // with a check after each one.
            return mPlayerServiceInterface != null && mPlaylistSeed != null
                    && mSurfaceHolder != null;
        }
    }

    IVideoPlayerController getVideoPlayerController() {
        return mController;
    }

    void setVideoPlayerController(IVideoPlayerController controller) {
        mController = controller;
    }

    /**
     * This only tests whether a reference is set. A set controller can still fail on each call,
     * and that failure is swallowed below.
     */
    boolean isVideoPlayerControllerAvailable() {
        return mController != null;
    }

    /**
     * The null check sits outside the try, so with no controller the listener is dropped without
     * any log line.
     */
    void addListener(VideoPlayerControllerListener listener) {
        if (mController == null) {
            return;
        }
        try {
            mController.addListener(listener);
        } catch (RemoteException e) {
            // Only the method name is logged, not the exception, and the listener then stays
            // unregistered.
            Logger.e("addListener failed");
        }
    }

    void removeListener(VideoPlayerControllerListener listener) {
        if (mController == null) {
            return;
        }
        try {
            mController.removeListener(listener);
        } catch (RemoteException e) {
            Logger.e("removeListener failed");
        }
    }

    void play() {
        if (mController == null) {
            return;
        }
        try {
            mController.play();
        } catch (RemoteException e) {
            Logger.e("play failed");
        }
    }

    void pause() {
        if (mController == null) {
            return;
        }
        try {
            mController.pause();
        } catch (RemoteException e) {
            Logger.e("pause failed");
        }
    }

    /**
     * The position is forwarded unchanged; nothing here clamps it to the duration.
     */
    void seekTo(int msec) {
        if (mController == null) {
            return;
        }
        try {
            mController.seekTo(msec);
        } catch (RemoteException e) {
            Logger.e("seekTo failed");
        }
    }

    /**
     * This is one skip with nothing to stop afterwards, unlike startWinding, which must be paired
     * with stopWinding.
     */
    void flash(boolean isForward) {
        if (mController == null) {
            return;
        }
        try {
            mController.flash(isForward);
        } catch (RemoteException e) {
            Logger.e("flash failed");
        }
    }

    void startWinding(boolean isForward) {
        if (mController == null) {
            return;
        }
        try {
            mController.startWinding(isForward);
        } catch (RemoteException e) {
            Logger.e("startWinding failed");
        }
    }

    /**
     * This goes to whichever controller is set now, which may not be the one that got
     * startWinding.
     */
    void stopWinding() {
        if (mController == null) {
            return;
        }
        try {
            mController.stopWinding();
        } catch (RemoteException e) {
            Logger.e("stopWinding failed");
        }
    }

    void setPlaylistPosition(int position, SurfaceHolderWrapper surfaceHolder) {
        if (mController == null) {
            return;
        }
        try {
            mController.setPlaylistPosition(position, surfaceHolder);
        } catch (RemoteException e) {
            Logger.e("setPlaylistPosition failed");
        }
    }

    void setProgressRefreshInterval(int intervalMs) {
        if (mController == null) {
            return;
        }
        try {
            mController.setProgressRefreshInterval(intervalMs);
        } catch (RemoteException e) {
            Logger.e("setProgressRefreshInterval failed");
        }
    }

    void requestStreamMetadata() {
        if (mController == null) {
            return;
        }
        try {
            mController.requestStreamMetadata();
        } catch (RemoteException e) {
            Logger.e("requestStreamMetadata failed");
        }
    }

    /**
     * The && short-circuits, so no remote call is made without a controller. A failed call reads
     * as not playing, so callers cannot tell a failure from a pause.
     */
    boolean isPlaying() {
        try {
            return mController != null && mController.isPlaying();
        } catch (RemoteException e) {
            return false;
        }
    }

    boolean isBuffering() {
        try {
            return mController != null && mController.isBuffering();
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * @return the duration, or -1 when not known.
     */
    int getDuration() {
        try {
            // -1 is also the controller's own value for an unknown duration, so callers handle all
            // three cases as one.
            return mController != null ? mController.getDuration() : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    VideoMetadata getVideoMetadata() {
        try {
            return mController != null ? mController.getVideoMetadata() : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    PlaylistSeed getPlaylistSeed() {
        try {
            return mController != null ? mController.getPlaylistSeed() : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Callers get 0, rather than an exception, when there is no controller or the call fails.
     */
    int getAudioSessionId() {
        try {
            return mController != null ? mController.getAudioSessionId() : 0;
        } catch (RemoteException e) {
            return 0;
        }
    }
}
