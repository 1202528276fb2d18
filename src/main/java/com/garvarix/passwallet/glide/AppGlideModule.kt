/*
 * Registers a Glide loader that turns String models naming no existing file into decrypted input
 * streams, so Glide can read encrypted images through EncryptionEngine. StringModelLoader.handles
 * filters the models, buildLoadData keys the cache on the string and creates an
 * EncryptedStreamFetcher, and the fetcher holds the opened stream until Glide calls cleanup. The
 * companion's clearCache clears Glide's memory cache through BackgroundTask.postToHandler and its
 * disk cache on an RxJava io thread.
 */
package com.garvarix.passwallet.glide

import app.crypto.EncryptionEngine
import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.Registry
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.AppGlideModule as GlideModule
import com.bumptech.glide.signature.ObjectKey
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import app.canvas.BackgroundTask
import java.io.File
import java.io.IOException
import java.io.InputStream

@com.bumptech.glide.annotation.GlideModule
class AppGlideModule : GlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)

        // prepend puts this factory ahead of Glide's built-in String loaders, so it is tried first
        // for every String model, and models it rejects in handles fall through to the defaults.
        registry.prepend(String::class.java, InputStream::class.java, StringLoaderFactory())
    }

    companion object GlideModuleCompanion {

        fun clearCache(context: Context) {
            BackgroundTask.postToHandler { Glide.get(context).clearMemory() }
            //we have to clear disk cache in the background thread
            Single.fromCallable { Glide.get(context).clearDiskCache() }.subscribeOn(Schedulers.io()).subscribe()
        }
    }

    class StringLoaderFactory : ModelLoaderFactory<String, InputStream> {

        /**
         * Each build returns a fresh loader that holds no state, so teardown has nothing to
         * release.
         */
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<String, InputStream> {
            return StringModelLoader()
        }

        override fun teardown() {
        }

    }

    class StringModelLoader : ModelLoader<String, InputStream> {

        /**
         * An existing path such as a real image file on disk returns false and goes to Glide's
         * file loaders, while a name with no file behind it, such as "logo", is claimed here.
         */
        override fun handles(string: String): Boolean {
            //don't load content from regular files
            val file = File(string)
            return !file.exists()
        }

        override fun buildLoadData(encodedFileName: String, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream> {
            // The ObjectKey built on the raw string is the source cache key, so two loads of the
            // same name share cached data.
            return ModelLoader.LoadData(ObjectKey(encodedFileName), EncryptedStreamFetcher(encodedFileName))
        }
    }

    class EncryptedStreamFetcher(private val model: String) : DataFetcher<InputStream> {
        private var inputStream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val encryptionEngine = EncryptionEngine.getInstance()
            // Opens the model name with "_enc" appended, so the model "logo" reads the decrypted
            // contents of "logo_enc".
            val inputStream = encryptionEngine.openDecryptedStream("${model}_enc")
            // The stream is kept in the field because Glide reads it after this method returns,
            // and cleanup closes it later.
            this.inputStream = inputStream
            callback.onDataReady(inputStream)
        }

        override fun cleanup() {
            // Close errors are swallowed and the field is reset, so a second cleanup call does
            // nothing.
            try {
                inputStream?.close()
            } catch (e: IOException) {
            }
            inputStream = null
        }

        override fun cancel() {

        }

        override fun getDataClass(): Class<InputStream> {
            return InputStream::class.java
        }

        override fun getDataSource(): DataSource {
            // Glide's disk cache strategies use this value to decide what to cache.
            return DataSource.LOCAL
        }
    }
}
