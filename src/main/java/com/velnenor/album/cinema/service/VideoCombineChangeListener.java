package com.velnenor.album.cinema.service;

import android.net.Uri;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Progress and result of a combine, reported by VideoCombineService.
 */
public interface VideoCombineChangeListener extends IInterface {

    void onProgress(String tag, int progress, int total) throws RemoteException;

    /**
     * @param resultUri the film, or null when nothing was made
     */
    void onCompleted(String tag, Uri resultUri) throws RemoteException;

    void onError(String tag, int errorType) throws RemoteException;
}
