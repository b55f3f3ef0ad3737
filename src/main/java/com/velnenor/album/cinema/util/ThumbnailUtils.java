/*
 * Produces size-bounded thumbnails of media-store videos and images, fitting the longer side to
 * size, and renders drawables to bitmaps. Both thumbnail paths first require the two media read
 * permissions and turn failures into null. The one exception is the video path, which can throw if
 * interrupted while waiting. Video frames come from a MediaMetadataRetriever, limited by a shared
 * semaphore. Images are decoded twice from one file descriptor, once for bounds and once
 * subsampled, and createScaledRotatedBitmap then fits them to size and applies the EXIF rotation.
 */
package com.velnenor.album.cinema.util;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.velnenor.cinemapro.common.util.media.MediaUtils;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public class ThumbnailUtils {
    /**
     * Limits how many retrievers work at once across all threads; a sixth caller blocks in acquire
     * until a permit is returned.
     */
    private static final int SEMAPHORE_PERMITS = 5;
    /**
     * Zero microseconds, so the sync frame nearest the start of the video is taken.
     */
    private static final long VIDEO_THUMBNAIL_POSITION_MICROS = 0;
    private static final Semaphore SEMAPHORE_MEDIA_METADATA_RETRIEVER = new Semaphore(SEMAPHORE_PERMITS);

    public static Bitmap getVideoThumbnail(Context context, long videoId, int size)
            throws InterruptedException {
        // Appends the id to the videos collection URI to address one item.
        Uri uri = ContentUris.withAppendedId(MediaUtils.URI_VIDEOS, videoId);
        return getVideoThumbnail(context, uri, size);
    }

    public static Bitmap getVideoThumbnail(Context context, Uri uri, int size)
            throws InterruptedException {
        // Sits outside the try, so an interrupt while waiting throws before any permit is held and
        // the finally below never releases one that was not taken.
        SEMAPHORE_MEDIA_METADATA_RETRIEVER.acquire();
        try {
            return createVideoThumbnail(context, uri, size);
        } finally {
            // Given back in finally so a failing or returning thumbnail build never leaks a
            // permit.
            SEMAPHORE_MEDIA_METADATA_RETRIEVER.release();
        }
    }

    private static Bitmap createVideoThumbnail(Context context, Uri uri, int size) {
        if (!isPermissionGranted(context)) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String captureWidthString =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // Without width metadata no target size can be computed, so null is returned.
            if (captureWidthString == null) {
                return null;
            }
            int captureWidth = Integer.parseInt(captureWidthString);
            String captureHeightString =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (captureHeightString == null) {
                return null;
            }
            int captureHeight = Integer.parseInt(captureHeightString);
            // Longer side, floored at 1 so the division below never divides by zero.
            int maxLength = Math.max(Math.max(captureWidth, captureHeight), 1);
            float scale = (float)size / maxLength;
            // Only shrinks: 1920x1080 with size 480 gives scale 0.25 and a 480x270 frame, while a
            // source already within size keeps its own dimensions; the compound assignments
            // truncate back to int.
            if (scale < 1.0f) {
                captureWidth *= scale;
                captureHeight *= scale;
            }
            return retriever.getScaledFrameAtTime(VIDEO_THUMBNAIL_POSITION_MICROS,
                                                  MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                                  captureWidth, captureHeight);
        } catch (Exception e) {
            // Any failure, such as a malformed dimension string or an unreadable source, becomes
            // null.
            return null;
        } finally {
            try {
                // Runs on every path, early returns included, to free the retriever; an
                // IOException from release is ignored.
                retriever.release();
            } catch (IOException ex) {
            }
        }
    }

    public static Bitmap getImageThumbnail(Context context, long imageId, int size) {
        Uri uri = ContentUris.withAppendedId(MediaUtils.URI_IMAGES, imageId);
        return getImageThumbnail(context, uri, size);
    }

    public static Bitmap getImageThumbnail(Context context, Uri uri, int size) {
        if (!isPermissionGranted(context)) {
            return null;
        }
        // try-with-resources closes the descriptor on every path; it is shared by both decodes and
        // the EXIF read.
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) {
                return null;
            }
            BitmapFactory.Options option = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight and allocates no pixels.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, option);
            int maxLength = Math.max(Math.max(option.outWidth, option.outHeight), 1);
            // Integer ratio of source to target: 4000 px with size 500 gives 8. A source smaller
            // than size gives 0, which the decoder treats as no subsampling.
            option.inSampleSize = maxLength / size;
            option.inJustDecodeBounds = false;
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, option);
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Subsampling alone can leave the bitmap larger than size, so the factor is recomputed
            // from the decoded dimensions.
            float scale = (float)size / Math.max(Math.max(width, height), 1);
            int degrees = ExifUtils.getOrientationInDegree(pfd.getFileDescriptor());
            // Rebuilds only when shrinking or rotating is needed. When only rotation applies and
            // scale exceeds 1, width*scale also enlarges the image to size.
            if (scale < 1.0f || degrees != 0) {
                bitmap = createScaledRotatedBitmap(bitmap, (int)(width * scale),
                        (int)(height * scale), degrees, true);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Transforms the whole source by a matrix that scales to dstWidth by dstHeight first and then
     * rotates, so a 90 or 270 degree result has its sides swapped. The last flag reaches
     * createBitmap's filter parameter.
     */
    public static Bitmap createScaledRotatedBitmap(Bitmap src, int dstWidth,
            int dstHeight, int rotation, boolean shouldRecycle) {
        android.graphics.Matrix matrix = new Matrix();
        int width = src.getWidth();
        int height = src.getHeight();
        if (width != dstWidth || height != dstHeight) {
            matrix.preScale((float)dstWidth / width, (float)dstHeight / height);
        }
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }
        return Bitmap.createBitmap(src, 0, 0, width, height, matrix, shouldRecycle);
    }

    public static BitmapDrawable toBitmapDrawable(Context context, Drawable drawable, int size) {
        // Scales so the height becomes size with the aspect ratio kept: 48x24 intrinsic with size
        // 96 gives a 192x96 bitmap.
        float scale = (float)size / drawable.getIntrinsicHeight();
        int w = (int)(drawable.getIntrinsicWidth() * scale);
        int h = (int)(drawable.getIntrinsicHeight() * scale);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must cover the canvas, or the drawable would draw at whatever bounds it last had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * True only when both READ_MEDIA_IMAGES and READ_MEDIA_VIDEO are granted, although each caller
     * reads only one media type.
     */
    private static boolean isPermissionGranted(Context context) {
        String[] permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO};

        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
