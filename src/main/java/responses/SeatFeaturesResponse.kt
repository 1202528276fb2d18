/*
 * Seat feature results, each holding SeatInfo or null.
 */
package responses

import app.panorama.SeatInfo

data class SeatFeaturesResponse(val results: List<Result>) {
    data class Result(val seatInfo: SeatInfo?)
}
