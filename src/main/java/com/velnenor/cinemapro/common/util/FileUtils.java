package com.velnenor.cinemapro.common.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Utility methods for filesystems. */
public class FileUtils {

    /**
     * "/DCIM/" with separators on both sides, so it matches only a whole DCIM path segment inside
     * an absolute path.
     */
    private static final String DCIM_DIR = File.separator + Environment.DIRECTORY_DCIM
            + File.separator;

    /**
     * Gets the document uri with a relative path and the uri of SAF tree.
     *
     * @param treeUri SAF Tree Uri, which is authorized by the system dialog.
     * @param relativePath Relative path from SAF tree Uri. It can represent a directory or file.
     * Example: XPERIA/CINEMA_PRO/PROJECTS/20200518101542/.project_info
     * @return Uri of a file or directory.
     */
    public static Uri getDocumentUri(Uri treeUri, String relativePath) {
        // The relative path is joined to the tree's own document id with "/", so it must not start
        // with a separator.
        String docId = DocumentsContract.getTreeDocumentId(treeUri) + "/"
                + relativePath;
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
    }

    /**
     * Gets the document uri with a absolute path and the type of storage.
     *
     * @param context is the context of the application
     * @param type is the type of external storage
     * @param absolutePath is the absolute path
     * @return is the document uri, or null if no tree uri is available
     */
    public static Uri getDocumentUri(Context context, StorageType type, String absolutePath) {
        Uri treeUri = StorageUtil.getTreeUri(context, type);
        if (treeUri == null) {
            return null;
        }
        // The path is made relative to DCIM before it is joined to the tree id, so the granted
        // tree is expected to be DCIM itself.
        return getDocumentUri(treeUri, getPathAfterDcim(absolutePath));
    }

    /**
     * Gets the path after DCIM.
     *
     * @param absolutePath Absolute path from DCIM.
     * @return Relative path from the SAF uri.
     */
    public static String getPathAfterDcim(String absolutePath) {
        // Examples: "DCIM" gives "", and "DCIM/XPERIA/CINEMA_PRO" gives "XPERIA/CINEMA_PRO".
        // "/storage/emulated/0/DCIM/XPERIA" gives "XPERIA". Any other path comes back unchanged.
        if (absolutePath.equals(Environment.DIRECTORY_DCIM)) {
            absolutePath = "";
        } else if (absolutePath.startsWith(Environment.DIRECTORY_DCIM + File.separator)) {
            absolutePath = absolutePath.substring(absolutePath.indexOf(File.separator) + 1);
        } else if (absolutePath.contains(DCIM_DIR)) {
            // split takes a regex, but "/DCIM/" has no metacharacters. The limit of 2 cuts only at
            // the first occurrence, so a later "/DCIM/" stays in the result.
            String[] split = absolutePath.split(DCIM_DIR, 2);
            if (split.length > 1) {
                absolutePath = split[1];
            }
        }
        return absolutePath;
    }

    /**
     * Renames the Uri, this can change the filename or folder name.
     *
     * @param context The context related with this operation.
     * @param sourceUri The Uri to be renamed.
     * @param displayName The name to be replaced.
     * @return the new Uri and null if it failed.
     */
    public static Uri rename(Context context, Uri sourceUri, String displayName) {
        // A missing source returns null before the provider is asked to rename.
        if (!exists(context, sourceUri)) {
            return null;
        }

        Uri newUri = null;
        try {
            // The provider may return a different uri for the renamed document. Callers must use
            // the returned value, not sourceUri.
            newUri = DocumentsContract.renameDocument(context.getContentResolver(), sourceUri,
                    displayName);
        } catch (FileNotFoundException | IllegalStateException e) {
            CamLog.e("file not found. uri = " + sourceUri);
        }
        return newUri;
    }

