/*
 * OkHttp interceptor that adds a Bearer Authorization header built from the stored token. An empty
 * token leaves the request unchanged.
 */
package interceptors

import com.garvarix.passwallet.common.Settings
import okhttp3.Interceptor
import okhttp3.Response

class SettingsInterceptor(private val settings: Settings) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = settings.token
        // header replaces any Authorization header already on the request.
        val request = if (token.isEmpty()) chain.request()
        else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        return chain.proceed(request)
    }
}
