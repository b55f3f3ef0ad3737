package com.sonyericsson.album.video.player.service;

import android.util.SparseArray;

import com.sonyericsson.album.video.player.PlaylistSeed;

/**
 * Playlist seeds the service keeps for its clients, under the id of the controller that played
 * them.
 */
class PlaylistSeedHolder {

    private final SparseArray<PlaylistSeed> mSeeds = new SparseArray<>();

    /**
     * @return the id to get the seed back with.
     */
    synchronized int save(int id, PlaylistSeed seed) {
        mSeeds.put(id, seed);
        return id;
    }

    /**
     * @return the seed, or null when none is kept under the id.
     */
    synchronized PlaylistSeed get(int id) {
        return mSeeds.get(id);
    }

    synchronized void remove(int id) {
        mSeeds.remove(id);
    }

    /**
     * Records the item being played in the seed kept under the id, if any.
     */
    synchronized void update(int id, int position, long databaseId, String bucketId) {
        PlaylistSeed seed = mSeeds.get(id);
        if (seed != null) {
            seed.getParams().updateStartPosition(position, databaseId, bucketId);
        }
    }

    synchronized void clear() {
        mSeeds.clear();
    }
}