    /**
     * Deletes the Uri.
     *
     * @param context The context related with this operation.
     * @param uri The Uri to be deleted.
     * @return true if the uri is deleted
     */
    public static boolean delete(Context context, Uri uri) {
        boolean isSucceeded = false;
        try {
            // Every caught failure reports false, so callers cannot tell a missing document from a
            // refused delete.
            isSucceeded = DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (FileNotFoundException | IllegalStateException | IllegalArgumentException e) {
            CamLog.e("file not found. uri = " + uri);
        }
        return isSucceeded;
    }

    /**
     * Deletes a file/directory from the root path.
     *
     * @param context The context related with this operation.
     * @param type The storage type.
     * @param absolutePath The file/directory path to be deleted from the root path.
     * @return true if the uri is deleted
     */
    public static boolean delete(Context context, StorageType type, String absolutePath) {
        Uri uri = getDocumentUri(context, type, absolutePath);
        if (uri != null) {
            return delete(context, uri);
        }
        return false;
    }

    /**
     * Checks if the uri can be visited without exception.
     *
     * @param context The context related with this operation.
     * @param uri The Uri to be checked.
     * @return true if the uri can be visited.
     */
    public static boolean exists(Context context, Uri uri) {
        try {
            // Existence means the query returned at least one row. Any RuntimeException from the
            // query counts as not existing.
            try (OptCursor cursor = new OptCursor(context, uri)) {
                if (cursor.moveToNext()) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            CamLog.w("exists not found, uri = " + uri);
        }
        return false;
    }

    /**
     * Checks if the file/directory exists.
     *
     * @param context The context related with this operation.
     * @param type The storage type.
     * @param absolutePath Path related from the root directory.
     * @return true if it exists.
     */
    public static boolean exists(Context context, StorageType type, String absolutePath) {
        Uri docUri = getDocumentUri(context, type, getPathAfterDcim(absolutePath));
        // No granted tree for the storage type counts as not existing.
        return docUri != null && FileUtils.exists(context, docUri);
    }

    /**
     * Checks if the uri is a directory or not.
     *
     * @param context The context related with this operation.
     * @param uri The Uri to be checked.
     * @return true if the uri is a directory.
     */
    public static boolean isDirectory(Context context, Uri uri) {
        DocumentFile docFile = DocumentFile.fromSingleUri(context, uri);
        return docFile != null && docFile.isDirectory();
    }

    /**
     * Checks if the uri can be read.
     *
     * @param context The context related with this operation.
     * @param uri The Uri to be checked.
     * @return true if the file can be read
     */
    public static boolean canRead(Context context, Uri uri) {
        DocumentFile docFile = DocumentFile.fromSingleUri(context, uri);
        return docFile != null && docFile.canRead();
    }

    /**
     * Checks if the uri can be updated.
     *
     * @param context The context related with this operation.
     * @param uri The Uri to be checked.
     * @return true if the file can be write.
     */
    public static boolean canWrite(Context context, Uri uri) {
        DocumentFile docFile = DocumentFile.fromSingleUri(context, uri);
        return docFile != null && docFile.canWrite();
    }

    /**
     * Writes the content into the document, truncating any existing content.
     *
     * @param context The context related with this operation.
     * @param uri is a document uri, which can be obtained by
     * {@link FileUtils#createNewFile(Context, StorageType, String)}
     * @param content will be written into the file represented by the uri
     */
    public static void writeDocument(Context context, Uri uri, String content) {
        FileOutputStream outputStream = null;
        try {
            // Mode "rwt" truncates, so a shorter content leaves no tail of the old content.
            ParcelFileDescriptor pfd = context
                    .getContentResolver().openFileDescriptor(uri, "rwt");
            outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
            outputStream.write(content.getBytes());
            outputStream.flush();
            // Forces the bytes to storage before close, so the file is complete even if the
            // process dies right after.
            outputStream.getFD().sync();
        } catch (FileNotFoundException e) {
            // Failures are only logged; the caller gets no signal that the write did not happen.
            CamLog.e("Unable to write document. " + e);
        } catch (IOException e) {
            CamLog.e("Unable to write document. " + e);
        } finally {
            if (outputStream != null) {
                try {
                    // Closing the AutoCloseOutputStream also closes the ParcelFileDescriptor.
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This method find a file through the root uri, and read all the lines into a string list.
     *
     * @param context The context related with this operation.
     * @param type The storage type.
     * @param absolutePath Path related to the root directory.
     * @return A string list including all the lines in the file. It can not be null.
     */
    public static List<String> readAllLines(Context context, StorageType type,
            String absolutePath) {
        Uri fileUri = FileUtils.getDocumentUri(context, type, absolutePath);
        DocumentFile docFile = DocumentFile.fromSingleUri(context, fileUri);

        List<String> lines = new ArrayList<>();

        // A missing file gives an empty list. A read error after some lines gives the lines read
        // so far.
        if (docFile == null || !docFile.exists()) {
            return lines;
        }

        try (InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        Objects.requireNonNull(inputStream)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are stored without their terminators.
                lines.add(line);
            }
        } catch (IOException e) {
            CamLog.e("Fail to read from BufferedReader : " + e);
        }
        return lines;
    }

    /**
     * Makes the directory on {@link StorageUtil#getTreeUri(Context, StorageType)}.
     *
     * @param context The context related with this operation.
     * @param type The storage type.
     * @param absolutePath Path related to the root directory.
     * @return uri of directory which is made.
     * @see #createNewFile(Context, StorageType, String)
     */
    public static Uri mkdirs(Context context, StorageType type, String absolutePath) {
        // Works top-down through recursion. With only DCIM/XPERIA present,
        // "DCIM/XPERIA/CINEMA_PRO/PROJECTS" creates CINEMA_PRO first, then PROJECTS. Recursion
        // stops at the first existing ancestor, or returns null when the path runs out of names.
        Uri docUri = FileUtils.getDocumentUri(context, type, absolutePath);
        if (FileUtils.exists(context, docUri)) {
            return docUri;
        }

        String displayName = FileUtils.getName(absolutePath);
        if (displayName == null || TextUtils.isEmpty(displayName)) {
            CamLog.e("mkdirs failed, display name not found.");
            return null;
        }
        // Make the parent directory if it does not exist.
        Uri parentUri = FileUtils.getDocumentUri(context, type, getParentPath(absolutePath));
        if (!FileUtils.exists(context, parentUri)) {
            parentUri = mkdirs(context, type, getParentPath(absolutePath));
        }

        if (parentUri == null) {
            CamLog.e("mkdirs failed, create parent directory failed.");
            return null;
        }

        try {
            return DocumentsContract.createDocument(context.getContentResolver(),
                    parentUri, DocumentsContract.Document.MIME_TYPE_DIR,
                    displayName);
        } catch (FileNotFoundException | SecurityException e) {
            CamLog.w("mkdirs failed", e);
            return null;
        }
    }

    /**
     * Creates a new file or returns the uri of a existing file.
     *
     * @param context The context related with this operation.
     * @param type The storage type.
     * @param absolutePath Path related to the root directory.
     * @return uri of the new file. If the file exists, it will return the uri.
     *          It returns null if the parent directory does not exist.
     * @see #mkdirs(Context, StorageType, String)
     */
    public static Uri createNewFile(Context context, StorageType type, String absolutePath) {
        // Unlike mkdirs, this does not create missing parent directories; callers must call mkdirs
        // first.
        Uri docUri = FileUtils.getDocumentUri(context, type, absolutePath);
        if (FileUtils.exists(context, docUri)) {
            return docUri;
        }
        String displayName = FileUtils.getName(absolutePath);
        String extension = FileUtils.getExtension(displayName);
        // A name without an extension returns null. "clip" and "clip." both fail, while
        // ".project_info" passes with extension "project_info".
        if (TextUtils.isEmpty(extension) || TextUtils.isEmpty(displayName)) {
            return null;
        }

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The MIME type comes only from the extension after the last dot.
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        try {
            Uri parentUri = FileUtils.getDocumentUri(context, type, getParentPath(absolutePath));
            if (!FileUtils.exists(context, parentUri)) {
                CamLog.w("parent directory not found.");
                return null;
            }

            return DocumentsContract.createDocument(context.getContentResolver(),
                    parentUri, mimeType, displayName);
        } catch (FileNotFoundException | SecurityException e) {
            CamLog.w("createFile() failed", e);
            return null;
        }
    }

    /**
     * Checks if the path starts with "DCIM/"
     *
     * @param context The context related with this operation.
     * @param path The path which is checked.
     *            Example: DCIM/Document : true
     *            Example: /DCIM/Document : false
     *            Example: Document : false
     * @return true if the path starts with "DCIM/".
     */
    public static boolean isDcimFolder(Context context, String path) {
        // The context is only checked for null; the result depends on the path alone.
        if (context == null) {
            throw new IllegalArgumentException("context is not allowed to be null");
        }

        if (TextUtils.isEmpty(path)) {
            return false;
        }

        return path.startsWith(Environment.DIRECTORY_DCIM + File.separator);
    }

    /**
     * Copy file from internal storage to external storage by using scoped storage api.
     *
     * @param context The context related with this operation.
     * @param srcFile is the path of the database file under internal storage.
     * @param dstUri is the uri pointing to a database file under external storage.
     * @return true if the file can be copied.
     */
    public static boolean copyFileToExternal(Context context,
                                             String srcFile,
                                             Uri dstUri) {
        FileOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        try {
            outputStream = (FileOutputStream) context.getContentResolver()
                    .openOutputStream(dstUri, "rwt");
            if (outputStream == null) {
                CamLog.e("Failed to create the destination file.");
                return false;
            }

            fileInputStream = new FileInputStream(srcFile);
            FileChannel inputChannel = fileInputStream.getChannel();
            FileChannel outputChannel = outputStream.getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            inputChannel.close();
            outputChannel.close();
        } catch (FileNotFoundException fileNotFound) {
            CamLog.d("Copy file is not found : " + fileNotFound);
            return false;
        } catch (IOException failure) {
            CamLog.d("Unexpected file copy failure : " + failure);
            return false;
        } finally {
            closeQuietly(fileInputStream);
            closeQuietly(outputStream);
        }

        if (CamLog.DEBUG) {
            CamLog.d("Database copy to external is successful." +
                    " srcFile = " + srcFile +
                    ", dstUri = " + dstUri);
        }
        return true;
    }

    /**
     * Copy file from external storage to internal storage by using scoped storage api.
     *
     * @param context The context related with this operation.
     * @param srcUri is the uri pointing to a database file under external storage.
     * @param dstFile is the path of the database file under internal storage.
     * @return true if the file can be copied.
     */
    public static boolean copyFileToPrivate(Context context,
                                            Uri srcUri,
                                            String dstFile) {
        FileInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = (FileInputStream) context.getContentResolver()
                    .openInputStream(srcUri);
            if (inputStream == null) {
                CamLog.e("Failed to create the source file.");
                return false;
            }

            FileChannel inputChannel = inputStream.getChannel();
            fileOutputStream = new FileOutputStream(dstFile);
            FileChannel outputChannel = fileOutputStream.getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            inputChannel.close();
            outputChannel.close();
        } catch (FileNotFoundException fileNotFound) {
            CamLog.e("Copy file is not found : " + fileNotFound);
            return false;
        } catch (IOException failure) {
            CamLog.e("Unexpected file copy failure : " + failure);
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
        }

        if (CamLog.DEBUG) {
            CamLog.d("Database copy to private is successful." +
                    " srcUri = " + srcUri +
                    ", dstPath = " + dstFile);
        }
        return true;
    }

    /**
     * Get the concatenate String from path and child.
     *
     * @param path is a Path to be concatenate
     * @param child is a Child to be concatenate
     * @return concatenated string
     */
    public static String concat(String path, String child) {
        // The result is always absolute: concat("/a", "b") gives "/a/b", and a relative path is
        // resolved against the process working directory.
        return new File(path, child).getAbsolutePath();
    }

    /**
     * this's method for get a displayName from the Uri.
     *
     * @param context of the application to get ContentResolver
     * @param uri of the file.
     * @return is the display name, or null if the document is not available.
     */
    public static String getName(Context context, Uri uri) {
        DocumentFile docFile = DocumentFile.fromSingleUri(context, uri);
        if (docFile != null) {
            return docFile.getName();
        }
        return null;
    }

    /**
     * this's method to get file length value from the Uri.
     *
     * @param context of the application to get ContentResolver
     * @param uri of the file.
     * @return is the length of the file from the Uri, or 0 if the document is not available.
     */
    public static long getLength(Context context, Uri uri) {
        DocumentFile docFile = DocumentFile.fromSingleUri(context, uri);
        if (docFile != null) {
            return docFile.length();
        }
        // 0 is also what an empty file reports, so it does not by itself mean the document is
        // unavailable.
        return 0;
    }

    /**
     * this's a method to get file extension from displayName.
     *
     * @param displayName is the file name with file extension
     * @return is the extension. Can be empty.
     */
    private static String getExtension(String displayName) {
        if (!TextUtils.isEmpty(displayName)) {
            // The last dot decides: "a.tar.mp4" gives "mp4".
            int idx = displayName.lastIndexOf('.');
            if (idx >= 0) {
                return displayName.substring(idx + 1);
            }
        }
        return "";
    }

    private static String getParentPath(String path) {
        String parentPath = new File(path).getParent();
        // A single-segment path such as "DCIM" has no parent and maps to "".
        return parentPath == null ? "" : parentPath;
    }

    private static String getName(String path) {
        String name = new File(path).getName();
        return name == null ? "" : name;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                CamLog.e("Unable to close stream. " + e);
            }
        }
    }
}
