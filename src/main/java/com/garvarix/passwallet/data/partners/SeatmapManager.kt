/*
 * Looks up a seat map link for the flight encoded in a pass's barcode and saves it on the pass.
 * preCheckSeatmap decodes the barcode and logs an analytics event. It then queries by departure
 * date, trying the barcode's day of year in the current year first, then one year earlier, then
 * two years earlier. Each query goes through requestCheckSeatmap and checkSeatmap, and a found URL
 * is written to the pass and persisted through PassStore. Queries run asynchronously, so the
 * Boolean result only says whether the first query was started.
 */
package com.garvarix.passwallet.data.partners

import android.annotation.SuppressLint
import requests.CheckSeatmapRequest
import responses.SeatMapResponse as CheckSeatmapResponse
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.api.ApiClient
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.dataobjects.Pass
import io.reactivex.Single
import barcode.BarcodeEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SeatmapManager(
    private val api: ApiClient
) {

    companion object {
        /**
         * Any exception while building or encoding turns into null, so callers treat an unreadable
         * barcode the same as a pass without flight data.
         */
        private fun parseBarcode(pass: Pass): BarcodeEncoder? {
            try {
                val encoder = BarcodeEncoder(
                    pass.barcodeMessage,
                    2048
                )
                encoder.encode()
                return encoder
            } catch (exc: Exception) {
                return null
            }
        }
    }

    fun checkSeatmap(
        airline: String,
        flightNumber: String,
        departureDate: String,
        origin: String,
        destination: String,
    ): Single<CheckSeatmapResponse.SeatmapResult?> {
        return api.execute(
            CheckSeatmapRequest(airline, flightNumber, departureDate, origin, destination)
        ).map {
            // A missing body or an empty result list maps to null rather than an error, and only
            // the first result is kept.
            it.body()?.results?.getOrNull(0)
        }
    }

    @SuppressLint("CheckResult")
    fun preCheckSeatmap(
        pass: Pass,
    ): Boolean {
        // Each early return here means no request is sent and nothing is logged.
        val boardingPass = parseBarcode(pass) ?: return false
        val flight = boardingPass.result ?: return false

        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        val dayOfYear = boardingPass.result?.day ?: return false

        val boardingPassCalendar = BarcodeEncoder

        val calendar = boardingPassCalendar.calendarFor(dayOfYear, currentYear)
            ?: return false

        val now = Calendar.getInstance()
        now.add(Calendar.DAY_OF_MONTH, -3)

        if (!calendar.before(now)) {
            calendar.add(Calendar.DAY_OF_MONTH, +4)
        }

        // The three candidate dates are the same day of year in years Y, Y-1 and Y-2, where Y is
        // the current year. If any of them cannot be built, the whole check is abandoned before
        // any request.
        val calendar1 = boardingPassCalendar.calendarFor(dayOfYear, currentYear + 0)
            ?: return false
        val secondPrev = boardingPassCalendar.calendarFor(dayOfYear, currentYear - 1 - 0)
            ?: return false
        val thirdPrev = boardingPassCalendar.calendarFor(dayOfYear, currentYear - 2 - 0)
            ?: return false

        // Joins the two identifiers with an underscore, for example type "T" and serial "42" give
        // "T_42".
        val serialNumber = "${pass.passTypeIdentifier}_${pass.serialNumber}"

        val analytics = Analytics
        // Logged before any request, with today's date as the check date, whatever the later
        // outcome.
        analytics.logSeatmapCheck(
            identifier = serialNumber,
            airline = flight.airline,
            flightNumber = flight.flightNumber,
            checkDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(Calendar.getInstance().time),
            origin = flight.origin,
            destination = flight.destination,
        )

        // time of the flight
        val seatmapCheck: (check: Boolean) -> Unit = { check1 ->
            if (!check1) {
                // The fallback chain sends at most three requests and stops at the first one that
                // yields a URL. The last callback is empty, so a third failure ends the chain
                // silently.
                val seatmapCheck2: (check: Boolean) -> Unit = { check2 ->
                    if (!check2) {
                        requestCheckSeatmap(
                            pass, flight, thirdPrev
                        ) {}
                    }
                }
                requestCheckSeatmap(
                    pass, flight, secondPrev, seatmapCheck2
                )
            }
        }
        requestCheckSeatmap(pass, flight, calendar1, seatmapCheck)

        return true
    }

    @SuppressLint("CheckResult")
    private fun requestCheckSeatmap(
        pass: Pass,
        boardingPass: BarcodeEncoder.BarcodeResult,
        calendar: Calendar,
        callback: (check: Boolean) -> Unit,
    ) {
        // The date is formatted with Locale.US so the yyyy-MM-dd string uses ASCII digits on any
        // device locale.
        checkSeatmap(
            airline = boardingPass.airline,
            flightNumber = boardingPass.flightNumber,
            departureDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time),
            origin = boardingPass.origin,
            destination = boardingPass.destination,
        ).subscribe { result, err ->
            if (err != null) {
                // Errors are passed on as false so the caller's fallback moves on to the next year
                // instead of stopping.
                callback(false)
                return@subscribe
            }

            val seatmapUrl = result?.url
            if (seatmapUrl != null) {
                // The pass is changed in place before its store is saved, and callback(true) ends
                // the fallback chain.
                pass.seatmapUrl = seatmapUrl
                PassStore.getStoreForPass(pass).saveToDisk()
                callback(true)
            } else {
                callback(false)
            }
        }
    }
}
