package migration

import cache.CacheManager

// Data kept by app versions from before the migration counter: their cached images are dropped so
// that they are made again from the passes (the caller then reloads the stores and clears Glide).
class DataMigration {

    fun migrate() {
        CacheManager.clear()
    }

    companion object {
        @JvmStatic
        fun currentVersion(): Int = 1
    }
}
