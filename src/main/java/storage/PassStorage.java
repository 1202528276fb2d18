/*
 * Creates the parent directory of a pass folder if it is missing, then releases both LocalFile
 * handles; the folder itself is not created.
 */
package storage;

import app.text.LocalFile;

public class PassStorage {

    public static void initPassbook(LocalFile folder) {
        LocalFile parent = new LocalFile(folder.getParentPath());
        if (!parent.exists()) {
            parent.makeDirs();
        }
        parent.release();
        folder.release();
    }
}
