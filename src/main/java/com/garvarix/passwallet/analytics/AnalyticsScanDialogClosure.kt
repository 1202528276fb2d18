/*
 * Records which scan-device option was chosen and whether something was deleted, as two string
 * parameters of an event.
 */
package com.garvarix.passwallet.analytics

internal class AnalyticsScanDialogClosure(
    private val option: Analytics.ScanDeviceOption,
    private val deleted: Boolean
) : (Analytics.EventParams) -> Unit {
    override fun invoke(logEvent: Analytics.EventParams) {
        val analytics = Analytics

        analytics.putStringParam(logEvent, "options", option.value)
        // Produces the same "true"/"false" strings that Boolean.toString would.
        analytics.putStringParam(logEvent, "deleted", if (deleted) "true" else "false")
    }
}
