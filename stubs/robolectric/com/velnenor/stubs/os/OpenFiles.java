/*
 * Part of the stand-ins, under Robolectric: a descriptor that is open on this machine, by its
 * number and by the file the kernel names for it (/proc/self/fd), so that a stand-in acts on the
 * real file, and what it registers for a file it wrote through a descriptor is found again by its
 * path.
 */
package com.velnenor.stubs.os;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class OpenFiles {

    private OpenFiles() {
    }

    /** The descriptor's number on this machine. */
    static int numberOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field.getInt(fd);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The real path of the file open on this descriptor. */
    public static String pathOf(FileDescriptor fd) throws IOException {
        return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + numberOf(fd))).toString();
    }
}
