/*
 * Produces a Thumbnail for one image in doInBackground, the method LazyLoader calls to do the
 * load. A loader is built either from a media ID, appended to the images content URI, or directly
 * from a content URI, plus a requested size. A decoded bitmap becomes a BitmapDrawable, weighted
 * by its allocated kilobytes. If decoding yields null, the corrupted-thumbnail icon is used
 * instead and flagged.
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

/**
 * Asynchronous task loader, which loads Thumbnail instances for given Image content.
 */
public class ImageThumbnailLoader extends LazyLoader<Thumbnail> {

    private final Uri mUri;
    private final int mSize;

    public ImageThumbnailLoader(Context context, long id, int size) {
        this(context, ContentUris.withAppendedId(MediaUtils.URI_IMAGES, id), size);
    }

    /**
     * Constructor.
     *
     * @param context Context context
     * @param uri content URI
     * @param size size
     */
    public ImageThumbnailLoader(Context context, Uri uri, int size) {
        super(context);
        mUri = uri;
        mSize = size;
    }

    @Override
    protected Thumbnail doInBackground() {
        Bitmap bitmap = ThumbnailUtils.getImageThumbnail(getContext(), mUri, mSize);
        if (bitmap != null) {
            // The size argument is the bitmap's allocation in whole kilobytes, using integer
            // division; for example, a 256×256 ARGB_8888 bitmap uses 262144 bytes, which gives
            // 256.
            return new Thumbnail(
                    new BitmapDrawable(getContext().getResources(), bitmap),
                    (bitmap.getAllocationByteCount() / 1024),
                    false);
        } else {
            // The fallback icon gets a fixed size of 1 and a true flag, which sets it apart from
            // decoded thumbnails.
            return new Thumbnail(
                    ContextCompat.getDrawable(getContext(), R.drawable.cine_arch_thumb_corrupted_icn),
                    1,
                    true);
        }
    }
}
