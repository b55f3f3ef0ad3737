/*
 * Saves one request on whatever thread runs it, since run only calls store. A picture's bitmap is
 * compressed into a new JPEG document at its relative path, while a video's document must already
 * exist. When the common status asks for it, the file's MediaStore entry is then looked up by
 * relative path and display name, released from pending if needed, or made by the media scanner,
 * and its date taken is set. Listeners get onStoreCompleted with the MediaStore uri, or the
 * document uri when there is no entry, or onStoreFailed with a STORE_ERROR_ code. A failure in the
 * MediaStore step is only logged and never turns a saved file into a failed store.
 */
package com.sonyericsson.cameracommon.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.sonyericsson.cameracommon.storage.SavingTaskManager.SavedFileType;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Saves one request. A picture is written as a JPEG at its path in the granted folder; a video
 * was written there by the recorder. Either file then gets its MediaStore entry, and each
 * listener hears the result once.
 */
class SavingTask implements Runnable {

    /**
     * Quality on the 0 to 100 scale of Bitmap.compress.
     */
    private static final int JPEG_QUALITY = 95;
    /** How long a task waits for the media scanner to enter a file it did not find. */
    private static final long SCAN_TIMEOUT_MILLIS = 2000;

    private final Context mContext;
    private final SavingRequest mRequest;
    private final List<Storage.OnStoreCompletedListener> mListeners;

    SavingTask(Context context, SavingRequest request,
            Collection<Storage.OnStoreCompletedListener> listeners) {
        mContext = context;
        mRequest = request;
        // The listeners are copied, so changes to the caller's collection after construction do
        // not change who is told.
        mListeners = new ArrayList<>(listeners);
    }

    @Override
    public void run() {
        store(mRequest, mListeners);
    }

