package com.sonyericsson.cameracommon.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sonyericsson.cameracommon.activity.RequestPermissionActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests runtime permissions.
 */
public class PermissionsUtil {

    /** The permissions the camera cannot start without. */
    private static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
    };

    private PermissionsUtil() {
    }

    /**
     * @return true when every permission the camera cannot start without is granted.
     */
    public static boolean arePermissionsGranted(Context context) {
        return arePermissionsGranted(context, MANDATORY_PERMISSIONS);
    }

    /**
     * @return true when every one of the permissions is granted.
     */
    public static boolean arePermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions that are not granted yet. The asking is done by
     * {@link RequestPermissionActivity}, started for result with the request code, so the answer
     * comes to the activity's onActivityResult(requestCode, RESULT_OK, data) once the user has
     * answered; the activity then checks what was granted.
     *
     * @param activity the activity to answer
     * @param requestCode the request code of the answer
     * @param permissions the permissions needed
     * @return true when some permission was not granted and has been asked for
     */
    public static boolean checkAndRequestSelfPermissions(Activity activity, int requestCode,
            String[] permissions) {
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        if (notGranted.isEmpty()) {
            return false;
        }
        Intent intent = new Intent(activity, RequestPermissionActivity.class);
        intent.putExtra(RequestPermissionActivity.EXTRA_PERMISSIONS,
                notGranted.toArray(new String[0]));
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
}
