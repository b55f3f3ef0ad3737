// Stand-in for the system's MediaStore provider (MediaProvider, authority "media"), which
// Robolectric lacks. It keeps the MediaStore files table of SharedStorage in SQLite and does what
// the Android contract says for the collections files, images/media and video/media of the
// volumes "external" (all volumes), "external_primary" and an SD card's lower-case UUID:
// query (SQL selection, sort order, QUERY_ARG_MATCH_PENDING; pending entries are left out of a
// collection by default and are seen through their own item uri), insert (the entry's file is
// made at <volume>/<relative_path>/<display name>), update (is_favorite, is_pending, and a new
// display name or relative path moves the file; publishing an entry reads its file as the media
// scanner does), delete (the file goes with its entry) and
// openFile on an entry's file.
package com.velnenor.stubs.storage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The files table, volume names and uri forms follow MediaProvider, but much of it is absent: no
 * caller permissions or ownership are checked, three collections are served out of the many
 * MediaProvider has, and a file written through openFile is not scanned afterwards.
 */
public class MediaStoreProvider extends ContentProvider {

    /** Columns an app writes; the others are kept by the provider. */
    private static final Set<String> WRITABLE_COLUMNS = new HashSet<>(Arrays.asList(
            FileColumns.DISPLAY_NAME, FileColumns.RELATIVE_PATH, FileColumns.MIME_TYPE,
            FileColumns.TITLE, FileColumns.DATE_TAKEN, FileColumns.DATE_MODIFIED,
            FileColumns.WIDTH, FileColumns.HEIGHT, FileColumns.DURATION, FileColumns.ORIENTATION,
            FileColumns.SIZE, FileColumns.IS_FAVORITE, FileColumns.IS_PENDING,
            MediaStore.Video.VideoColumns.BOOKMARK, "special_type"));

    /** Columns the provider keeps; writing them is ignored, as MediaProvider does. */
    private static final Set<String> PROVIDER_COLUMNS = new HashSet<>(Arrays.asList(
            FileColumns._ID, FileColumns.DATA, FileColumns.VOLUME_NAME, FileColumns.MEDIA_TYPE,
            FileColumns.DATE_ADDED, FileColumns.OWNER_PACKAGE_NAME));

    private final SharedStorage mStorage;

