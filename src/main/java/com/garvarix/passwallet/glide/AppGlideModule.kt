package com.garvarix.passwallet.glide

import app.crypto.EncryptionEngine
import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.Registry
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import e2.ModelLoader
import e2.ModelLoaderFactory
import e2.MultiModelLoaderFactory
import k7.TaskRunner
import n2.GlideModule
import s2.ModelKey
import v7.Schedulers
import y1.Options
import app.canvas.BackgroundTask
import java.io.File
import java.io.InputStream

class AppGlideModule : GlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)

        registry.o(String::class.java, InputStream::class.java, StringLoaderFactory())
    }

    companion object GlideModuleCompanion {

        fun scheduleCacheClear(context: Context) {
            BackgroundTask.post { Glide.d(context).c() }
            //we have to clear disk cache in the background thread
            TaskRunner.fromCallable { Glide.d(context).b() }.subscribeOn(Schedulers.c()).subscribe()
        }
    }

    class StringLoaderFactory : ModelLoaderFactory<String, InputStream> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<String, InputStream> {
            return StringModelLoader()
        }

    }

    class StringModelLoader : ModelLoader<String, InputStream> {

        override fun handles(string: String): Boolean {
            //don't load content from regular files
            val file = File(string)
            return !file.exists()
        }

        override fun buildLoadData(encodedFileName: String, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream> {
            return ModelLoader.LoadData(ModelKey(encodedFileName), EncryptedStreamFetcher(encodedFileName))
        }
    }

    class EncryptedStreamFetcher(private val model: String) : DataFetcher<InputStream> {
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val encryptionEngine = EncryptionEngine.getInstance()
            val inputStream = encryptionEngine.openDecryptedStream("${model}_enc")
            callback.onDataReady(inputStream)
        }

        override fun cleanup() {

        }

        override fun cancel() {

        }

        override fun getDataClass(): Class<InputStream> {
            return InputStream::class.java
        }

        override fun getDataSource(): DataSource {
            return DataSource.LOCAL
        }
    }
}
