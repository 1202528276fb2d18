/*
 * Start and stop run the same reload. It first sets PassHelper.baseDir to null and then calls
 * getBaseDir() again. Then, for each section from PassHelper.getSections(), the controller's store
 * for that section's id is told to reload; a section with no store is skipped.
 */
package media;

import com.garvarix.passwallet.common.PassSection;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassbookController;

import app.canvas.PassHelper;

public class MediaWatcher {

    public static void start() {
        reloadFromBaseDir();
    }

    public static void stop() {
        reloadFromBaseDir();
    }

    private static void reloadFromBaseDir() {
        PassHelper.baseDir = null;
        PassHelper.getBaseDir();
        for (PassSection section : PassHelper.getSections()) {
            PassStore store = PassbookController.getInstance().getStoreByType(section.getId());
            if (store != null) {
                store.reloadStore();
            }
        }
    }
}
