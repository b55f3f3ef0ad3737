package com.velnenor.cinemapro.common.util.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.velnenor.cinemapro.common.util.CamLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Helper class for utility function about storage.
 */
public class StorageUtil {

    public static final String TAG = "StorageUtil";

    public static final String EXTERNAL_STORAGE_PRIMARY_EMULATED_ROOT_ID = "primary";
    public static final String COLON_CHAR = ":";

    /**
     * List of storage types which support mounting.
     */
    private static final List<StorageType> MOUNTABLE_STORAGE_TYPES = new ArrayList<>();
    static {
        MOUNTABLE_STORAGE_TYPES.add(StorageType.EXTERNAL_CARD);
        MOUNTABLE_STORAGE_TYPES.add(StorageType.INTERNAL);
    }

    private static final String DUMMY_FILE_NAME = "sdcard_write_test.jpg";
    private static final String DUMMY_FILE_MIME_TYPE = "image/jpeg";

    /**
     * Return storage state. Supports uninitialized/read only storage.
     *
     * @param context Context
     * @param storageType Type to get volume state
     * @return state.
     */
    public static String getVolumeState(Context context, StorageType storageType) {
        // Default when no volume of the requested type is listed, so a missing card reads as
        // removed rather than null and isStorageMounted reports false.
        String result = Environment.MEDIA_REMOVED;
        StorageManager storageManager = getStorageManager(context);
        // The first matching volume wins. getVolumeType maps every non-primary volume to
        // EXTERNAL_CARD, so with several secondary volumes only the first one listed is reported.
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            StorageType volType = getVolumeType(volume);
            if (volType == storageType) {
                result = volume.getState();
                break;
            }
        }
        if (CamLog.VERBOSE) {
            CamLog.d("getVolumeState type: " + storageType + " = " + result);
        }
        return result;
    }

    /**
     * Get storage type of the given volume path.
     *
     * @param context to get StorageManager
     * @param volumePath Volume path to be used for getting type.
     * @return storage type of the volume.
     */
    public static StorageType getStorageTypeFromVolumePath(
            Context context, String volumePath) {
        if (CamLog.VERBOSE) {
            CamLog.d("getStorageTypeFromVolumePath: " + volumePath);
        }
        if (volumePath == null) {
            return StorageType.UNKNOWN;
        }

        StorageManager storageManager = getStorageManager(context);
        StorageVolume volume = storageManager.getStorageVolume(new File(volumePath));
        return getStorageTypeFromVolumeName(volume.getMediaStoreVolumeName());
    }

    /**
     * Only the primary external MediaStore volume counts as INTERNAL. Any other non-null name maps
     * to EXTERNAL_CARD, with no check that the volume exists.
     */
    public static StorageType getStorageTypeFromVolumeName(String volumeName) {
        if (volumeName == null) {
            return StorageType.UNKNOWN;
        } else if (volumeName.equals(MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
            return StorageType.INTERNAL;
        } else {
            return StorageType.EXTERNAL_CARD;
        }
    }

    /**
     * Return storage path from storage type.
     * UNKNOWN storage type always returns null.
     *
     * @param context to check path
     * @param storageType The type of storage.
     * @return path of file
     */
    public static String getPathFromType(Context context, StorageType storageType) {
        StorageManager storageManager = getStorageManager(context);
        // App-specific directories, one per volume. Entries can be null for volumes that are not
        // available, so they are skipped; if none match, the result is null.
        File[] dirs = context.getExternalFilesDirs(null);

        for (File file : dirs) {
            if (file != null) {
                StorageVolume volume = storageManager.getStorageVolume(file);
                StorageType volType = getVolumeType(volume);
                if (volType == storageType) {
                    // This is the app's files directory on that volume, not the volume root.
                    return file.getPath();
                }
            }
        }
        return null;
    }

    /**
     * Get volume type from StorageVolume.
     * @param volume to check type
     * @return The type of the Volume
     */
    public static StorageType getVolumeType(StorageVolume volume) {
        if (volume == null) {
            return StorageType.UNKNOWN;
        } else if (volume.isPrimary()) {
            return StorageType.INTERNAL;
        } else {
            // Any non-primary volume is treated as EXTERNAL_CARD.
            return StorageType.EXTERNAL_CARD;
        }
    }

    /**
     * Return available storages which can be mounted their storages.
     *
     * @return list of available storage types.
     */
    public static List<StorageType> getMountableStorageTypes() {
        // Returns the shared static list itself, so callers must not modify it. Its order,
        // EXTERNAL_CARD then INTERNAL, is also the order of getGrantedStorageTypes.
        return MOUNTABLE_STORAGE_TYPES;
    }

    /**
     * Get list of access-granted storage types.
     *
     * @return list of access-granted storage types.
     */
    public static List<StorageType> getGrantedStorageTypes(Context context) {
        List<StorageType> result = new ArrayList<>();
        for (StorageType type : getMountableStorageTypes()) {
            if (isStorageAccessGranted(context, type)) {
                result.add(type);
            }
        }
        return result;
    }

    // This method analyses the storageType and returns the volume name
    // that is later going to be used for getting the MediaStore Uri
    public static String getVolume(StorageType storageType, Context context) {
        String volume = null;

        if (storageType == StorageType.INTERNAL) {
            // Primary storage has this fixed MediaStore name, so no UUID lookup is needed.
            volume = MediaStore.VOLUME_EXTERNAL_PRIMARY;
        } else {
            Set<String> volumeNames = MediaStore.getExternalVolumeNames(context);
            for (String volumeName : volumeNames) {
                String storageUuid = getVolumeUuid(storageType, context);
                // The volume UUID is lowercased before comparing it to MediaStore volume names.
                // The last match is kept, and null is returned when no listed name matches, for
                // example when no card is present.
                if (Objects.equals(normalizeUuid(storageUuid), volumeName)) {
                    volume = volumeName;
                }
            }
        }

        return volume;
    }

    /**
     * Get UUID of Volume from storage types.
     * @param storageType The type of the volume to get UUID
     * @param context to get StorageVolume
     * @return The UUID of the specific volume
     */
    public static String getVolumeUuid(StorageType storageType, Context context) {
        String result = null;
        StorageManager storageManager = getStorageManager(context);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            StorageType volType = StorageUtil.getVolumeType(volume);
            if (volType == storageType) {
                // May be null, for example for the primary emulated volume. That is why
                // getStorageRootId uses a fixed id for INTERNAL instead.
                result = volume.getUuid();
                break;
            }
        }

        if (CamLog.VERBOSE) {
            CamLog.d("getVolumeUuid : " + result);
        }
        return result;
    }

    /**
     * Get RootId for GrantUri from storage types.
     * @param context to get StorageVolume
     * @param storageType The type of the volume to get RootId
     * @return RootId of the volume
     */
    public static String getStorageRootId(Context context, StorageType storageType) {
        String rootId = null;

        // The root id is "primary" for built-in storage and the volume UUID for a card. It is null
        // for UNKNOWN, or when no card volume is listed.
        switch (storageType) {
            case INTERNAL:
                rootId = StorageUtil.EXTERNAL_STORAGE_PRIMARY_EMULATED_ROOT_ID;
                break;

            case EXTERNAL_CARD:
                rootId = getVolumeUuid(StorageType.EXTERNAL_CARD, context);
                break;

            case UNKNOWN:
            default:
                rootId = null;
                break;
        }

        return rootId;
    }

    /**
     * Get RootId which located CinemaPro storage from storage types.
     * @param context to get StorageVolume
     * @param storageType The type of the volume to get RootId
     * @return CinemaPro located RootId of the volume
     */
    public static String getCinemaStorageRootId(Context context, StorageType storageType) {
        String rootid = getStorageRootId(context, storageType);
        // Example: for INTERNAL this gives "primary:DCIM", the tree document id of the DCIM
        // folder. Returns null whenever the root id is null.
        return rootid != null
                ? rootid + StorageUtil.COLON_CHAR + Environment.DIRECTORY_DCIM
                : null;
    }

    public static Uri getTreeUri(Context context, StorageType storageType) {
        List<UriPermission> persistedPermissions = context.getContentResolver()
                .getPersistedUriPermissions();
        if (persistedPermissions.isEmpty()) {
            return null;
        }

        String rootId = getCinemaStorageRootId(context, storageType);
        for (UriPermission uriPermission : persistedPermissions) {
            Uri uri = uriPermission.getUri();
            // Only a grant whose tree id equals the DCIM id matches. A grant on the volume root or
            // on a subfolder has a different id and is not used.
            String id = DocumentsContract.getTreeDocumentId(uri);
            if (Objects.equals(id, rootId)) {
                return uriPermission.getUri();
            }
        }

        return null;
    }

    /**
     * Check if the storage is mounted.
     *
     * @param context Context
     * @param storageType target
     * @return true if mounted.
     */
    public static boolean isStorageMounted(Context context, StorageType storageType) {
        String state = getVolumeState(context, storageType);
        String path = getPathFromType(context, storageType);
        // Both conditions must hold: the volume reports mounted, and the app has a files directory
        // on it.
        return Environment.MEDIA_MOUNTED.equals(state)
                && (path != null);
    }

    /**
     * Check if the storage is granted.
     *
     * @param context Context
     * @param storageType target
     * @return true if granted.
     */
    public static boolean isStorageAccessGranted(Context context, StorageType storageType) {
        // Whenever no usable grant is found, each failing branch still creates DCIM on the volume
        // as a side effect before returning false.
        Uri uri = getTreeUri(context, storageType);
        if (uri == null) {
            createDcimDirectory(context, storageType);
            return false;
        }

        DocumentFile docFile = DocumentFile.fromTreeUri(context, uri);
        if (docFile == null) {
            createDcimDirectory(context, storageType);
            return false;
        } else {

            // A granted tree whose folder no longer exists still counts as granted; the folder is
            // recreated through MediaStore.
            if(!docFile.exists()) {
                createDcimDirectory(context, storageType);
            }
            return true;
        }
    }

    /**
     * Inserting a placeholder image with RELATIVE_PATH DCIM makes MediaStore create the folder,
     * and the immediate delete removes only the placeholder. Does nothing when the volume name
     * cannot be resolved.
     */
    private static void createDcimDirectory(Context context, StorageType storageType) {
        String volumeName = StorageUtil.getVolume(storageType, context);
        if (volumeName != null) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, DUMMY_FILE_NAME);
            cv.put(MediaStore.Images.ImageColumns.MIME_TYPE, DUMMY_FILE_MIME_TYPE);
            cv.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

            Uri uri = MediaStore.Images.Media.getContentUri(volumeName);
            uri = context.getContentResolver().insert(uri, cv);
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
        }
    }

    /**
     * Check if file creation is possible in the storage.
     *
     * @param context Context
     * @param checkUri target
     * @return result of the grant check.
     */
    public static GrantCheckResult checkStorageWritable(Context context, Uri checkUri) {
        if (CamLog.DEBUG) {
            CamLog.d("checkWritableStorage()");
        }

        // Stays UNGRANTED for a null uri, a failed create, a failed delete, FileNotFoundException
        // or SecurityException.
        GrantCheckResult result = GrantCheckResult.UNGRANTED;

        if (checkUri == null) {
            CamLog.w("checkUri is null");
            return result;
        }

        // Writability is proven by actually creating and deleting a placeholder document. A create
        // that succeeds followed by a failed delete is still reported as UNGRANTED.
        try {
            // Test file creation
            Uri newUri = DocumentsContract.createDocument(context.getContentResolver(),
                    checkUri, DUMMY_FILE_MIME_TYPE, DUMMY_FILE_NAME);
            if (newUri != null) {
                if (DocumentsContract.deleteDocument(context.getContentResolver(), newUri)) {
                    if (CamLog.DEBUG) {
                        CamLog.d("Storage is granted.");
                    }
                    result = GrantCheckResult.GRANTED;
                } else {
                    CamLog.e("Storage is no granted for delete error.");
                }
            } else {
                if (CamLog.DEBUG) {
                    CamLog.d("Storage is no granted for createDocument failed.");
                }
            }
        } catch (FileNotFoundException e) {
            CamLog.w("file create failed", e);
        } catch (SecurityException e) {
            CamLog.w("file create failed", e);
        } catch (IllegalStateException e) {
            CamLog.w("file create failed", e);
            result = GrantCheckResult.READ_ONLY;
        }

        if (CamLog.DEBUG) {
            CamLog.d("result :" + result);
        }
        return result;
    }

    private static StorageManager getStorageManager(Context context) {
        return (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    public static String getVolumePathFromVolumeName(Context context, String volumeName) {
        StorageManager storageManager = getStorageManager(context);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            String name = volume.getMediaStoreVolumeName();
            File dir = volume.getDirectory();
            if (name != null && name.equals(volumeName) && dir != null) {
                return dir.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Task to get StatFs class regarding to the given mount path.
     *
     * @hide
     */
    public static class GetStatFsTask implements Callable<StatFs> {
        private final String mPath;

        /**
         * Constructor.
         * @param path Path of target
         */
        public GetStatFsTask(String path) {
            // Rejecting null here makes the failure appear at construction rather than later, when
            // the task runs.
            if (path == null) {
                throw new IllegalArgumentException("Target path is null.");
            }
            mPath = path;
        }

        @Override
        public StatFs call() {
            StatFs statFs = null;
            try {
                statFs = new StatFs(mPath);
            } catch (IllegalArgumentException e) {
                CamLog.e("Create StatFs failed.", e);
            }
            return statFs;
        }
    }

    private static String normalizeUuid(String fsUuid) {
        // Locale.US keeps the lowercasing independent of the device locale, for example the
        // Turkish dotted and dotless i.
        return fsUuid != null ? fsUuid.toLowerCase(Locale.US) : null;
    }
}
