/*
 * Unauthorized call to authenticate, whose AuthResponse carries the token.
 */
package requests

import com.garvarix.passwallet.api.Api
import responses.AuthResponse

class AuthRequest : Request<AuthResponse> {
    override fun isAuthorized() = false

    override fun invoke(api: Api) = api.authenticate()
}
