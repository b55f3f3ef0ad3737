// Stand-in for the calls of android.system.Os that the platform's ExifInterface makes on a file
// descriptor (ExifInterface(FileDescriptor) and saveAttributes): dup, lseek and close. Under
// Robolectric, libcore's native calls are empty (dup gives null, close does nothing) and its
// ShadowOs only remembers the offsets lseek is given; here they act on this machine's open file
// (Linux, through /proc/self). dup opens the descriptor's file again, with its access mode and at
// its offset (a new open, so the offset is not shared afterwards); lseek moves the descriptor's
// offset; close closes it.
package com.velnenor.stubs.os;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Os.class)
public class ShadowOsStandIn {

    @Implementation
    protected static FileDescriptor dup(FileDescriptor fd) throws ErrnoException {
        int number = numberOf(fd, "dup");
        try {
            int flags = 0;
            for (String line : Files.readAllLines(Paths.get("/proc/self/fdinfo/" + number))) {
                if (line.startsWith("flags:")) {
                    flags = Integer.parseInt(line.substring(6).trim(), 8);
                }
            }
            RandomAccessFile file = new RandomAccessFile("/proc/self/fd/" + number,
                    (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY ? "r" : "rw");
            file.seek(lseek(fd, 0, OsConstants.SEEK_CUR));
            return file.getFD();
        } catch (IOException e) {
            throw new ErrnoException("dup", OsConstants.EIO, e);
        }
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence)
            throws ErrnoException {
        numberOf(fd, "lseek");
        if (whence != OsConstants.SEEK_SET && whence != OsConstants.SEEK_CUR
                && whence != OsConstants.SEEK_END) {
            throw new ErrnoException("lseek", OsConstants.EINVAL);
        }
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            long position = offset + (whence == OsConstants.SEEK_CUR ? channel.position()
                    : whence == OsConstants.SEEK_END ? channel.size() : 0);
            if (position < 0) {
                throw new ErrnoException("lseek", OsConstants.EINVAL);
            }
            channel.position(position);
            return position;
        } catch (IOException e) {
            // A pipe or socket has no offset.
            throw new ErrnoException("lseek", OsConstants.ESPIPE, e);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws ErrnoException {
        numberOf(fd, "close");
        try {
            // Closing a stream on the descriptor closes it and whatever else holds it.
            new FileInputStream(fd).close();
        } catch (IOException e) {
            throw new ErrnoException("close", OsConstants.EIO, e);
        }
    }

    /** The descriptor's number on this machine; EBADF when it is not open. */
    private static int numberOf(FileDescriptor fd, String call) throws ErrnoException {
        if (fd == null || !fd.valid()) {
            throw new ErrnoException(call, OsConstants.EBADF);
        }
        return OpenFiles.numberOf(fd);
    }
}
