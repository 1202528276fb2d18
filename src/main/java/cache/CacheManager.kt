package cache

import uk.co.obvetia.ravlib.platform.ui.AppContext

object CacheManager {

    // empties the app's cache folder (image caches, downloaded attachments)
    fun clear() {
        AppContext.getContext().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
