/*
 * Turns user actions in the app into named analytics events and sends them to Amplitude. Each
 * public log method picks an event name and fills an EventParams wrapper around a JSONObject,
 * either with an inline lambda that calls putInt or putStringParam, or by passing a ready-made
 * Analytics…Closure as the block. logEvent then creates the params, runs the block, and passes the
 * result to sendEvent. If building or sending throws an Exception, it goes to CrashReporter
 * instead of the caller. findField and the two key arrays locate route fields on a Pass by their
 * field key.
 */
package com.garvarix.passwallet.analytics

import app.entity.Partner as PartnerEntity
import app.logging.CrashReporter
import com.android.billingclient.api.SkuDetails
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.common.dataobjects.StandardFieldDictionary
import org.json.JSONObject
import com.amplitude.api.Amplitude

object Analytics {
    /**
     * logEvent returns early when this is false, so changing it turns off every event without
     * touching any caller.
     */
    private const val enabled = true

    /**
     * Returns the object itself, so Analytics.instance.logX and Analytics.logX reach the same
     * singleton.
     */
    val instance: Analytics
        get() = this

    /**
     * The events carry the value string, not the constant name. For example,
     * logMenuTap(MenuTap.REMOVE_ADS) sends event "Menu" with tap = "remove-adverts". Renaming a
     * constant leaves the reports unchanged, but editing a value string changes them.
     */
    enum class MenuTap(val value: String) {
        LIVE("live"),
        ARCHIVE("archive"),
        MAP("map"),
        RATE("rate-app"),
        SHARE("share-app"),
        REMOVE_ADS("remove-adverts"),
        SETTINGS("settings"),
        FEEDBACK("feedback"),
        PRIVACY("privacy");
    }

    enum class PassTap(val value: String) {
        DELETE("delete"),
        ARCHIVE("archive"),
        UNARCHIVE("unarchive"),
        SHARE("share"),
        MAP("map"),
        DETAILS("details"),
        BARCODE("show-barcode"),
        PANORAMA("show-panorama"),
        SEATMAP("show-seatmap");
    }

    enum class PassTypeOption(val value: String) {
        ALL("all"),
        BOARDING("boarding"),
        COUPON("coupon"),
        EVENT("event"),
        GENERIC("generic"),
        STORE_CARD("store-card");
    }

    enum class ScanDeviceOption(val value: String) {
        ALL("all-storage"),
        DOWNLOADS("downloads"),
        GMAIL("gmail"),
        CONSTRUCTOR("constructor"),
        TAKE_IMAGE_CARD("take_image_card"),
        PDF("pdf_image");
    }

    enum class PassConstructor(val value: String) {
        CONSTRUCTOR_PASS("full"),
        CONSTRUCTOR_PASS_FROM_IMAGE("simple");
    }

    enum class SortOption(val value: String) {
        AZ("az"),
        ZA("za"),
        DATE_NEWEST("date-newest"),
        DATE_OLDEST("date-oldest"),
        IMPORT_NEWEST("import-date-newest"),
        IMPORT_OLDEST("import-date-oldest");
    }

    enum class ActionBarTap(val value: String) {
        MENU("menu"),
        PLUS("plus"),
        CROSS("cross"),
        FILTER_LIST("filter"),
        FILTER_MAP("filter-on-map"),
        BARCODE_SCAN("barcode-scanner"),
        DEVICE_SCAN("scan-device");
    }

    enum class PassSource(val value: String) {
        SCAN("scan-files"),
        TAP("open-by-tap"),
        BARCODE_LINK("barcode-link"),
        BARCODE_BOARDING("barcode-boarding"),
        BARCODE_OTHER("barcode-other");
    }

    enum class BarcodeType(val value: String) {
        LINK("link"),
        BAD_LINK("bad-link"),
        BOARDING("boarding"),
        OTHER("other");
    }

    /**
     * Holds the single JSONObject that logEvent creates for one event. Blocks change it in place
     * before it is sent.
     */
    data class EventParams(val json: JSONObject)

