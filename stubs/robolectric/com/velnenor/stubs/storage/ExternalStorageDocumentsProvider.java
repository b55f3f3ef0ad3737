// Stand-in for the system's external storage documents provider (ExternalStorageProvider,
// authority "com.android.externalstorage.documents"), which Robolectric lacks. It serves the
// volumes of SharedStorage as the real one does: a root per volume ("primary", or an SD card's
// UUID) and path document ids "<root>:<path in the volume>", e.g. "primary:DCIM/XPERIA". Apps reach
// a granted tree such as "primary:DCIM" and its children: query, list, open, create, rename and
// delete, each on the files of this machine; what changes is passed on to the MediaStore index.
package com.velnenor.stubs.storage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Ids, roots and file operations follow the system's external storage provider, but the volumes
 * come from the SharedStorage given to the constructor rather than from the storage manager, so
 * onCreate has nothing to set up. Each root is titled with its root id where the system provider
 * shows the volume's description, and no root carries FLAG_SUPPORTS_SEARCH, so a search falls to
 * DocumentsProvider's default, which throws UnsupportedOperationException.
 */
public class ExternalStorageDocumentsProvider extends DocumentsProvider {

    private static final String[] DEFAULT_ROOT_PROJECTION = {
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_AVAILABLE_BYTES
    };

    private static final String[] DEFAULT_DOCUMENT_PROJECTION = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE
    };

    private final SharedStorage mStorage;

    public ExternalStorageDocumentsProvider(SharedStorage storage) {
        mStorage = storage;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileOf(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        if (colon < 0) {
            throw new FileNotFoundException("Invalid document id " + documentId);
        }
        SharedStorage.Volume volume = mStorage.volumeOfRoot(documentId.substring(0, colon));
        if (volume == null) {
            throw new FileNotFoundException("No root for " + documentId);
        }
        String path = documentId.substring(colon + 1);
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.isEmpty() ? volume.directory : new File(volume.directory, path);
    }

    private String documentIdOf(File file) throws FileNotFoundException {
        SharedStorage.Volume volume = mStorage.volumeOfFile(file);
        if (volume == null) {
            throw new FileNotFoundException("Not on a volume " + file);
        }
        return volume.rootId + ":" + volume.relativePathOf(file);
    }

    private File existingFileOf(String documentId) throws FileNotFoundException {
        File file = fileOf(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
        return file;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(
                projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        for (SharedStorage.Volume volume : mStorage.volumes()) {
            cursor.newRow()
                    .add(Root.COLUMN_ROOT_ID, volume.rootId)
                    .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_LOCAL_ONLY
                            | Root.FLAG_SUPPORTS_IS_CHILD)
                    .add(Root.COLUMN_TITLE, volume.rootId)
                    .add(Root.COLUMN_DOCUMENT_ID, volume.rootId + ":")
                    .add(Root.COLUMN_AVAILABLE_BYTES, volume.directory.getUsableSpace());
        }
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        File file = existingFileOf(documentId);
        MatrixCursor cursor = new MatrixCursor(
                projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        addRow(cursor, documentId, file);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
            String sortOrder) throws FileNotFoundException {
        File[] children = existingFileOf(parentDocumentId).listFiles();
        MatrixCursor cursor = new MatrixCursor(
                projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        if (children != null) {
            for (File child : children) {
                addRow(cursor, documentIdOf(child), child);
            }
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        // Every document gets delete, rename and write or create flags whatever the file's
        // permissions, and none gets FLAG_SUPPORTS_MOVE. The system provider gives write flags
        // only to files it can write and marks them movable; moveDocument here is
        // DocumentsProvider's default, which throws UnsupportedOperationException.
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        flags |= file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE
                : Document.FLAG_SUPPORTS_WRITE;
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                        : SharedStorage.mimeTypeOf(file.getName()))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            String parent = fileOf(parentDocumentId).getAbsolutePath();
            String child = fileOf(documentId).getAbsolutePath();
            // A folder contains itself, as in the system provider ("primary:DCIM/" is in
            // "primary:DCIM").
            return child.equals(parent) || child.startsWith(parent + File.separator);
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        final File file = existingFileOf(documentId);
        int fileMode = ParcelFileDescriptor.parseMode(mode);
        if ((fileMode & ParcelFileDescriptor.MODE_READ_ONLY) == fileMode) {
            return ParcelFileDescriptor.open(file, fileMode);
        }
        // What is written shows in MediaStore once the file is closed, as on the phone.
        try {
            return ParcelFileDescriptor.open(file, fileMode, new Handler(Looper.getMainLooper()),
                    new ParcelFileDescriptor.OnCloseListener() {
                        @Override
                        public void onClose(IOException e) {
                            mStorage.scan(file);
                        }
                    });
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = existingFileOf(parentDocumentId);
        File file;
        synchronized (mStorage) {
            file = uniqueFile(parent, displayName);
            try {
                boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir()
                        : file.createNewFile();
                if (!made) {
                    throw new IllegalStateException("Failed to make " + file);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Failed to make " + file, e);
            }
            mStorage.scan(file);
        }
        return documentIdOf(file);
    }

    @Override
    public String renameDocument(String documentId, String displayName)
            throws FileNotFoundException {
        File file = existingFileOf(documentId);
        File renamed = new File(file.getParentFile(), displayName);
        synchronized (mStorage) {
            if (renamed.exists() || !file.renameTo(renamed)) {
                throw new IllegalStateException("Failed to rename " + file + " to " + renamed);
            }
            mStorage.moved(file, renamed);
        }
        return documentIdOf(renamed);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = existingFileOf(documentId);
        synchronized (mStorage) {
            if (!SharedStorage.deleteRecursively(file)) {
                throw new IllegalStateException("Failed to delete " + file);
            }
            mStorage.removed(file);
        }
    }

    /** "name (n).ext" when the name is taken, as the system provider does. */
    private static File uniqueFile(File parent, String displayName) {
        File file = new File(parent, displayName);
        String title = SharedStorage.titleOf(displayName);
        String extension = displayName.substring(title.length());
        for (int n = 1; file.exists(); n++) {
            file = new File(parent, title + " (" + n + ")" + extension);
        }
        return file;
    }
}
