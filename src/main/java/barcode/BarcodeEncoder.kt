/*
 * Parses a boarding-pass barcode message into flight fields by fixed character positions. encode
 * requires at least 60 characters starting with M, splits the 20-character passenger block at the
 * slash into last and first name, and fills result. getFlightData runs encode on demand,
 * swallowing its failure, and wraps result in FlightData, which turns the day of the year into a
 * date in the current year.
 */
package barcode

import java.util.Calendar

class BarcodeEncoder(message: String?, var format: Int) {
    /**
     * A null message is stored as no text, so encode fails its length check.
     */
    val message: String = message ?: ""
    var formatOptions = 0
        private set
    var result: BarcodeResult? = null
        private set
    var firstName = ""
        private set
    var lastName = ""
        private set

    class BarcodeResult(
        val airline: String,
        val flightNumber: String,
        val origin: String,
        val destination: String,
        val day: Int,
        val name: String,
        val date: String
    )

    // the same barcode is the same value: a pass made from it keeps its serial number (BoardingPass.fromBarcodeData)
    override fun equals(other: Any?) = other is BarcodeEncoder && other.message == message && other.format == format

    /**
     * Uses the same two fields as equals, so equal encoders hash alike.
     */
    override fun hashCode() = 31 * message.hashCode() + format

    fun setFormatOptions(options: Int) {
        formatOptions = options
    }

    // Reads the mandatory items of an IATA bar coded boarding pass (BCBP, format code M)
    fun encode() {
        val m = message
        require(m.length >= 60 && m[0] == 'M') { "Not a boarding pass barcode" }
        // Characters 2 to 21: "DOE/JOHN MR" gives lastName DOE and firstName JOHN MR, and with no
        // slash the whole block becomes lastName and firstName is left empty.
        val passenger = m.substring(2, 22).trim()
        lastName = passenger.substringBefore('/').trim()
        firstName = passenger.substringAfter('/', "").trim()
        // Characters 44 to 46; non-digits make toInt throw NumberFormatException before the range
        // check is reached.
        val day = m.substring(44, 47).trim().toInt()
        require(day in 1..366) { "Bad flight date" }
        // The flight number drops leading zeros, so 00123 gives 123 and 00000 gives 0; name comes
        // from characters 48 to 51 without leading zeros, and date is the single character at 47.
        result = BarcodeResult(
            airline = m.substring(36, 39).trim(),
            flightNumber = m.substring(39, 44).trim().trimStart('0').ifEmpty { "0" },
            origin = m.substring(30, 33).trim(),
            destination = m.substring(33, 36).trim(),
            day = day,
            name = m.substring(48, 52).trim().trimStart('0'),
            date = m.substring(47, 48).trim()
        )
    }

    class FlightData(private val result: BarcodeResult, private val message: String) {
        /**
         * Day 60 is 29 February in a leap year and 1 March otherwise; day 366 in a non-leap year
         * gives null.
         */
        fun getDepartureDay(): Calendar? = calendarFor(result.day, Calendar.getInstance().get(Calendar.YEAR))
        fun getSeat() = result.name
        /**
         * Read straight from characters 23 to 29 of the message, not from result.
         */
        fun getBookingReference() = message.substring(23, 30).trim()
        fun getOrigin() = result.origin
        fun getDestination() = result.destination
        fun getCarrier() = result.airline
        fun getFlightNumber() = result.flightNumber
        fun getTravelClass() = result.date
    }

    fun getFlightData(): FlightData? {
        // runCatching hides encode's exceptions, so a bad message gives null, and encode is tried
        // again on each call while result stays null.
        if (result == null) runCatching { encode() }
        return result?.let { FlightData(it, message) }
    }

    class Flags {
        fun withFlag(value: Int, flag: Int) = value or flag
    }

    companion object {
        val flags = Flags()

        // The date of the given day of the year (1 = 1 January) in the given year
        fun calendarFor(day: Int, year: Int): Calendar? {
            val calendar = Calendar.getInstance()
            // clear unsets every field, so only year and day are set and the time falls at
            // midnight.
            calendar.clear()
            calendar.set(Calendar.YEAR, year)
            // getActualMaximum gives 365 or 366 for the chosen year.
            if (day < 1 || day > calendar.getActualMaximum(Calendar.DAY_OF_YEAR)) {
                return null
            }
            calendar.set(Calendar.DAY_OF_YEAR, day)
            return calendar
        }
    }
}
