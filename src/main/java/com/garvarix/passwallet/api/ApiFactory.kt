/*
 * Builds the Retrofit implementation of Api. It uses apiUrl as the base URL when it passes
 * isValidUrl and a fixed default otherwise. It adds an OkHttp client with two interceptors and
 * short timeouts, Gson for JSON bodies, and an RxJava2 adapter so that methods can return Single.
 */
package com.garvarix.passwallet.api

import android.content.Context
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.utils.isValidUrl
import interceptors.ContextInterceptor
import interceptors.SettingsInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiFactory(private val context: Context, private val apiUrl: String, private val settings: Settings) {

    fun create(): Api {
        return Retrofit.Builder()
                .baseUrl(if (apiUrl.isValidUrl()) apiUrl else "https://api.backend.example/")
                .client(createHttpClient())
                .addConverterFactory(createConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Api::class.java)
    }


    private fun createHttpClient(): OkHttpClient {
        return with(OkHttpClient.Builder()) {
            // Interceptors run in the order added, so SettingsInterceptor sees each request before
            // ContextInterceptor.
            addInterceptor(SettingsInterceptor(settings))
            addInterceptor(ContextInterceptor(context))

            // If the server is slower than three seconds, the Single fails with an error instead
            // of a Response, and ApiClient passes that error through.
            connectTimeout(3, TimeUnit.SECONDS)
            readTimeout(3, TimeUnit.SECONDS)

            build()
        }
    }


    private fun createConverterFactory(): GsonConverterFactory {
        return GsonConverterFactory.create()
    }
}
