/*
 * Static path and file helpers over LocalFile, centred on a recursive delete. Each delete variant
 * ends in deleteTree, which removes contents depth first and does not descend into symbolic links.
 * Deletion counts as successful whenever the file is gone afterwards, even if this call did not
 * remove it.
 */
package files;

import java.io.File;
import java.io.IOException;

import app.text.LocalFile;

public abstract class BaseFile {
    public static String appName;
    public static boolean debug;

    public static boolean isFileUrl(String path) {
        return path.regionMatches(true, 0, "file://", 0, 7);
    }

    public static boolean isLocalPath(String path) {
        return isFileUrl(path) || path.startsWith("/");
    }

    public static boolean exists(String path) {
        return new LocalFile(path).exists();
    }

    public static void ensureFolder(String path) {
        LocalFile folder = new LocalFile(path);
        if (!folder.exists()) {
            folder.makeDirs();
        }
    }

    public static boolean delete(String path) {
        return delete(new LocalFile(path));
    }

    public static boolean delete(LocalFile file) {
        return deleteTree(file.getFile());
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    public static boolean deleteFolder(String path) {
        return delete(path);
    }

    public static boolean deleteFolder(LocalFile folder) {
        return delete(folder);
    }

    public static boolean deleteRecursively(LocalFile file) {
        return delete(file);
    }

    public static void deleteRecursively(File file) throws IOException {
        // Throwing variant that reports failure as an IOException instead of false.
        if (!deleteTree(file)) {
            throw new IOException("Unable to delete " + file);
        }
    }

    public static void clearFolder(String path) {
        // Deletes the contents but keeps the folder itself. A missing path or a non-directory
        // gives null children, and nothing happens.
        File[] children = new LocalFile(path).getFile().listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
    }

    private static boolean deleteTree(File file) {
        // Links are not followed, so the contents of a linked directory are kept and only the link
        // is removed.
        if (file.isDirectory() && !isLink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Child results are ignored. A child that remains makes the final delete of
                    // its parent fail.
                    deleteTree(child);
                }
            }
        }
        // A file that is already missing counts as deleted, so deleting a nonexistent path returns
        // true.
        return file.delete() || !file.exists();
    }

    private static boolean isLink(File file) {
        try {
            return LocalFile.isSymbolicLink(file);
        } catch (IOException e) {
            return false;
        }
    }
}
