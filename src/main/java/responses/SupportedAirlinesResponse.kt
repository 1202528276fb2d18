/*
 * Supported airlines in pages per timestamp, each airline with code, ICAO code and name.
 */
package responses

data class SupportedAirlinesResponse(val pages: List<Page>) {
    data class Page(val timestamp: Long, val airlines: List<AirlineItem>)

    data class AirlineItem(val code: String, val icao: String, val name: String)
}