    fun logEventInt(name: String, attribute: String, value: Int) {
        /**
         * Example: logCategories(3) goes through here and sends "Categories" with {"count": 3}.
         */
        logEvent(name) { putInt(this, attribute, value) }
    }

    /**
     * JSONObject.put replaces any earlier value under the same key, so if a block writes one key
     * twice, the last write wins.
     */
    internal fun putInt(params: EventParams, key: String, value: Int) {
        params.json.put(key, value)
    }

    fun logEventString(name: String, attribute: String, value: String) {
        logEvent(name) { putStringParam(this, attribute, value) }
    }

    internal fun putStringParam(params: EventParams, key: String, value: String) {
        params.json.put(key, value)
    }

    fun logMenuTap(value: MenuTap) {
        logEventString("Menu", "tap", value.value)
    }

    fun logPassTap(option: PassTap) {
        logEventString("Pass bar", "tap", option.value)
    }

    /**
     * Both purchase methods use the event name "Purchase". Only the attributes their closures add
     * tell a failure apart from a purchase.
     */
    fun logPurchaseError(msg: String) {
        logEvent("Purchase", AnalyticsPurchaseErrorClosure(msg))
    }

    fun logPurchase(option: SkuDetails, success: Boolean) {
        logEvent("Purchase", AnalyticsPurchaseClosure(option, success))
    }

    fun logScanDialog(option: ScanDeviceOption, selected: Boolean) {
        logEvent("Scan device dialog", AnalyticsScanDialogClosure(option, selected))
    }

    fun logConstructor(option: PassConstructor) {
        logEventString("Constructor", "type", option.value)
    }

    fun logSortDialog(option: SortOption, type: PassTypeOption) {
        logEvent("Pass sort dialog", AnalyticsSortDialogClosure(option, type))
    }

    fun logColorTheme(theme: String) {
        logEventString("Color theme", "theme", theme)
    }

    fun logWidget(type: Int) {
        // Only type 0 maps to "nearby". Every other value, including negatives, is reported as
        // "particular".
        logEventString("Widget", "type", if (0 == type) "nearby" else "particular")
    }

    /**
     * A null tap sends nothing, so callers can pass an action that has no enum mapping without
     * checking it first.
     */
    fun logActionBarTap(tap: ActionBarTap?) {
        if (tap != null) {
            logEventString("Action bar", "tap", tap.value)
        }
    }

    fun logPassAdded(pass: Pass, source: PassSource) {
        val params = AnalyticsPassAddedClosure(source, pass)
        logEvent("New pass", params)
    }

    fun logCategories(count: Int) {
        logEventInt("Categories", "count", count)
    }

    /**
     * Keys are compared as exact, case-sensitive strings through Array.contains, which is why both
     * "Origin" and "origin" are listed.
     */
    internal val originKeys = arrayOf(
        "Origin", "origin", "Depart", "depart", "departure",
        "from", "prim_depart", "boardPoint", "departsHeading",
        "prim_origin", "originAirportCode", "Departure", "depCity"
    )

    /**
     * Each entry, including the dotted "passbook.primary.arrival.key", is compared as one whole
     * string and is never split into parts.
     */
    internal val destinationKeys = arrayOf(
        "destination", "arrive", "to", "arrival",
        "Arrival", "destino", "prim_destination",
        "offPoint", "destinationHeading", "prim_arrive",
        "destinationAirportCode", "passbook.primary.arrival.key"
    )

    /**
     * Returns false for null and for any object that is not a StandardFieldDictionary. The
     * is-check smart-casts o so that its key can be read.
     */
    fun matchesAnyKey(o: Any?, keys: Array<out String>): Boolean {
        return o is StandardFieldDictionary && keys.contains(o.key)
    }

