/*
 * Authorized API request for the supported airlines at the given timestamp, answered as a
 * SupportedAirlinesResponse.
 */
package request

import com.garvarix.passwallet.api.Api
import requests.Request
import responses.SupportedAirlinesResponse

class AirlinesRequest(private val timestamp: Long) : Request<SupportedAirlinesResponse> {
    override fun isAuthorized() = true

    override fun invoke(api: Api) = api.getSupportedAirlines(timestamp)
}
