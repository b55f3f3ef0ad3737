package com.sonyericsson.album.video.player.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.sonyericsson.album.video.player.Capability;
import com.sonyericsson.album.video.player.PlaylistSeed;
import com.sonyericsson.album.video.player.controller.MediaButtonControl;
import com.sonyericsson.album.video.player.controller.VideoConfig;

/**
 * The player service's interface to its clients. Clients run in the service's process, so the
 * binder is the service's own {@link Stub}; the calls return at once and the work is done on the
 * service's thread.
 */
public interface IVideoPlayerService extends IInterface {

    /**
     * Creates a controller for a playlist, in place of the one the service holds. The result
     * comes to serviceListener.
     *
     * @param playlistSeed the playlist.
     * @param videoConfig the configuration.
     * @param isPlayingOnDevice true when playing on this device.
     * @param isPauseBeforeSeek true to pause while a seek made during playback is done.
     * @param mediaButtonControl what media buttons may do.
     * @param clientListener told of what the player does.
     * @param serviceListener told of the created controller.
     * @param surfaceHolder the surface to show the video on.
     * @param capability what is offered for the items.
     * @param extras the intent the client was launched with.
     */
    void create(PlaylistSeed playlistSeed, VideoConfig videoConfig, boolean isPlayingOnDevice,
            boolean isPauseBeforeSeek, MediaButtonControl mediaButtonControl,
            VideoPlayerControllerListener clientListener,
            VideoPlayerServiceListener serviceListener, SurfaceHolderWrapper surfaceHolder,
            Capability capability, Intent extras) throws RemoteException;

    /**
     * Attaches a client to the controller the service holds. The result comes to clientListener.
     */
    void attach(VideoPlayerServiceListener clientListener) throws RemoteException;

    /**
     * Detaches a client from the controller.
     */
    void detach(VideoPlayerServiceListener clientListener) throws RemoteException;

    /**
     * Releases the controller at once.
     */
    void release() throws RemoteException;

    /**
     * Keeps the playlist seed of the controller, with its current item.
     *
     * @return the id to get it back with, or -1 when there is no controller.
     */
    int savePlaylistSeed() throws RemoteException;

    PlaylistSeed getSavedPlaylistSeed(int id) throws RemoteException;

    void removeSavedPlaylistSeed(int id) throws RemoteException;

    /**
     * The service side. Local: {@link #asInterface(IBinder)} hands back the object itself.
     */
    abstract class Stub extends Binder implements IVideoPlayerService {

        public static IVideoPlayerService asInterface(IBinder obj) {
            if (obj instanceof IVideoPlayerService) {
                return (IVideoPlayerService) obj;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
