/*
 * Reads the Play install referrer once and turns a URL-like referrer into a VIEW intent for the
 * caller. `startReferrerListener` stores the callback and connects with this object as the state
 * listener. Setup results come back through `onInstallReferrerSetupFinished`.
 */
package app.referrer

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.logging.CrashReporter
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.net.URLDecoder

@Suppress("DEPRECATION")
class ReferrerHandler : InstallReferrerStateListener {

    private var onReferrer: ((Intent?) -> Unit)? = null
    private var referrerClient: InstallReferrerClient? = null

    override fun onInstallReferrerServiceDisconnected() {
    }

    override fun onInstallReferrerSetupFinished(code: Int) {
        // Code 0 is the OK response. For any other code, nothing happens and the callback is never
        // invoked.
        if (code == 0) {
            try {
                val referrerDetails = referrerClient?.installReferrer
                // An absent referrer returns silently, and in that case `onReferrer` is never
                // called.
                val referrelCode: String = referrerDetails?.installReferrer ?: return
                CrashReporter.log("referrer: $referrelCode")
                // The prefix test runs on the raw referrer, before any percent-decoding. A
                // referrer without a recognised prefix yields a null intent.
                if (!referrelCode.startsWith("https") && !referrelCode.startsWith("http") && !referrelCode.startsWith("content://")) {
                    onReferrer?.invoke(null)
                } else {
                    // The decoded referrer becomes the data of a VIEW intent typed as a pkpass
                    // file. The connection is ended only on this branch. Any exception is sent to
                    // CrashReporter instead of the callback.
                    val referrerUrl = Uri.parse(URLDecoder.decode(referrelCode, "UTF-8"))
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.setDataAndType(referrerUrl, "application/vnd.apple.pkpass")
                    onReferrer?.invoke(intent)
                    if (referrerClient?.isReady == true) {
                        referrerClient?.endConnection()
                    }
                }
            } catch (e: Exception) {
                CrashReporter.exception(e)
            }
        }
    }

    fun startReferrerListener(context: Context, onReferrer: ((Intent?) -> Unit)?) {
        this.onReferrer = onReferrer
        referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient?.startConnection(this)
    }

}
