/*
 * Adds the billing product's currency code and formatted price, the current date and the purchase
 * outcome to a purchase event's parameters.
 */
package com.garvarix.passwallet.analytics

import com.android.billingclient.api.SkuDetails
import com.garvarix.passwallet.utils.DateFormatter
import java.util.Calendar

internal class AnalyticsPurchaseClosure(
    private val option: SkuDetails,
    private val success: Boolean
) : (Analytics.EventParams) -> Unit {
    override fun invoke(logEvent: Analytics.EventParams) {
        val analytics = Analytics

        analytics.putStringParam(logEvent, "currency", option.priceCurrencyCode)
        analytics.putStringParam(logEvent, "price", option.price)

        // The date is taken when invoke runs, not when the SkuDetails was loaded.
        val date = DateFormatter.format(Calendar.getInstance().time)

        analytics.putStringParam(logEvent, "date", date)
        analytics.putStringParam(logEvent, "success", success.toString())
    }
}