    private void store(SavingRequest request, List<Storage.OnStoreCompletedListener> listeners) {
        if (CamLog.DEBUG) {
            CamLog.d("store: " + request);
        }
        StorageType storageType = request.getStorageType();
        String path = request.getRelativeFilePath();
        Uri documentUri;
        try {
            // Every type other than PHOTO is handled as a recorded video whose file must already
            // be on the storage.
            if (request.getSavedFileType() == SavedFileType.PHOTO) {
                documentUri = writePicture(request);
                if (documentUri == null) {
                    notifyFailed(listeners, null, request,
                            SavingTaskManager.STORE_ERROR_WRITE_FAILED);
                    return;
                }
            } else {
                // A null path gives no document uri and is reported as STORE_ERROR_FILE_NOT_FOUND.
                documentUri = path != null
                        ? FileUtils.getDocumentUri(mContext, storageType, path) : null;
                if (documentUri == null || !FileUtils.exists(mContext, documentUri)) {
                    CamLog.e("The recorded file is not found: " + path);
                    notifyFailed(listeners, null, request,
                            SavingTaskManager.STORE_ERROR_FILE_NOT_FOUND);
                    return;
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException from the file helpers is reported as STORE_ERROR_WRITE_FAILED,
            // for a video as well as for a picture.
            CamLog.e("Store failed: " + request, e);
            notifyFailed(listeners, null, request,
                    SavingTaskManager.STORE_ERROR_WRITE_FAILED);
            return;
        }

        // The file is saved. Without a MediaStore entry the document itself is reported.
        Uri uri = documentUri;
        // An exception from publish or from the update leaves mediaUri as it stood, so an entry
        // found before a failed update is still reported.
        if (request.getCommonStatus().addToMediaStore) {
            Uri mediaUri = null;
            try {
                mediaUri = publish(request);
                if (mediaUri != null) {
                    ContentValues values = new ContentValues();
                    // The request's date taken may differ from the one in the common status when
                    // the builder's setDateTaken replaced it.
                    values.put(MediaStore.MediaColumns.DATE_TAKEN, request.getDateTaken());
                    mContext.getContentResolver().update(mediaUri, values, null, null);
                }
            } catch (RuntimeException e) {
                CamLog.w("MediaStore entry failed: " + request, e);
            }
            if (mediaUri != null) {
                uri = mediaUri;
            } else {
                CamLog.w("No MediaStore entry for " + path);
            }
        }
        // Listeners are called on the saving thread, in the order the list holds them.
        for (Storage.OnStoreCompletedListener listener : listeners) {
            listener.onStoreCompleted(uri, request, storageType);
        }
    }

    /**
     * Every caller in this class passes a null uri, because nothing usable exists when a store
     * fails here.
     */
    private static void notifyFailed(List<Storage.OnStoreCompletedListener> listeners, Uri uri,
            SavingRequest request, int reason) {
        for (Storage.OnStoreCompletedListener listener : listeners) {
            listener.onStoreFailed(uri, request, reason);
        }
    }

    /**
     * Writes the picture as a JPEG at its path in the granted folder, whose parent folder must
     * exist.
     *
     * @return the document, or null when it could not be written.
     */
    private Uri writePicture(SavingRequest request) {
        Bitmap bitmap = request.getImageData();
        String path = request.getRelativeFilePath();
        if (bitmap == null || path == null) {
            CamLog.e("Nothing to write: " + request);
            return null;
        }
        // FileUtils.createNewFile is handed the relative path, and a null result ends the write
        // before any stream is opened.
        Uri documentUri = FileUtils.createNewFile(mContext, request.getStorageType(), path);
        if (documentUri == null) {
            CamLog.e("Cannot create " + path);
            return null;
        }
        // Mode "wt" opens for writing and truncates. When opening or compressing fails, the
        // document is deleted so that no partial JPEG is left at the path.
        try (OutputStream out = mContext.getContentResolver().openOutputStream(documentUri, "wt")) {
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                CamLog.e("Cannot write " + path);
                FileUtils.delete(mContext, documentUri);
                return null;
            }
        } catch (IOException e) {
            CamLog.e("Cannot write " + path, e);
            FileUtils.delete(mContext, documentUri);
            return null;
        }
        return documentUri;
    }

    /**
     * Finds the MediaStore entry of the saved file, or has the media scanner make it. An entry
     * still pending (one the writer inserted itself) is published.
     *
     * @return the entry, or null when there is none.
     */
    private Uri publish(SavingRequest request) {
        StorageType storageType = request.getStorageType();
        // Without a volume name there is no collection to query, so there is no entry.
        String volume = StorageUtil.getVolume(storageType, mContext);
        if (volume == null) {
            return null;
        }
        String path = request.getRelativeFilePath();
        // lastIndexOf gives -1 for a path without a separator, so nameIndex becomes 0: "clip.mp4"
        // gives relativePath "" and displayName "clip.mp4".
        int nameIndex = path.lastIndexOf(File.separatorChar) + 1;
        // RELATIVE_PATH ends with a separator: "DCIM/A/" and "clip.mp4" for "DCIM/A/clip.mp4".
        String relativePath = path.substring(0, nameIndex);
        String displayName = path.substring(nameIndex);
        Uri collection = request.getSavedFileType() == SavedFileType.PHOTO
                ? MediaStore.Images.Media.getContentUri(volume)
                : MediaStore.Video.Media.getContentUri(volume);

        Bundle queryArgs = new Bundle();
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?");
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                new String[] {relativePath, displayName});
        // MATCH_INCLUDE lets the query also find rows still pending, which a default query would
        // leave out.
        queryArgs.putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE);
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.IS_PENDING};
        try (Cursor cursor = mContext.getContentResolver().query(collection, projection, queryArgs,
                null)) {
            // Only the first matching row is used.
            if (cursor != null && cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                // Column 1 is IS_PENDING from the projection; a nonzero value means the entry is
                // still hidden and must be released.
                if (cursor.getInt(1) != 0) {
                    MediaUtils.releasePending(mContext, uri);
                }
                return uri;
            }
        }
        // When the query finds no row, or returns no cursor, the media scanner is asked to make
        // the entry instead.
        return scanFile(volume, path, request.getCommonStatus().mimeType);
    }

    private Uri scanFile(String volume, String path, String mimeType) {
        String volumePath = StorageUtil.getVolumePathFromVolumeName(mContext, volume);
        if (volumePath == null) {
            return null;
        }
        // The latch lets this thread wait for the scanner's callback, which comes on another
        // thread. The AtomicReference carries its uri back across threads.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Uri> result = new AtomicReference<>();
        // The absolute path joins the volume path and the relative path: volume path "/v" and
        // "DCIM/A/clip.mp4" give "/v/DCIM/A/clip.mp4".
        MediaScannerConnection.scanFile(mContext,
                new String[] {volumePath + File.separator + path}, new String[] {mimeType},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        result.set(uri);
                        latch.countDown();
                    }
                });
        try {
            // If the scanner does not call back within SCAN_TIMEOUT_MILLIS, the result is still
            // null and the file is reported without an entry.
            latch.await(SCAN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that code further up still sees the interruption.
            // Any uri set so far is returned.
            Thread.currentThread().interrupt();
        }
        return result.get();
    }
}
