/*
 * Seat map results, each with a URL that may be null.
 */
package responses

data class SeatMapResponse(val results: List<SeatmapResult>) {
    data class SeatmapResult(val url: String?)
}
