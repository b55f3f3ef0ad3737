// Stand-in for the phone's java.io where the platform's ExifInterface closes its streams
// (ExifInterfaceUtils.closeQuietly). On the phone, a FileInputStream or FileOutputStream made on a
// FileDescriptor that the caller holds does not own it: closing the stream leaves the descriptor
// open. On this JVM it closes the descriptor, and ExifInterface.saveAttributes, which reads the
// caller's descriptor through such a stream and closes it, then writes to a closed descriptor.
// Such a stream is left as the phone leaves it, its descriptor open; any other is closed quietly.
package com.velnenor.stubs.os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@Implements(className = "android.media.ExifInterfaceUtils", isInAndroidSdk = false)
public class ShadowExifInterfaceUtilsStandIn {

    @Implementation
    protected static void closeQuietly(Closeable closeable) {
        if (closeable == null || isOnGivenDescriptor(closeable)) {
            return;
        }
        try {
            closeable.close();
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
            // Quietly, as the platform does.
        }
    }

    /** A file stream made on a FileDescriptor (it has no path of its own). */
    private static boolean isOnGivenDescriptor(Closeable closeable) {
        if (!(closeable instanceof FileInputStream || closeable instanceof FileOutputStream)) {
            return false;
        }
        try {
            Field path = (closeable instanceof FileInputStream ? FileInputStream.class
                    : FileOutputStream.class).getDeclaredField("path");
            path.setAccessible(true);
            return path.get(closeable) == null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
