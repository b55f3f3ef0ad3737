package com.sonyericsson.album.video.player.service;

import android.view.SurfaceHolder;

/**
 * Carries the surface holder of a video view to the player service, which runs in the same
 * process.
 */
public class SurfaceHolderWrapper {

    private final SurfaceHolder mSurfaceHolder;

    /**
     * @param surfaceHolder the holder, may be null when there is no surface yet.
     */
    public SurfaceHolderWrapper(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }
}
