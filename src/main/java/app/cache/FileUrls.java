package app.cache;

import files.BaseFile;

public class FileUrls {
    public static String addTrailingSlash(String path) {
        // Null and empty paths come back unchanged.
        if (path != null && path.length() > 0 && path.charAt(path.length() - 1) != '/') {
            path += '/';
        }
        return path;
    }

    public static String toFileUrl(String path) {
        if (!BaseFile.isFileUrl(path)) {
            path = "file://" + path;
        }
        return path;
    }

    public static String toDirectoryUrl(String path) {
        return addTrailingSlash(toFileUrl(path));
    }

    public static String fromFileUrl(String prefixedPath) {
        String path = prefixedPath;
        if (BaseFile.isFileUrl(prefixedPath)) {
            path = prefixedPath.substring(new String("file://").length());
        }
        return path.replace(':', '_');
    }
}
