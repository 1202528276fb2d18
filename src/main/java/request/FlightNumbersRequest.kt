/*
 * Authorized request for the flight numbers of one airline code at a timestamp, answered as a
 * PanoramaResponse.
 */
package request

import com.garvarix.passwallet.api.Api
import requests.Request
import responses.PanoramaResponse

class FlightNumbersRequest(private val airlineCode: String, private val timestamp: Long) : Request<PanoramaResponse> {
    override fun isAuthorized() = true

    override fun invoke(api: Api) = api.getFlightNumbers(airlineCode, timestamp)
}
