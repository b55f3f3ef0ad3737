package com.velnenor.cinemapro.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

/**
 * PermissionUtils is a class to take control of the calling application permission.
 */
public class PermissionUtils {

    /**
     * Permission request result code for reading external storage.
     */
    public static final int REQUEST_GRANT_STORAGE_PERMISSION = 101;

    /**
     * Only the granular media permissions are requested. They exist from API 33, so this list
     * assumes that platform level.
     */
    private static final String[] STORAGE_PERMISSIONS = getStoragePermissions();

    private static String[] getStoragePermissions() {
        return new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
        };
    }

    /**
     * Legacy and granular storage permissions share one group, so getStoragePermissionName shows
     * the same label for any of them.
     */
    private static final HashMap<String, String> mPermissionsGroupMap = new HashMap<>();
    static {
        mPermissionsGroupMap.put(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "android.permission-group.STORAGE");
        mPermissionsGroupMap.put(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                "android.permission-group.STORAGE");
        mPermissionsGroupMap.put(
                Manifest.permission.READ_MEDIA_IMAGES,
                "android.permission-group.STORAGE");
        mPermissionsGroupMap.put(
                Manifest.permission.READ_MEDIA_VIDEO,
                "android.permission-group.STORAGE");
        mPermissionsGroupMap.put(
                Manifest.permission.POST_NOTIFICATIONS,
                "android.permission-group.NOTIFICATIONS");
    }

    /**
     * Return true if permissions have been granted to read media images and videos.
     *
     * @param context the context related with this operation.
     * @return true if all storage permissions have been granted.
     */
    public static boolean hasStoragePermission(Context context) {
        // All permissions must be granted. A single denial makes the result false.
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Request the storage permissions.
     *
     * @param activity is the activity of the application
     * @param requestCode is the request code for the storage permissions
     */
    public static void requestStoragePermission(Activity activity, int requestCode) {
        // The result arrives in the activity's onRequestPermissionsResult under requestCode; this
        // method does not wait for it.
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, requestCode);
    }

    /**
     * Return true if POST_NOTIFICATIONS have been granted.
     *
     * @param context the context related with this operation.
     * @return true if POST_NOTIFICATIONS permission has been granted.
     */
    public static boolean hasNotificationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request a permission of POST_NOTIFICATIONS.
     *
     * @param activity is the activity of the application
     * @param requestCode is the request code for POST_NOTIFICATIONS permission
     */
    public static void requestNotificationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
    }

    /**
     * Return the label of the group of the indicated permission.
     *
     * @param context is the context of the application
     * @param permission is the permission string for getting group name.
     * @return group label of the indicated permission, or an empty string if not found.
     */
    public static String getStoragePermissionName(Context context, String permission) {
        String groupName = "";
        // Only permissions in mPermissionsGroupMap resolve to a group.
        String permissionGroup = mPermissionsGroupMap.get(permission);

        PackageManager packageManager = context.getPackageManager();
        try {
            PermissionGroupInfo groupInfo = packageManager
                    .getPermissionGroupInfo(permissionGroup, PackageManager.GET_META_DATA);
            if (groupInfo != null) {
                // The label is the system's localized group name, not the permission string.
                CharSequence permissionGroupDescription = groupInfo.loadLabel(packageManager);
                if (!TextUtils.isEmpty(permissionGroupDescription)) {
                    groupName = permissionGroupDescription.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown group leaves the result as "", so callers must handle an empty label.
            CamLog.e("getStoragePermissionName(): " + e);
        }
        return groupName;
    }

}
