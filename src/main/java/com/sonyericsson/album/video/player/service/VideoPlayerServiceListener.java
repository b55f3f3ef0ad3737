package com.sonyericsson.album.video.player.service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told by the player service of the controller a client asked for. The calls arrive on the main
 * thread.
 */
public interface VideoPlayerServiceListener extends IInterface {

    /**
     * The client is attached to the controller the service holds.
     */
    void onAttached(IVideoPlayerController controller) throws RemoteException;

    /**
     * The service holds no controller to attach to.
     */
    void onAttachError() throws RemoteException;

    /**
     * The controller the client asked for is created and its first item prepared.
     */
    void onCreated(IVideoPlayerController controller) throws RemoteException;

    /**
     * @param args "error_title" and "error_message" of the error, either may be absent.
     */
    void onCreateError(Bundle args) throws RemoteException;

    /**
     * Another client replaced the controller this client was attached to.
     */
    void onChanged(IVideoPlayerController controller) throws RemoteException;
}
