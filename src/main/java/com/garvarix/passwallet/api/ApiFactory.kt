package com.garvarix.passwallet.api

import android.content.Context
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.utils.isValidUrl
import ea.g_2
import fa.a_2
import interceptors.ContextInterceptor
import interceptors.SettingsInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class ApiFactory(private val context: Context, private val apiUrl: String, private val settings: Settings) {

    fun createApi(): Api {
        return Retrofit.Builder()
                .baseUrl(if (apiUrl.isValidUrl()) apiUrl else "https://api.backend.example/")
                .client(createHttpClient())
                .addConverterFactory(createConverterFactory())
                .addCallAdapterFactory(g_2.d())
                .build()
                .create(Api::class.java)
    }


    private fun createHttpClient(): OkHttpClient {
        return with(OkHttpClient.Builder()) {
            addInterceptor(SettingsInterceptor(settings))
            addInterceptor(ContextInterceptor(context))

            connectTimeout(3, TimeUnit.SECONDS)
            readTimeout(3, TimeUnit.SECONDS)

            build()
        }
    }


    private fun createConverterFactory(): a_2 {
        return a_2.f()
    }
}
