/*
 * Authorized request for one flight's seat map, passing airline, flight number, departure date,
 * origin and destination as separate arguments; each result holds a nullable URL.
 */
package requests

import com.garvarix.passwallet.api.Api
import responses.SeatMapResponse

class CheckSeatmapRequest(
    private val airline: String,
    private val flightNumber: String,
    private val departureDate: String,
    private val origin: String,
    private val destination: String
) : Request<SeatMapResponse> {
    override fun isAuthorized() = true

    override fun invoke(api: Api) = api.getSeatMap(airline, flightNumber, departureDate, origin, destination)
}
