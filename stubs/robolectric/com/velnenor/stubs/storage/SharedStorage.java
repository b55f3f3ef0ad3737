// Stand-in for the phone's shared storage as the system sees it: the storage volumes (internal
// shared storage "primary", SD cards by their file system UUID), each a folder on this machine,
// and the MediaStore index of their files. Two system providers work over it:
// MediaStoreProvider (the system's MediaProvider, authority "media") and
// ExternalStorageDocumentsProvider (the system's ExternalStorageProvider, authority
// "com.android.externalstorage.documents"). As on the phone, a file made, renamed or deleted
// through the documents provider shows in MediaStore, whose observers hear of it, and a MediaStore
// entry is a real file.
// SystemStorage registers all of it under Robolectric.
package com.velnenor.stubs.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SharedStorage {

    /** One storage volume: its MediaStore name, its documents root id and its folder. */
    public static final class Volume {
        /** "external_primary", or the lower-case UUID of an SD card. */
        public final String mediaStoreName;
        /** "primary", or the UUID of an SD card as the file system reports it. */
        public final String rootId;
        public final File directory;

        Volume(String mediaStoreName, String rootId, File directory) {
            this.mediaStoreName = mediaStoreName;
            this.rootId = rootId;
            this.directory = directory;
        }

        /** The path of a file relative to the volume folder, "" for the folder itself. */
        String relativePathOf(File file) {
            String root = directory.getAbsolutePath();
            String path = file.getAbsolutePath();
            return path.length() <= root.length() ? "" : path.substring(root.length() + 1);
        }
    }

    /** The columns of the MediaStore files table (MediaColumns, FileColumns and the vendor's). */
    static final String[] COLUMNS = {
            FileColumns._ID, FileColumns.DATA, FileColumns.VOLUME_NAME, FileColumns.RELATIVE_PATH,
            FileColumns.DISPLAY_NAME, FileColumns.MIME_TYPE, FileColumns.MEDIA_TYPE,
            FileColumns.TITLE, FileColumns.DATE_TAKEN, FileColumns.DATE_ADDED,
            FileColumns.DATE_MODIFIED, FileColumns.WIDTH, FileColumns.HEIGHT, FileColumns.DURATION,
            FileColumns.ORIENTATION, FileColumns.SIZE, FileColumns.IS_FAVORITE,
            FileColumns.IS_PENDING, FileColumns.OWNER_PACKAGE_NAME,
            MediaStore.Video.VideoColumns.BOOKMARK, "special_type"
    };

    private final Map<String, Volume> mVolumes = new LinkedHashMap<>();
    private final SQLiteDatabase mDatabase;

    /**
     * @param indexFile where the MediaStore index is kept
     */
    public SharedStorage(File indexFile) {
        mDatabase = SQLiteDatabase.openOrCreateDatabase(indexFile, null);
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS files ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_data TEXT UNIQUE, "
                + "volume_name TEXT, "
                + "relative_path TEXT, "
                + "_display_name TEXT, "
                + "mime_type TEXT, "
                + "media_type INTEGER DEFAULT 0, "
                + "title TEXT, "
                + "datetaken INTEGER, "
                + "date_added INTEGER, "
                + "date_modified INTEGER, "
                + "width INTEGER, "
                + "height INTEGER, "
                + "duration INTEGER, "
                + "orientation INTEGER DEFAULT 0, "
                + "_size INTEGER, "
                + "is_favorite INTEGER DEFAULT 0, "
                + "is_pending INTEGER DEFAULT 0, "
                + "owner_package_name TEXT, "
                + "bookmark INTEGER, "
                + "special_type INTEGER DEFAULT 0)");
    }

    /** Closes the MediaStore index. */
    public void close() {
        mDatabase.close();
    }

    public SQLiteDatabase database() {
        return mDatabase;
    }

    /** Adds a volume; the primary one has MediaStore name "external_primary" and root "primary". */
    public Volume addVolume(boolean primary, String fsUuid, File directory) {
        directory.mkdirs();
        Volume volume = primary
                ? new Volume(MediaStore.VOLUME_EXTERNAL_PRIMARY, "primary", directory)
                : new Volume(fsUuid.toLowerCase(Locale.US), fsUuid, directory);
        mVolumes.put(volume.mediaStoreName, volume);
        return volume;
    }

    public List<Volume> volumes() {
        return Collections.unmodifiableList(new ArrayList<>(mVolumes.values()));
    }

    /** A volume by MediaStore name; "external" is the primary one. */
    public Volume volumeOfName(String name) {
        if (MediaStore.VOLUME_EXTERNAL.equals(name)) {
            name = MediaStore.VOLUME_EXTERNAL_PRIMARY;
        }
        return mVolumes.get(name);
    }

    public Volume volumeOfRoot(String rootId) {
        for (Volume volume : mVolumes.values()) {
            if (volume.rootId.equals(rootId)) {
                return volume;
            }
        }
        return null;
    }

    public Volume volumeOfFile(File file) {
        String path = file.getAbsolutePath();
        for (Volume volume : mVolumes.values()) {
            String root = volume.directory.getAbsolutePath();
            if (path.equals(root) || path.startsWith(root + File.separator)) {
                return volume;
            }
        }
        return null;
    }

    /** The MIME type MediaStore gives a file of this name. */
    static String mimeTypeOf(String displayName) {
        String name = displayName.toLowerCase(Locale.US);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1) : "";
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            case "txt":
                return "text/plain";
            default:
                return "application/octet-stream";
        }
    }

    static int mediaTypeOf(String mimeType) {
        if (mimeType == null) {
            return FileColumns.MEDIA_TYPE_NONE;
        } else if (mimeType.startsWith("image/")) {
            return FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mimeType.startsWith("video/")) {
            return FileColumns.MEDIA_TYPE_VIDEO;
        } else if (mimeType.startsWith("audio/")) {
            return FileColumns.MEDIA_TYPE_AUDIO;
        }
        return FileColumns.MEDIA_TYPE_NONE;
    }

    static String titleOf(String displayName) {
        int dot = displayName.lastIndexOf('.');
        return dot > 0 ? displayName.substring(0, dot) : displayName;
    }

    /**
     * Indexes a file that was written outside MediaStore, as the media scanner does: a new entry,
     * or the size and date of the existing one. Folders and hidden files are not indexed.
     */
    public synchronized void scan(File file) {
        Volume volume = volumeOfFile(file);
        if (volume == null || file.isDirectory() || file.getName().startsWith(".")) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(FileColumns.SIZE, file.length());
        values.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        putMediaInfo(file, mimeTypeOf(file.getName()), values);
        if (mDatabase.update("files", values, "_data=?",
                new String[] {file.getAbsolutePath()}) > 0) {
            notifyChange(urisOf("_data=?", file.getAbsolutePath()));
            return;
        }
        String relativePath = volume.relativePathOf(file.getParentFile());
        String mimeType = mimeTypeOf(file.getName());
        values.put(FileColumns.DATA, file.getAbsolutePath());
        values.put(FileColumns.VOLUME_NAME, volume.mediaStoreName);
        values.put(FileColumns.RELATIVE_PATH, relativePath.isEmpty() ? "/" : relativePath + "/");
        values.put(FileColumns.DISPLAY_NAME, file.getName());
        values.put(FileColumns.MIME_TYPE, mimeType);
        values.put(FileColumns.MEDIA_TYPE, mediaTypeOf(mimeType));
        values.put(FileColumns.TITLE, titleOf(file.getName()));
        values.put(FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(FileColumns.DATE_TAKEN, file.lastModified());
        mDatabase.insert("files", null, values);
        notifyChange(urisOf("_data=?", file.getAbsolutePath()));
    }

    /**
     * What the media scanner reads from a file: a video's duration and size through
     * MediaMetadataRetriever, an image's size from its bounds.
     */
    static void putMediaInfo(File file, String mimeType, ContentValues values) {
        if (mimeType != null && mimeType.startsWith("video/")) {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(file.getCanonicalPath());
                values.put(FileColumns.DURATION,
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                values.put(FileColumns.WIDTH,
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                values.put(FileColumns.HEIGHT, retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (IOException | RuntimeException e) {
                // Not a video the retriever can read: nothing is known of it.
            }
        } else if (mimeType != null && mimeType.startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                values.put(FileColumns.WIDTH, options.outWidth);
                values.put(FileColumns.HEIGHT, options.outHeight);
            }
        }
    }

    /** A file or folder was moved: its entries (all entries under a folder) follow it. */
    public synchronized void moved(File from, File to) {
        Volume volume = volumeOfFile(to);
        if (volume == null) {
            return;
        }
        String fromPath = from.getAbsolutePath();
        String toPath = to.getAbsolutePath();
        try (Cursor cursor = mDatabase.query("files", new String[] {"_id", "_data"},
                "_data=? OR _data GLOB ?", new String[] {fromPath, globEscape(fromPath) + "/*"},
                null, null, null)) {
            while (cursor.moveToNext()) {
                File moved = new File(toPath + cursor.getString(1).substring(fromPath.length()));
                String relativePath = volume.relativePathOf(moved.getParentFile());
                ContentValues values = new ContentValues();
                values.put(FileColumns.DATA, moved.getAbsolutePath());
                values.put(FileColumns.VOLUME_NAME, volume.mediaStoreName);
                values.put(FileColumns.RELATIVE_PATH,
                        relativePath.isEmpty() ? "/" : relativePath + "/");
                values.put(FileColumns.DISPLAY_NAME, moved.getName());
                mDatabase.update("files", values, "_id=?",
                        new String[] {String.valueOf(cursor.getLong(0))});
            }
        }
        notifyChange(urisOf("_data=? OR _data GLOB ?", toPath, globEscape(toPath) + "/*"));
    }

    /** A file or folder was deleted: its entries (all entries under a folder) go. */
    public synchronized void removed(File file) {
        String path = file.getAbsolutePath();
        List<Uri> uris = urisOf("_data=? OR _data GLOB ?", path, globEscape(path) + "/*");
        mDatabase.delete("files", "_data=? OR _data GLOB ?",
                new String[] {path, globEscape(path) + "/*"});
        notifyChange(uris);
    }

    /** The uris, in the "external" volume, of the entries a where clause selects. */
    List<Uri> urisOf(String where, String... whereArgs) {
        List<Uri> uris = new ArrayList<>();
        try (Cursor cursor = mDatabase.query("files", new String[] {"_id", "media_type"}, where,
                whereArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(MediaStoreProvider.contentUri(
                        MediaStore.VOLUME_EXTERNAL, cursor.getInt(1)), cursor.getLong(0)));
            }
        }
        return uris;
    }

    /** Tells MediaStore's observers of changed entries, as MediaStoreProvider.notifyChange does. */
    static void notifyChange(List<Uri> uris) {
        if (uris.isEmpty()) {
            return;
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (Uri uri : uris) {
            resolver.notifyChange(uri, null);
        }
        resolver.notifyChange(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), null);
    }

    private static String globEscape(String path) {
        return path.replace("[", "[[]").replace("*", "[*]").replace("?", "[?]");
    }

    static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
