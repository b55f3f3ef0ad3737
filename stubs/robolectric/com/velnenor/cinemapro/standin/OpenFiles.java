/*
 * Part of the media stand-ins, under Robolectric: the file behind a descriptor that is open on
 * this machine, as the kernel names it (/proc/self/fd), so that what a stand-in registers for a
 * file it wrote through a descriptor is found again by its path.
 */
package com.velnenor.cinemapro.standin;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

final class OpenFiles {

    private OpenFiles() {
    }

    /** The real path of the file open on this descriptor. */
    static String pathOf(FileDescriptor fd) throws IOException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd)))
                    .toString();
        } catch (ReflectiveOperationException e) {
            throw new IOException("No descriptor number in " + fd, e);
        }
    }
}
