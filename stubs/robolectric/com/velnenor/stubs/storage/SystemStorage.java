// Registers the stand-in for the phone's shared storage under Robolectric (see SharedStorage):
// the internal shared storage volume (and SD cards on request) with StorageManager and StatFs,
// MediaStoreProvider as the system's MediaStore (authority "media") and
// ExternalStorageDocumentsProvider as the system's external storage documents provider
// (authority "com.android.externalstorage.documents"), all over folders on this machine. The
// storage grant that a user gives through the system's folder picker is given by grantTree.
package com.velnenor.stubs.storage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

public final class SystemStorage {

    public static final String DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents";

    /** Free space each volume reports: 4 GiB in blocks of ShadowStatFs.BLOCK_SIZE. */
    private static final int FREE_BLOCKS = 1 << 20;

    private final Context mContext;
    private final SharedStorage mStorage;

    private SystemStorage(Context context, SharedStorage storage) {
        mContext = context;
        mStorage = storage;
    }

    /**
     * Sets up the internal shared storage (mounted, with the app's external files folder on it)
     * and registers both providers.
     */
    public static SystemStorage install(Context context) {
        Context app = context.getApplicationContext();
        File appFiles = app.getExternalFilesDir(null);
        // The volume folder holds the app's external files folder, as on the phone, where it is
        // <volume>/Android/data/<package>/files.
        File volumeDirectory = appFiles.getParentFile().getParentFile().getParentFile()
                .getParentFile();
        SharedStorage storage = new SharedStorage(new File(app.getCacheDir(), "media-store.db"));
        SharedStorage.Volume primary = storage.addVolume(true, null, volumeDirectory);
        addStorageVolume(app, "emulated;0", primary.directory, true, null);

        ProviderInfo mediaInfo = providerInfo(app, MediaStore.AUTHORITY,
                MediaStoreProvider.class.getName());
        ContentProviderController.of(new MediaStoreProvider(storage)).create(mediaInfo);

        ProviderInfo documentsInfo = providerInfo(app, DOCUMENTS_AUTHORITY,
                ExternalStorageDocumentsProvider.class.getName());
        documentsInfo.grantUriPermissions = true;
        documentsInfo.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        documentsInfo.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ContentProviderController.of(new ExternalStorageDocumentsProvider(storage))
                .create(documentsInfo);
        // Known to the package manager as a documents provider, so DocumentsContract and
        // DocumentFile treat its uris as document uris.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(documentsInfo);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(documentsInfo.packageName, documentsInfo.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return new SystemStorage(app, storage);
    }

    private static ProviderInfo providerInfo(Context app, String authority, String name) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = name;
        info.packageName = app.getPackageName();
        info.exported = true;
        info.enabled = true;
        info.applicationInfo = new ApplicationInfo(app.getApplicationInfo());
        return info;
    }

    private static void addStorageVolume(Context app, String id, File directory,
            boolean primary, String fsUuid) {
        StorageManager storageManager = app.getSystemService(StorageManager.class);
        shadowOf(storageManager).addStorageVolume(new StorageVolume(id, directory, directory,
                primary ? "Internal shared storage" : "SD card", primary, !primary, primary,
                false, false, 0, Process.myUserHandle(), null, fsUuid,
                Environment.MEDIA_MOUNTED));
        ShadowStatFs.registerStats(directory, FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
    }

    /** Adds a mounted SD card with this file system UUID (e.g. "1234-ABCD") in its own folder. */
    public SharedStorage.Volume addSdCard(String fsUuid, File directory) {
        SharedStorage.Volume volume = mStorage.addVolume(false, fsUuid, directory);
        addStorageVolume(mContext, "public:" + fsUuid, directory, false, fsUuid);
        return volume;
    }

    /**
     * Gives the app the persisted grant of a volume's DCIM folder (tree "primary:DCIM" or
     * "<uuid>:DCIM"), as a user does by picking the folder in the system's picker: the folder
     * exists and the app holds read and write access to its tree.
     */
    public Uri grantTree(SharedStorage.Volume volume, String relativePath) {
        new File(volume.directory, relativePath).mkdirs();
        Uri treeUri = DocumentsContract.buildTreeDocumentUri(DOCUMENTS_AUTHORITY,
                volume.rootId + ":" + relativePath);
        mContext.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return treeUri;
    }

    public SharedStorage.Volume primary() {
        return mStorage.volumeOfName(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    public SharedStorage storage() {
        return mStorage;
    }
}
