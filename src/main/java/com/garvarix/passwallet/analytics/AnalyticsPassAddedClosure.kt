/*
 * Fills the parameters of a pass-added analytics event from a Pass when the closure is invoked
 * with an event's parameter container. The source, pass type, default locale, beacon presence,
 * organization name and first location are always written. Extra event or flight fields are
 * written only when the raw pass type equals 3 or 1. Missing values are written as the literal
 * string "null" rather than omitted, so each key in a branch is always present.
 */
package com.garvarix.passwallet.analytics

import com.garvarix.passwallet.common.dataobjects.LocationDictionaryItem
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.common.dataobjects.StandardFieldDictionary
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.utils.DateFormatter
import java.util.Calendar
import java.util.Locale

/**
 * Implements the function type so an instance can be passed wherever an `(EventParams) -> Unit`
 * lambda is expected; the pass is read only when invoke runs.
 */
internal class AnalyticsPassAddedClosure(
    private val source: Analytics.PassSource,
    private val pass: Pass
) : (Analytics.EventParams) -> Unit {
    override fun invoke(logEvent: Analytics.EventParams) {
        val analytics = Analytics

        analytics.putStringParam(logEvent, "source", source.value)

        val passType = SdkPass.PassType.fromValue(pass.passType)

        analytics.putStringParam(logEvent, "pass-type", passTypeOption(passType).value)

        // The locale's toString form, for example "en_US", is reported, not the app's chosen
        // language.
        val language = Locale.getDefault().toString()

        analytics.putStringParam(logEvent, "language", language)

        val beacons = pass.beacons

        analytics.putStringParam(logEvent, "beacons", beacons.isNotEmpty().toString())

        val organizationName = pass.organizationName

        analytics.putStringParam(logEvent, "organization-name", organizationName)

        val locations = pass.locations

        if (locations != null && locations.size > 0) {
            // This is an unchecked cast, so it throws if the first location is not a
            // LocationDictionaryItem. Latitude 52.5 and longitude 13.4 give "52.5,13.4".
            val location = locations.first() as LocationDictionaryItem
            val coordinates = "${location.latitude},${location.longitude}"

            analytics.putStringParam(logEvent, "coordinates", coordinates)
        } else {
            analytics.putStringParam(logEvent, "coordinates", "null")
        }

        if (pass.passType == 3) {
            val eventName = analytics.findField(pass, "event_name")

            analytics.putStringParam(logEvent, "event-name", eventName ?: "null")

            // Formats the relevant date directly; unlike the other fields it gets no "null"
            // fallback here.
            val eventDate = DateFormatter.format(pass.relevantDate)

            analytics.putStringParam(logEvent, "event-date", eventDate)
        }

        if (pass.passType == 1) {
            val flightNumber = analytics.findField(pass, "flight", "flightNumber")

            analytics.putStringParam(logEvent, "flight-number", flightNumber ?: "null")

            // The spread operator passes each key of the array as a separate vararg argument to
            // findField.
            val origin = analytics.findField(pass, *analytics.originKeys)

            analytics.putStringParam(logEvent, "origin", origin ?: "null")

            val destination = analytics.findField(pass, *analytics.destinationKeys)

            analytics.putStringParam(logEvent, "destination", destination ?: "null")

            val relevantDate = pass.relevantDate

            if (relevantDate != null) {
                val currentTime = Calendar.getInstance().time.time
                // This is current time minus the relevant date, so it is negative for a future
                // flight, and integer division truncates toward zero. A flight 90 minutes ahead
                // gives -5400000 ms, then -5400 s, then -90 min, then -1 hour.
                val diffInHours = (currentTime - relevantDate.time) / 1000 / 60 / 60

                analytics.putStringParam(logEvent, "hours-to-flight", diffInHours.toString())
            } else {
                analytics.putStringParam(logEvent, "hours-to-flight", "null")
            }

            val flightClass = analytics.findField(pass, "class")

            analytics.putStringParam(logEvent, "cabin-class", flightClass ?: "null")

            val transitType = pass.styleSpecificData.transitTypeString

            analytics.putStringParam(logEvent, "transit-type", transitType ?: "null")

            val fields = pass.styleSpecificData.primaryFields

            // Needs at least two primary fields. A field that is not a StandardFieldDictionary
            // contributes the string "null" as its key.
            if (fields.size > 1) {
                val field1 = fields[0] as? StandardFieldDictionary
                val field2 = fields[1] as? StandardFieldDictionary

                val key1 = field1?.key ?: "null"
                val key2 = field2?.key ?: "null"

                // Each key is logged only when it is not already among the expected keys for its
                // position.
                if (!analytics.originKeys.contains(key1)) {
                    analytics.putStringParam(logEvent, "primary-field2-key", key1)
                }

                if (!analytics.destinationKeys.contains(key2)) {
                    analytics.putStringParam(logEvent, "primary-field1-key", key2)
                }
            }
        }
    }
}
