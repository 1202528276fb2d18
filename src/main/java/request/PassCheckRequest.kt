/*
 * Authorized request for a passenger's seat features on one flight.
 */
package request

import com.garvarix.passwallet.api.Api
import requests.Request
import responses.SeatFeaturesResponse

class PassCheckRequest(
    private val flightNumber: String,
    private val name: String,
    private val date: String?
) : Request<SeatFeaturesResponse> {
    override fun isAuthorized() = true

    /**
     * The API takes name before flightNumber, and a null date is sent as an empty string.
     */
    override fun invoke(api: Api) = api.getSeatFeatures(name, flightNumber, date ?: "")
}
