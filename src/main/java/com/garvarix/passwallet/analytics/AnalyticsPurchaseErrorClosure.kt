/*
 * Adds a purchase error message to an event's parameters under the key "error", unchanged.
 */
package com.garvarix.passwallet.analytics

internal class AnalyticsPurchaseErrorClosure(private val msg: String) : (Analytics.EventParams) -> Unit {
    override fun invoke(logEvent: Analytics.EventParams) {
        Analytics.putStringParam(logEvent, "error", msg)
    }
}
