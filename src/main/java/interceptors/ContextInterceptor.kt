/*
 * OkHttp interceptor that fails fast with NoConnectivityException when the device reports no
 * connected network, before the request is sent.
 */
package interceptors

import android.content.Context
import android.net.ConnectivityManager
import com.garvarix.passwallet.api.exception.NoConnectivityException
import okhttp3.Interceptor
import okhttp3.Response

class ContextInterceptor(private val context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Compared against true, so a null active network also counts as disconnected.
        if (manager.activeNetworkInfo?.isConnected != true) {
            throw NoConnectivityException()
        }
        return chain.proceed(chain.request())
    }
}
