/*
 * Holds the details of a seat-map check and writes each one unchanged as a string parameter when
 * invoked. All six values are fixed at construction, so the event reflects them as they were when
 * the closure was created. The key names are written exactly as shown, so renaming one changes the
 * key that is logged.
 */
package com.garvarix.passwallet.analytics

internal class AnalyticsSeatmapCheckClosure(private val identifier: String,
                                            private val airline: String,
                                            private val flightNumber: String,
                                            private val checkDate: String,
                                            private val origin: String,
                                            private val destination: String) : (Analytics.EventParams) -> Unit {
    override fun invoke(logEvent: Analytics.EventParams) {
        val analytics = Analytics

        analytics.putStringParam(logEvent, "identifier", identifier)
        analytics.putStringParam(logEvent, "airline", airline)
        analytics.putStringParam(logEvent, "flight-number", flightNumber)
        // The check date is logged under the plain key "date", not a key named after the field.
        analytics.putStringParam(logEvent, "date", checkDate)
        analytics.putStringParam(logEvent, "origin", origin)
        analytics.putStringParam(logEvent, "destination", destination)
    }
}
