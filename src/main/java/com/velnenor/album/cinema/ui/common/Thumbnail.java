/*
 * Wraps a Drawable so MemoryCacheManager can cache it with a caller-supplied size. The corrupted
 * flag marks placeholder icons that stand in for undecodable media.
 */
package com.velnenor.album.cinema.ui.common;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

import com.velnenor.cinemapro.common.util.project.MemoryCacheManager;

/** 可以在LRU缓存中管理Drawable可缓存对象 */
public class Thumbnail extends DrawableWrapper implements MemoryCacheManager.Cacheable {

    /**
     * Returned unchanged by size(). VideoThumbnailLoader passes kilobytes.
     */
    private final int size;

    public final boolean corrupted;

    public Thumbnail(Drawable drawable, int size, boolean corrupted) {
        super(drawable);
        this.size = size;
        this.corrupted = corrupted;
    }

    @Override
    public int size() {
        return size;
    }

}
