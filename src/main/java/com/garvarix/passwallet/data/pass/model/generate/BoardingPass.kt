/*
 * Builds a boarding pass from a barcode's decoded flight data, filling the shared pass fields and
 * a nested BoardingPassData. fromBarcodeData returns null unless both the flight data and its
 * departure day can be read; otherwise it fills the grouped key/value lists that Gson serializes
 * under the SerializedName keys.
 */
package com.garvarix.passwallet.data.pass.model.generate

import uk.co.obvetia.ravlib.platform.ui.AppContext
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.ISO8601DateParser
import java.text.SimpleDateFormat
import barcode.BarcodeEncoder
import com.google.gson.annotations.SerializedName

class BoardingPass : BasePass() {

    var boardingPass: BoardingPassData? = null

    companion object {
        fun fromBarcodeData(
            barcodeData: BarcodeEncoder,
            demo: String? = null, groupingIdentifier: String? = null, locations: List<Location>? = null
        ): BoardingPass? {

            // Either missing value ends the build with null, so no partly filled pass is returned.
            val data = barcodeData.getFlightData() ?: return null
            val departureDate = data.getDepartureDay() ?: return null

            return BoardingPass().also { pass ->
                pass.groupingIdentifier = groupingIdentifier
                // The serial number is the decimal string of the encoder's hashCode().
                pass.serialNumber = barcodeData.hashCode().toString()
                pass.relevantDate = ISO8601DateParser.toString(departureDate.time)
                // The raw barcode message is kept together with its format, which formatStringById
                // turns into a string.
                pass.barcode = Barcode(barcodeData.message, formatStringById(barcodeData.format))
                pass.locations = locations

                pass.boardingPass = BoardingPassData().also {
                    it.headerFields = listOf(
                        KeyValue("seat", data.getSeat(), "SEAT"),
                        KeyValue("reference", data.getBookingReference(), "BOOKING REFERENCE")
                    )
                    it.primaryFields = listOf(
                        KeyValue("origin", data.getOrigin(), "ORIGIN"),
                        KeyValue("destination", data.getDestination(), "DESTINATION")
                    )
                    // Passenger is first and last name joined by one space.
                    it.secondaryFields =
                        listOf(KeyValue("passenger", "${barcodeData.firstName} ${barcodeData.lastName}", "PASSENGER"))
                    // Flight joins carrier and number with no separator, e.g. "BA" and "123" give
                    // "BA123"; the date uses pattern "d MMM" in the default locale, then upper
                    // case, e.g. "5 MAR".
                    it.auxiliaryFields = listOf(
                        KeyValue("flight", "${data.getCarrier()}${data.getFlightNumber()}", "FLIGHT"),
                        KeyValue("date", SimpleDateFormat("d MMM").format(departureDate.time).toUpperCase(), "DATE"),
                        KeyValue("class", data.getTravelClass(), "CLASS")
                    )

                    // Without demo text, the back shows the app's warning string; with it, the
                    // demo text takes its place.
                    if (demo == null) {
                        it.backFields =
                            listOf(
                                KeyValue("disclaimer", AppContext.getContext().getString(R.string.barcode_pass_warning), "")
                            )
                    } else {
                        it.backFields =
                            listOf(
                                KeyValue("demo", demo, "")
                            )
                    }
                }
            }
        }
    }

    class BoardingPassData {
        /**
         * Fixed as a val, so every pass built here has the air transit type.
         */
        @SerializedName("transitType")
        val transitType = "PKTransitTypeAir"

        @SerializedName("auxiliaryFields")
        var auxiliaryFields: List<KeyValue>? = null

        @SerializedName("backFields")
        var backFields: List<KeyValue>? = null

        @SerializedName("headerFields")
        var headerFields: List<KeyValue>? = null

        @SerializedName("primaryFields")
        var primaryFields: List<KeyValue>? = null

        @SerializedName("secondaryFields")
        var secondaryFields: List<KeyValue>? = null
    }
}
