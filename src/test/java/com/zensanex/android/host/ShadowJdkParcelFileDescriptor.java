package com.zensanex.android.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * Host mend (Robolectric on JDK 17): detachFd hands over the JDK descriptor's raw number, and
 * fromFd reopens a raw descriptor through /proc, as Android does with real descriptors; dup gives
 * a descriptor of the same file (Robolectric's dup copies the bytes into a file of its own), and
 * adoptFd takes over a raw descriptor: the one returned is of the same file, the raw one is closed.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowJdkParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() {
        try {
            FileDescriptor fd = getFileDescriptor();
            // The raw number sits in the private field "fd". On JDK 17, setAccessible throws
            // InaccessibleObjectException unless java.base opens java.io to this code.
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            int n = field.getInt(fd);
            // Unregistering the cleanup keeps collection of this FileDescriptor from closing the
            // number that now belongs to the caller. Setting -1 stops a later close of this
            // descriptor from closing it too.
            Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
            unregister.setAccessible(true);
            unregister.invoke(fd);
            field.setInt(fd, -1);
            return n;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            // Reopening /proc/self/fd/N makes a new open file, so its offset is separate from
            // orig's.
            return fromFd(field.getInt(orig));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) throws IOException {
        ParcelFileDescriptor same = fromFd(fd);
        try {
            FileDescriptor raw = new FileDescriptor();
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(raw, fd);
            // Closing the raw number comes after fromFd, which still needs its /proc entry.
            new FileInputStream(raw).close();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return same;
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        int mode = ParcelFileDescriptor.MODE_READ_ONLY;
        for (String line : Files.readAllLines(new File("/proc/self/fdinfo/" + fd).toPath())) {
            if (line.startsWith("flags:")) {
                // fdinfo flags are octal, and the low two bits give the access mode. For example,
                // "flags: 0100002" gives 2, which is read-write. Other bits, such as append, are
                // dropped.
                int flags = Integer.parseInt(line.substring(6).trim(), 8) & 3;
                if (flags == 1) mode = ParcelFileDescriptor.MODE_WRITE_ONLY;
                if (flags == 2) mode = ParcelFileDescriptor.MODE_READ_WRITE;
            }
        }
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd), mode);
    }
}
