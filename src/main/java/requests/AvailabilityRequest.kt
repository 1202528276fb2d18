/*
 * Authorized request asking whether a flight is eligible, sent as one Body built from the airline,
 * flight number, departure date, origin and destination.
 */
package requests

import com.garvarix.passwallet.api.Api
import responses.EligibilityResponse

class AvailabilityRequest(
    private val airline: String,
    private val flightNumber: String,
    private val departureDate: String,
    private val origin: String,
    private val destination: String
) : Request<EligibilityResponse> {

    data class Body(
        val airline: String,
        val flightNumber: String,
        val departureDate: String,
        val origin: String,
        val destination: String
    )

    override fun isAuthorized() = true

    /**
     * A new Body is built from the constructor values on each invoke.
     */
    override fun invoke(api: Api) =
        api.checkAirhelpAvailability(Body(airline, flightNumber, departureDate, origin, destination))
}
