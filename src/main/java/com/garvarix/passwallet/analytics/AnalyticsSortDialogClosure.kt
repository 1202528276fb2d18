/*
 * Records the chosen sort option together with the pass-type filter active at that moment, using
 * each enum's value string.
 */
package com.garvarix.passwallet.analytics

internal class AnalyticsSortDialogClosure(
    private val option: Analytics.SortOption,
    private val type: Analytics.PassTypeOption
) : (Analytics.EventParams) -> Unit {
    override fun invoke(logEvent: Analytics.EventParams) {
        val analytics = Analytics

        analytics.putStringParam(logEvent, "sorting", option.value)
        // This is the same "pass-type" key as in the pass-added event, so both events report pass
        // types under one name.
        analytics.putStringParam(logEvent, "pass-type", type.value)
    }
}
