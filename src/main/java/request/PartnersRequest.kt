/*
 * Authorized request for identifiers since a timestamp through getIdentifiersSince, answered as an
 * IdentifiersResponse.
 */
package request

import com.garvarix.passwallet.api.Api
import requests.Request
import responses.IdentifiersResponse

class PartnersRequest(private val timestamp: Long) : Request<IdentifiersResponse> {
    override fun isAuthorized() = true

    override fun invoke(api: Api) = api.getIdentifiersSince(timestamp)
}
