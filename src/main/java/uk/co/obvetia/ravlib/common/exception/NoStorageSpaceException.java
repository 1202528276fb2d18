/*
 * IOException for a full disk. It is raised from an I/O failure only when a write was attempted
 * and the free space at the path is below the size needed, and the original exception becomes its
 * cause.
 */
package uk.co.obvetia.ravlib.common.exception;

import java.io.IOException;

import app.text.LocalFile;

public class NoStorageSpaceException extends IOException {
    public NoStorageSpaceException() {
        super("Not enough storage space");
    }

    public static void throwIfOutOfSpace(IOException cause, boolean isWrite, String path, long size) {
        if (isWrite && LocalFile.getFreeSpace(path) < size) {
            NoStorageSpaceException e = new NoStorageSpaceException();
            e.initCause(cause);
            NoStorageSpaceException.<RuntimeException>raise(e);
        }
    }

    public static void handleWriteFailure(IOException cause, boolean isWrite, String path, long size) {
        // Same as throwIfOutOfSpace: when there is enough space it returns normally and leaves
        // cause to the caller.
        throwIfOutOfSpace(cause, isWrite, path, size);
    }

    /**
     * Throws a checked exception without declaring it; the cast to T is erased, so callers need no
     * throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T {
        throw (T) e;
    }
}