    public MediaStoreProvider(SharedStorage storage) {
        mStorage = storage;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** What a MediaStore uri names. */
    private static final class Target {
        /** null for "external", all volumes */
        String volume;
        /** MEDIA_TYPE_IMAGE, MEDIA_TYPE_VIDEO, or -1 for the files collection */
        int mediaType = -1;
        /** -1 for a collection */
        long id = -1;
    }

    private Target parse(Uri uri) {
        List<String> segments = uri.getPathSegments();
        Target target = new Target();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        String volume = segments.get(0);
        if (!MediaStore.VOLUME_EXTERNAL.equals(volume)) {
            if (mStorage.volumeOfName(volume) == null) {
                throw new IllegalArgumentException("Volume " + volume + " not found");
            }
            target.volume = volume;
        }
        int idIndex;
        // After the volume, only images/media, video/media and file are accepted; an audio,
        // downloads or other MediaStore uri throws IllegalArgumentException here, where
        // MediaProvider serves it.
        if (segments.size() >= 3 && "images".equals(segments.get(1))
                && "media".equals(segments.get(2))) {
            target.mediaType = FileColumns.MEDIA_TYPE_IMAGE;
            idIndex = 3;
        } else if (segments.size() >= 3 && "video".equals(segments.get(1))
                && "media".equals(segments.get(2))) {
            target.mediaType = FileColumns.MEDIA_TYPE_VIDEO;
            idIndex = 3;
        } else if (segments.size() >= 2 && "file".equals(segments.get(1))) {
            idIndex = 2;
        } else {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (segments.size() > idIndex) {
            target.id = Long.parseLong(segments.get(idIndex));
        }
        return target;
    }

    /**
     * The where clause of a target, with pending entries of a collection as matchPending says;
     * its arguments go to whereArgs, the selection's after the target's.
     */
    private String where(Target target, int matchPending, String selection,
            String[] selectionArgs, List<String> whereArgs) {
        StringBuilder where = new StringBuilder();
        if (target.volume != null) {
            where.append("volume_name=?");
            whereArgs.add(target.volume);
        } else {
            where.append("volume_name IN (");
            for (SharedStorage.Volume volume : mStorage.volumes()) {
                where.append(whereArgs.isEmpty() ? "?" : ",?");
                whereArgs.add(volume.mediaStoreName);
            }
            where.append(")");
        }
        if (target.mediaType != -1) {
            where.append(" AND media_type=?");
            whereArgs.add(String.valueOf(target.mediaType));
        }
        if (target.id != -1) {
            where.append(" AND _id=?");
            whereArgs.add(String.valueOf(target.id));
        } else if (matchPending == MediaStore.MATCH_ONLY) {
            where.append(" AND is_pending=1");
        } else if (matchPending != MediaStore.MATCH_INCLUDE) {
            where.append(" AND is_pending=0");
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
        }
        if (selectionArgs != null) {
            whereArgs.addAll(Arrays.asList(selectionArgs));
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs,
            CancellationSignal cancellationSignal) {
        Bundle args = queryArgs != null ? queryArgs : Bundle.EMPTY;
        Target target = parse(uri);
        List<String> whereArgs = new ArrayList<>();
        // QUERY_ARG_MATCH_PENDING is the one MediaStore match argument read.
        // QUERY_ARG_MATCH_TRASHED and QUERY_ARG_MATCH_FAVORITE, which MediaProvider applies, are
        // ignored, and is_trashed cannot be written at all, since checkValues rejects it as an
        // invalid column.
        String where = where(target,
                args.getInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_DEFAULT),
                args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), whereArgs);
        Cursor cursor = mStorage.database().query("files",
                projection != null ? projection : SharedStorage.COLUMNS, where,
                whereArgs.toArray(new String[0]), null, null,
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    @Override
    public String getType(Uri uri) {
        Target target = parse(uri);
        if (target.id == -1) {
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/file";
        }
        try (Cursor cursor = query(uri, new String[] {FileColumns.MIME_TYPE}, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Target target = parse(uri);
        if (target.id != -1) {
            throw new IllegalArgumentException("Insert into an item " + uri);
        }
        SharedStorage.Volume volume = mStorage.volumeOfName(
                target.volume != null ? target.volume : MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ContentValues values = checkValues(initialValues);
        String displayName = values.getAsString(FileColumns.DISPLAY_NAME);
        if (displayName == null || displayName.isEmpty()) {
            throw new IllegalArgumentException("No display name");
        }
        String mimeType = values.getAsString(FileColumns.MIME_TYPE);
        if (mimeType == null) {
            mimeType = SharedStorage.mimeTypeOf(displayName);
            values.put(FileColumns.MIME_TYPE, mimeType);
        }
        int mediaType = target.mediaType != -1 ? target.mediaType
                : SharedStorage.mediaTypeOf(mimeType);
        String relativePath = values.getAsString(FileColumns.RELATIVE_PATH);
        if (relativePath == null) {
            relativePath = mediaType == FileColumns.MEDIA_TYPE_IMAGE ? "Pictures/"
                    : mediaType == FileColumns.MEDIA_TYPE_VIDEO ? "Movies/" : "Download/";
        }
        // Any relative path is accepted. MediaProvider refuses, with IllegalArgumentException, a
        // top-level directory that does not suit the media type, such as an image outside Pictures
        // or DCIM.
        relativePath = normalizeRelativePath(relativePath);
        long now = System.currentTimeMillis() / 1000;
        synchronized (mStorage) {
            File file = uniqueFile(new File(volume.directory, relativePath), displayName);
            values.put(FileColumns.DATA, file.getAbsolutePath());
            values.put(FileColumns.VOLUME_NAME, volume.mediaStoreName);
            values.put(FileColumns.RELATIVE_PATH, relativePath);
            values.put(FileColumns.DISPLAY_NAME, file.getName());
            values.put(FileColumns.MEDIA_TYPE, mediaType);
            values.put(FileColumns.DATE_ADDED, now);
            values.put(FileColumns.OWNER_PACKAGE_NAME, callingPackage());
            if (!values.containsKey(FileColumns.TITLE)) {
                values.put(FileColumns.TITLE, SharedStorage.titleOf(file.getName()));
            }
            if (!values.containsKey(FileColumns.DATE_MODIFIED)) {
                values.put(FileColumns.DATE_MODIFIED, now);
            }
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot make " + file, e);
            }
            if (!values.containsKey(FileColumns.SIZE)) {
                values.put(FileColumns.SIZE, file.length());
            }
            long id = mStorage.database().insertOrThrow("files", null, values);
            notifyChange(uri);
            return ContentUris.withAppendedId(contentUri(volume.mediaStoreName, mediaType), id);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, Bundle extras) {
        Bundle args = extras != null ? extras : Bundle.EMPTY;
        return update(uri, values, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                args.getInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_DEFAULT));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return update(uri, values, selection, selectionArgs, MediaStore.MATCH_DEFAULT);
    }

    private int update(Uri uri, ContentValues initialValues, String selection,
            String[] selectionArgs, int matchPending) {
        // No caller's right to the rows is checked. MediaProvider throws
        // RecoverableSecurityException when an app changes another app's entry without a grant.
        Target target = parse(uri);
        ContentValues values = checkValues(initialValues);
        List<String> whereArgs = new ArrayList<>();
        String where = where(target, matchPending, selection, selectionArgs, whereArgs);
        int count = 0;
        synchronized (mStorage) {
            try (Cursor cursor = mStorage.database().query("files",
                    new String[] {"_id", "_data", "volume_name", "relative_path",
                            "_display_name", "is_pending", "mime_type"},
                    where, whereArgs.toArray(new String[0]), null, null, null)) {
                while (cursor.moveToNext()) {
                    ContentValues rowValues = new ContentValues(values);
                    File file = new File(cursor.getString(1));
                    String relativePath = rowValues.containsKey(FileColumns.RELATIVE_PATH)
                            ? normalizeRelativePath(
                                    rowValues.getAsString(FileColumns.RELATIVE_PATH))
                            : cursor.getString(3);
                    String displayName = rowValues.containsKey(FileColumns.DISPLAY_NAME)
                            ? rowValues.getAsString(FileColumns.DISPLAY_NAME)
                            : cursor.getString(4);
                    SharedStorage.Volume volume = mStorage.volumeOfName(cursor.getString(2));
                    File moved = new File(new File(volume.directory, relativePath), displayName);
                    if (!moved.equals(file)) {
                        moved = uniqueFile(moved.getParentFile(), displayName);
                        moved.getParentFile().mkdirs();
                        if (file.exists() && !file.renameTo(moved)) {
                            throw new IllegalStateException("Cannot move " + file);
                        }
                        rowValues.put(FileColumns.DATA, moved.getAbsolutePath());
                        rowValues.put(FileColumns.RELATIVE_PATH, relativePath);
                        rowValues.put(FileColumns.DISPLAY_NAME, moved.getName());
                    }
                    // Publishing a pending entry indexes its file as it now is.
                    Integer pending = rowValues.getAsInteger(FileColumns.IS_PENDING);
                    if (pending != null && pending == 0 && cursor.getInt(5) != 0
                            && !rowValues.containsKey(FileColumns.SIZE)) {
                        rowValues.put(FileColumns.SIZE, moved.length());
                        rowValues.put(FileColumns.DATE_MODIFIED, moved.lastModified() / 1000);
                        SharedStorage.putMediaInfo(moved, cursor.getString(6), rowValues);
                    }
                    count += mStorage.database().update("files", rowValues, "_id=?",
                            new String[] {String.valueOf(cursor.getLong(0))});
                }
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, Bundle extras) {
        Bundle args = extras != null ? extras : Bundle.EMPTY;
        return delete(uri, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                args.getInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_DEFAULT));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return delete(uri, selection, selectionArgs, MediaStore.MATCH_DEFAULT);
    }

    private int delete(Uri uri, String selection, String[] selectionArgs, int matchPending) {
        Target target = parse(uri);
        List<String> whereArgs = new ArrayList<>();
        String where = where(target, matchPending, selection, selectionArgs, whereArgs);
        int count = 0;
        List<Uri> entries;
        synchronized (mStorage) {
            // Observers of the entries' own collections hear of it too, as on the phone.
            entries = mStorage.urisOf(where, whereArgs.toArray(new String[0]));
            try (Cursor cursor = mStorage.database().query("files", new String[] {"_id", "_data"},
                    where, whereArgs.toArray(new String[0]), null, null, null)) {
                while (cursor.moveToNext()) {
                    new File(cursor.getString(1)).delete();
                    count += mStorage.database().delete("files", "_id=?",
                            new String[] {String.valueOf(cursor.getLong(0))});
                }
            }
        }
        if (count > 0) {
            entries.add(0, uri);
            SharedStorage.notifyChange(entries);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (parse(uri).id == -1) {
            throw new FileNotFoundException("Not an item " + uri);
        }
        String path;
        try (Cursor cursor = query(uri, new String[] {FileColumns.DATA}, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No item " + uri);
            }
            path = cursor.getString(0);
        }
        File file = new File(path);
        if (mode.contains("w")) {
            file.getParentFile().mkdirs();
        }
        // Nothing rescans the file when a writable descriptor closes, so the entry keeps the size
        // and date it had until is_pending goes from 1 to 0. MediaProvider scans the file after
        // such a write.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private ContentValues checkValues(ContentValues initialValues) {
        ContentValues values = new ContentValues();
        if (initialValues == null) {
            return values;
        }
        for (String key : initialValues.keySet()) {
            if (WRITABLE_COLUMNS.contains(key)) {
                values.putObject(key, initialValues.get(key));
            } else if (!PROVIDER_COLUMNS.contains(key)) {
                throw new IllegalArgumentException("Invalid column " + key);
            }
        }
        return values;
    }

    private String callingPackage() {
        String callingPackage = getCallingPackage();
        return callingPackage != null ? callingPackage : getContext().getPackageName();
    }

    private static String normalizeRelativePath(String relativePath) {
        String path = relativePath;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.endsWith("/") || path.isEmpty() ? path : path + "/";
    }

    /** The file itself, or "name (n).ext" when another entry holds it, as MediaProvider does. */
    private File uniqueFile(File directory, String displayName) {
        File file = new File(directory, displayName);
        String title = SharedStorage.titleOf(displayName);
        String extension = displayName.substring(title.length());
        for (int n = 1; isTaken(file); n++) {
            file = new File(directory, title + " (" + n + ")" + extension);
        }
        return file;
    }

    private boolean isTaken(File file) {
        try (Cursor cursor = mStorage.database().query("files", new String[] {"_id"}, "_data=?",
                new String[] {file.getAbsolutePath()}, null, null, null)) {
            return cursor.getCount() > 0;
        }
    }

    static Uri contentUri(String volumeName, int mediaType) {
        switch (mediaType) {
            case FileColumns.MEDIA_TYPE_IMAGE:
                return MediaStore.Images.Media.getContentUri(volumeName);
            case FileColumns.MEDIA_TYPE_VIDEO:
                return MediaStore.Video.Media.getContentUri(volumeName);
            default:
                return MediaStore.Files.getContentUri(volumeName);
        }
    }

    private void notifyChange(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
        resolver.notifyChange(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), null);
    }
}
