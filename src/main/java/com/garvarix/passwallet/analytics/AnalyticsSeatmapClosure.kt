/*
 * Holds the flight details and the user's action on a seat map, and writes each one as a string
 * parameter when invoked. The values are fixed at construction and logged without change or
 * validation. The keys mix hyphenated and camelCase spellings, and each is sent exactly as written
 * here.
 */
package com.garvarix.passwallet.analytics

internal class AnalyticsSeatmapClosure(private val airline: String,
                                       private val flightNumber: String,
                                       private val departureDate: String,
                                       private val origin: String,
                                       private val destination: String,
                                       private val userAction: String) : (Analytics.EventParams) -> Unit {
    override fun invoke(logEvent: Analytics.EventParams) {
        val analytics = Analytics

        analytics.putStringParam(logEvent, "airline", airline)
        analytics.putStringParam(logEvent, "flight-number", flightNumber)
        // The camelCase key differs in style from the hyphenated "flight-number" key above.
        analytics.putStringParam(logEvent, "departureDate", departureDate)
        analytics.putStringParam(logEvent, "origin", origin)
        analytics.putStringParam(logEvent, "destination", destination)
        analytics.putStringParam(logEvent, "userAction", userAction)
    }
}