    // Searches primary, then auxiliary, then secondary fields for the first key match
    internal fun findField(pass: Pass, vararg keys: String): String? {
        val style = pass.styleSpecificData

        // The elvis chain scans a later list only when the earlier one found nothing. So if a
        // primary field has key "from" and an auxiliary field has "origin", the primary field's
        // value is returned.
        val field =
            style.primaryFields.firstOrNull { matchesAnyKey(it, keys) }
                ?: style.auxiliaryFields.firstOrNull { matchesAnyKey(it, keys) }
                ?: style.secondaryFields.firstOrNull { matchesAnyKey(it, keys) }

        // Returns null when no list has a matching key, and also when the matched field's value is
        // itself null.
        return (field as? StandardFieldDictionary)?.value
    }

    fun logBarcodeScanResult(format: Int, type: BarcodeType) {
        logEvent("Barcode scanner result") {
            // The numeric format is converted to a name by barcodeFormatName before it is stored,
            // so the event never carries the raw integer.
            putStringParam(this, "format", barcodeFormatName(format))
            putStringParam(this, "string-type", type.value)
        }
    }

    fun logDisabledAd(partner: PartnerEntity) {
        logEvent("Disable ads") {
            putStringParam(this, "partnerId", partner.partnerId)
            putStringParam(this, "typeName", partner.typeName)
            putStringParam(this, "value", partner.value)
            putStringParam(this, "disableAd", partner.disableAd)
        }
    }

    fun logEligibility(
        airline: String,
        flightNumber: String,
        departureDate: String,
        origin: String,
        destination: String,
        finalEligibility: String,
        userAction: String
    ) {
        // The departure date is sent under "departureDate", while logEligibilityCheck sends its
        // date under "date". Reports that join the two events need to account for this.
        logEvent("Eligibility") {
            putStringParam(this, "airline", airline)
            putStringParam(this, "flight-number", flightNumber)
            putStringParam(this, "departureDate", departureDate)
            putStringParam(this, "origin", origin)
            putStringParam(this, "destination", destination)
            putStringParam(this, "finalEligibility", finalEligibility)
            putStringParam(this, "userAction", userAction)
        }
    }

    fun logEligibilityCheck(
        identifier: String,
        airline: String,
        flightNumber: String,
        checkDate: String,
        origin: String,
        destination: String
    ) {
        logEvent("Eligibility check") {
            putStringParam(this, "identifier", identifier)
            putStringParam(this, "airline", airline)
            putStringParam(this, "flight-number", flightNumber)
            putStringParam(this, "date", checkDate)
            putStringParam(this, "origin", origin)
            putStringParam(this, "destination", destination)
        }
    }

    fun logSeatmap(
        airline: String,
        flightNumber: String,
        departureDate: String,
        origin: String,
        destination: String,
        userAction: String
    ) {
        // Takes the same six route and action values as logEligibility minus the eligibility
        // result, but fills them through a closure object rather than an inline block.
        logEvent(
            "Seatmap",
            AnalyticsSeatmapClosure(airline, flightNumber, departureDate, origin, destination, userAction)
        )
    }

    fun logSeatmapCheck(
        identifier: String,
        airline: String,
        flightNumber: String,
        checkDate: String,
        origin: String,
        destination: String
    ) {
        logEvent(
            "Seatmap check",
            AnalyticsSeatmapCheckClosure(identifier, airline, flightNumber, checkDate, origin, destination)
        )
    }

    /**
     * Each call builds a new JSONObject, so no attributes carry over from one event to the next.
     * The block runs completely before sendEvent, so a block that throws partway sends nothing.
     */
    fun logEvent(name: String, block: EventParams.() -> Unit) {
        if (!enabled) return

        try {
            val eventParams = JSONObject()
            val params = EventParams(eventParams)
            block(params)

            sendEvent(name, params)
        } catch (ex: Exception) {
            CrashReporter.recordException(ex)
        }
    }

    /**
     * Uses Amplitude's default instance. Calling this directly skips both the enabled check and
     * the exception handling in logEvent.
     */
    fun sendEvent(name: String, params: EventParams) {
        Amplitude.getInstance().logEvent(name, params.json)
    }
}
