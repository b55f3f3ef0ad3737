package com.sonyericsson.album.video.security;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests the runtime permissions of the player, by the id of a set of permissions;
 * the id is also the request code.
 */
public class PermissionManager {

    /**
     * The permissions to play videos from the media database: the storage permissions of the
     * app, which the media helpers the player uses (MediaUtils) check.
     */
    public static final int PERMISSIONS_VIDEO_PLAYBACK = 3;

    private final Activity mActivity;

    private final SparseArray<IPermissionListener> mListeners = new SparseArray<>();

    /**
     * The permissions of a set that are granted and those that are not.
     */
    public static class ResultList {

        private final List<String> mDenied;

        ResultList(List<String> denied) {
            mDenied = denied;
        }

        public boolean isAllGranted() {
            return mDenied.isEmpty();
        }
    }

    public PermissionManager(Activity activity) {
        mActivity = activity;
    }

    private static String[] getPermissions(int id) {
        if (id == PERMISSIONS_VIDEO_PLAYBACK) {
            return new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[0];
    }

    public ResultList checkPermissions(int id) {
        List<String> denied = new ArrayList<>();
        for (String permission : getPermissions(id)) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return new ResultList(denied);
    }

    /**
     * Asks the user for the permissions of a set; the listener gets the result.
     */
    public void requestPermissions(int id, IPermissionListener listener) {
        mListeners.put(id, listener);
        mActivity.requestPermissions(getPermissions(id), id);
    }

    /**
     * Takes the result of a request made here.
     * @return false when the request was not made here.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        IPermissionListener listener = mListeners.get(requestCode);
        if (listener == null) {
            return false;
        }
        mListeners.remove(requestCode);
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length
                    || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (permissions.length == 0) {
            // A cancelled request grants nothing.
            for (String permission : getPermissions(requestCode)) {
                denied.add(permission);
            }
        }
        listener.onPermissionResult(new ResultList(denied));
        return true;
    }

    /**
     * Tells the user that the player cannot work without the permissions of a set, and offers the
     * app's settings.
     */
    public void showDenyRequiredDialog(int id,
            PermissionDenyRequiredDialog.DenyRequiredDialogResultCallback callback) {
        PermissionDenyRequiredDialog dialog = PermissionDenyRequiredDialog.newInstance(callback);
        dialog.show(mActivity.getFragmentManager(),
                PermissionDenyRequiredDialog.TAG_PERMISSION_DENY_REQUIRED_DIALOG);
    }
}
