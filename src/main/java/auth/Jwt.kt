/*
 * Reads only the exp claim from a JWT payload and treats it as seconds since the epoch.
 */
package auth

import android.util.Base64
import org.json.JSONObject

class Jwt(private val expiresAt: Long) {
    /**
     * exp 0, which parse uses when the claim is absent, never counts as expired; exp 100 counts as
     * expired once the clock reaches 100 seconds.
     */
    fun isExpired() = expiresAt in 1..System.currentTimeMillis() / 1000

    companion object {
        fun parse(token: String): Jwt? = try {
            val payload = token.split(".")[1]
            // Decodes the middle segment as URL-safe base64 without padding; any failure, such as
            // a token with fewer than two segments, gives null.
            val json = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            Jwt(json.optLong("exp", 0))
        } catch (e: Exception) {
            null
        }
    }
}
