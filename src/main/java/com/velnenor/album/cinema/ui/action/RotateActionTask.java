/*
 * Writes a new EXIF orientation, given in degrees, into one media item opened read-write through
 * the content resolver. A missing URI, a missing descriptor or an I/O error each give false, which
 * is only logged. When media access must first be granted by the user, the platform's intent
 * sender goes to the callback instead.
 */
package com.velnenor.album.cinema.ui.action;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentSender;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.util.Pair;

import com.velnenor.album.cinema.util.ExifUtils;
import com.velnenor.cinemapro.common.util.CamLog;

import java.io.IOException;

public class RotateActionTask extends ProgressActionTask {
    public static final int REQUEST_CONTENTS_ACCESS = 1000;

    public interface Callback {
        void onContentsAccessFailed(IntentSender intent);
    }

    private final Context mContext;

    private final Callback mCallBack;

    private final ContentResolver mContentResolver;

    /**
     * first is the item's URI and second is the rotation in degrees.
     */
    protected Pair<Uri, Integer> mPair;

    public RotateActionTask(Context context, Callback callback, Pair<Uri, Integer> pair) {
        mContext = context.getApplicationContext();
        mContentResolver = context.getContentResolver();
        mCallBack = callback;
        mPair = pair;
    }

    @Override
    protected void doInBackground() {
        boolean result = rotate(mPair.first, mPair.second);
        if (!result) {
            CamLog.e("Rotate action failed.");
        }
    }

    private boolean rotate(Uri uri, int degree) {
        if (uri == null) {
            return false;
        }
        // The file is opened read-write so the orientation can be written in place.
        // try-with-resources closes the descriptor.
        try (ParcelFileDescriptor pfd =
                     mContentResolver.openFileDescriptor(uri, "rw")) {
            if (pfd == null) {
                return false;
            }
            return ExifUtils.setOrientationInDegree(pfd.getFileDescriptor(), degree);
        } catch (IOException ignored) {

        } catch (RecoverableSecurityException e) {
            // The platform throws RecoverableSecurityException when a user action can grant
            // access. Its intent sender goes to the callback, and the rotation still reports
            // false.
            if (mCallBack != null) {
                IntentSender intent = e.getUserAction().getActionIntent().getIntentSender();
                mCallBack.onContentsAccessFailed(intent);
            }
        }
        return false;
    }
}
