package com.sonyericsson.album.video.player.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.PlaylistSeed;

/**
 * Controls the playback of one playlist. Commands return at once and are carried out in order on
 * the player service's thread; the queries give the latest state the player reported.
 */
public interface IVideoPlayerController extends IInterface {

    PlaylistSeed getPlaylistSeed() throws RemoteException;

    int getPlayerControllerId() throws RemoteException;

    void addListener(VideoPlayerControllerListener listener) throws RemoteException;

    void removeListener(VideoPlayerControllerListener listener) throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void seekTo(int msec) throws RemoteException;

    void nextTrack() throws RemoteException;

    void prevTrack() throws RemoteException;

    /**
     * Moves to an item of the playlist, showing it on the given surface. For the current item only
     * the surface changes.
     */
    void setPlaylistPosition(int position, SurfaceHolderWrapper surfaceHolder)
            throws RemoteException;

    /**
     * Skips a few seconds.
     * @param isForward the direction.
     */
    void flash(boolean isForward) throws RemoteException;

    /**
     * Moves the position fast until {@link #stopWinding()}.
     * @param isForward the direction.
     */
    void startWinding(boolean isForward) throws RemoteException;

    void stopWinding() throws RemoteException;

    /**
     * @param intervalMs how often the progress is reported while playing.
     */
    void setProgressRefreshInterval(int intervalMs) throws RemoteException;

    void requestStreamMetadata() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    boolean isBuffering() throws RemoteException;

    /**
     * @return the duration in milliseconds, or -1 when not known.
     */
    int getDuration() throws RemoteException;

    VideoMetadata getVideoMetadata() throws RemoteException;

    float getPlaySpeed() throws RemoteException;

    int getAudioSessionId() throws RemoteException;

    /**
     * The service side, a local binder.
     */
    abstract class Stub extends Binder implements IVideoPlayerController {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
