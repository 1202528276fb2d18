/*
 * Lists storage volume roots derived from the app's external files directories. Null entries for
 * unavailable volumes are skipped and duplicate roots are dropped.
 */
package com.garvarix.passwallet.utils.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.obvetia.ravlib.platform.ui.AppContext;

public class StorageLocator {

    public static File[] getStorageDirs() {
        Context context = AppContext.getContext();
        List<File> roots = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int end = path.indexOf("/Android/");
            // Cuts the path before /Android/, so /storage/emulated/0/Android/data/x/files gives
            // /storage/emulated/0. A path without that segment is kept whole.
            File root = end > 0 ? new File(path.substring(0, end)) : dir;
            if (!roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots.toArray(new File[0]);
    }
}
