/*
 * Decodes a video thumbnail off the main thread and returns it as a cacheable Thumbnail. When
 * decoding returns null or is interrupted, it returns the corrupted-thumbnail icon instead, with
 * size 1 and corrupted set to true.
 */
package com.velnenor.album.cinema.ui.common;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.util.ThumbnailUtils;
import com.velnenor.cinemapro.common.util.media.MediaUtils;

/** 视频缩略图加载器 */
public class VideoThumbnailLoader extends LazyLoader<Thumbnail> {

    private final Uri mUri;

    private final int mSize;

    public VideoThumbnailLoader(Context context, long id, int size) {
        // The id is appended to the video collection URI, for example id 42 gives URI_VIDEOS/42.
        this(context, ContentUris.withAppendedId(MediaUtils.URI_VIDEOS, id), size);
    }

    public VideoThumbnailLoader(Context context, Uri uri, int size) {
        super(context);
        mUri = uri;
        mSize = size;
    }

    @Override
    protected Thumbnail doInBackground() {
        Bitmap bitmap = null;
        try {
            bitmap = ThumbnailUtils.getVideoThumbnail(getContext(), mUri, mSize);
        }
        catch (InterruptedException ignore) {
            // Fall back to the corrupted icon below.
        }

        // The size is in kilobytes: a 320x180 ARGB_8888 bitmap is 230400 bytes, which gives 225.
        // Integer division reports 0 for bitmaps under 1024 bytes.
        if (bitmap != null) {
            return new Thumbnail(new BitmapDrawable(getContext().getResources(), bitmap),
                    bitmap.getAllocationByteCount() / 1024,
                    false);
        }
        else {
            // The placeholder reports size 1, so it costs the cache almost nothing.
            return new Thumbnail(
                    ContextCompat.getDrawable(getContext(), R.drawable.cine_arch_thumb_corrupted_icn),
                    1, true);
        }
    }
}
