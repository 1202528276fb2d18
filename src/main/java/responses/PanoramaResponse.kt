/*
 * Flight numbers returned in groups, each with its timestamp.
 */
package responses

data class PanoramaResponse(val results: List<PanoramaFlight>) {
    data class PanoramaFlight(val timestamp: Long, val flightNumbers: List<String>)
}
