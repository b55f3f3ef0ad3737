package com.sonyericsson.album.video.player;

import android.os.RemoteException;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.player.service.IVideoPlayerService;

/**
 * Keeps, in the player service, the playlist seed of the controller a fragment leaves, so that the
 * fragment can play on from its item when it comes back.
 */
class SavedPlaylistSeedController {

    private static final int NO_ID = -1;

    private int mSavedId = NO_ID;

    /**
     * Saves the seed of the controller the wrapper holds; does nothing without one.
     */
    void savePlaylistSeed(IVideoPlayerService service, VideoPlayerControllerWrapper controller) {
        if (service == null || !controller.isVideoPlayerControllerAvailable()) {
            return;
        }
        try {
            int id = service.savePlaylistSeed();
            if (id != NO_ID) {
                if (mSavedId != NO_ID && mSavedId != id) {
                    service.removeSavedPlaylistSeed(mSavedId);
                }
                mSavedId = id;
            }
        } catch (RemoteException e) {
            Logger.e("savePlaylistSeed failed");
        }
    }

    /**
     * @return the saved seed, or null when none was saved.
     */
    PlaylistSeed getSavedPlaylistSeed(IVideoPlayerService service) {
        if (service == null || mSavedId == NO_ID) {
            return null;
        }
        try {
            return service.getSavedPlaylistSeed(mSavedId);
        } catch (RemoteException e) {
            Logger.e("getSavedPlaylistSeed failed");
            return null;
        }
    }

    void removeSavedPlaylistSeed(IVideoPlayerService service) {
        if (service == null || mSavedId == NO_ID) {
            return;
        }
        try {
            service.removeSavedPlaylistSeed(mSavedId);
        } catch (RemoteException e) {
            Logger.e("removeSavedPlaylistSeed failed");
        }
        mSavedId = NO_ID;
    }
}
