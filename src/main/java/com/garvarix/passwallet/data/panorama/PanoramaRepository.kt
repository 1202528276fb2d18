/*
 * Decides whether a boarding pass can show a seat panorama and supplies that panorama, backed by a
 * local airline and flight-number cache refreshed from the server. load() starts the refresh
 * chain: shouldUpdateAirlines checks the stored timestamp, requestAirlines replaces the airline
 * table, then syncSupportedFlightNumbersIfNeeded refreshes each airline group older than 14 days.
 * isPanoramaPass and checkPassForPanorama read that cache using the airline code and flight number
 * decoded from the pass barcode. loadSeats returns a seat already on the pass, a built-in
 * reference entry, or the result of the server pass check. Network callbacks print or drop errors
 * instead of passing them on.
 */
package com.garvarix.passwallet.data.panorama

import android.annotation.SuppressLint
import android.content.Context
import barcode.BarcodeEncoder
import app.entity.Airlines as AirlineEntity
import app.entity.AirlinesTimestamp as AirlineTimestampEntity
import app.entity.FlightNumber as FlightNumberEntity
import app.panorama.Panorama
import app.panorama.SeatInfo
import request.AirlinesRequest
import request.FlightNumbersRequest
import request.PassCheckRequest
import responses.SupportedAirlinesResponse as AirlinesResponse
import responses.PanoramaResponse
import com.garvarix.passwallet.api.ApiClient
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.data.db.AppDatabase
import com.garvarix.passwallet.data.panorama.model.TravelClass
import com.garvarix.passwallet.sdk.SdkPass
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit

class PanoramaRepository(
    private val context: Context,
    private val api: ApiClient,
    private val database: AppDatabase
) {

    /**
     * Checks run from cheapest to costliest: pass type 1 only, then seat info or the cached flag,
     * then the built-in reference table, and last a barcode decode with two database lookups. The
     * lookup result is written back with setCanShowPanorama, so a true result short-circuits later
     * calls at the second check.
     */
    fun isPanoramaPass(pass: Pass) : Boolean {
        if (pass.passType != 1) {
            return false
        }

        if (pass.seatInfo != null || pass.canShowPanorama()) {
            return true
        }

        if (hasKnownSeatReference(pass)) {
            return true
        }

        val barcode = pass.barcodeMessage ?: return false
        // Any exception from decoding or the lookups is caught below and ends in false.
        val barcodeEncoder = BarcodeEncoder(barcode, 2048)

        try {
            barcodeEncoder.encode()
            val decoderResult = barcodeEncoder.result ?: return false
            val partner = database.airlineDao().findByCode(decoderResult.airline) ?: return false
            // The key is the stored airline code joined with the decoded number, e.g. code "AB"
            // and number "123" give "AB123".
            val flightNumber = partner.code + decoderResult.flightNumber
            val entity = database.flightNumberDao().findByFlightNumber(flightNumber)
            val hasPanoramaPhoto = entity != null
            // A false result is also written, but since canShowPanorama then stays false, the next
            // call repeats the lookup.
            pass.setCanShowPanorama(hasPanoramaPhoto)

            return hasPanoramaPhoto

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    @SuppressLint("CheckResult")
    fun load() {
        // -1 means the airline list is current, so only flight numbers are synced; any other
        // value, including the 0 produced by a failed read, triggers a full airline request. The
        // subscription result is not kept, hence the CheckResult suppression.
        shouldUpdateAirlines()
            .subscribe { timestamp, throwable: Throwable? ->
                throwable?.let {
                    it.printStackTrace()
                }

                // Example: stored server timestamp 500 with a local copy saved 20 days ago emits
                // 500, so requestAirlines(500) runs.
                if (timestamp != null && timestamp != -1L) {
                    // Local airline list is outdated
                    requestAirlines(timestamp)
                } else {
                    syncSupportedFlightNumbersIfNeeded()
                }
            }
    }

    // Emits the stored server timestamp when the local copy is older than 14 days, else -1
    fun shouldUpdateAirlines() : Single<Long> {
        val updateLocalTimeout = TimeUnit.DAYS.toMillis(14L)
        // 14 days is 1,209,600,000 ms; a local copy saved before now minus that counts as stale.
        val minTimestamp = System.currentTimeMillis() - updateLocalTimeout
        // The DAO read runs only when subscribed; if it fails, onErrorReturn turns the error into
        // 0, which load treats as stale.
        return Single.fromCallable<AirlineTimestampEntity> { database.airlineDao().observeTimestamp() }
            .map {
                if (it.localTimestamp < minTimestamp) {
                    it.timestamp
                } else {
                    -1L
                }
            }.onErrorReturn { 0L }
    }

    /**
     * Same 14-day rule applied to one airline row: -1 means current, otherwise the row's server
     * timestamp is returned for the next request.
     */
    fun getExpiredAirlineTimestamp(airline: AirlineEntity) : Long {
        val updateLocalTimeout = TimeUnit.DAYS.toMillis(14L)
        val currentTimeStamp = System.currentTimeMillis()
        val minTimeUpdate = currentTimeStamp - updateLocalTimeout
        return if (airline.localTimestamp < minTimeUpdate) {
            airline.timestamp
        } else {
            -1L
        }
    }

    @SuppressLint("CheckResult")
    fun requestAirlines(timestamp: Long) {
        api.execute(request = AirlinesRequest(timestamp))
            .map {
                // Only the first page is used; a null body or empty page list leaves airlinePage
                // null, so nothing is saved or synced.
                it.body()?.pages?.getOrNull(0)
            }.subscribe { airlinePage, error ->
                if (airlinePage != null) {
                    // The flight-number sync is started only after saveAirlines emits, so it reads
                    // the replaced table.
                    saveUpdateTimestamp(airlinePage.timestamp)

                    saveAirlines(airlinePage.airlines)
                        .subscribe { _, _ ->
                            syncSupportedFlightNumbersIfNeeded()
                        }
                }

                error?.let {
                    it.printStackTrace()
                }
            }
    }

    /**
     * Replaces the whole airline table but carries each airline's two timestamps over by matching
     * ICAO code; a new ICAO code gets 0 for both and is therefore stale at the next sync. An empty
     * list leaves the table untouched. All work runs on the calling thread; the Single only wraps
     * the finished result.
     */
    fun saveAirlines(airlines: List<AirlinesResponse.AirlineItem>) : Single<List<AirlineEntity>> {
        if (airlines.isNotEmpty()) {
            //save airlines
            // Reset previous airlines data.
            val oldAirlines = database.airlineDao().getAll()
            database.airlineDao().deleteAll()
            val airlinesEntities = airlines.map { airline ->
                val oldAirline = oldAirlines.firstOrNull { oldAirline ->
                    oldAirline.icao == airline.icao
                }
                AirlineEntity(
                    id = null,
                    code = airline.code,
                    icao = airline.icao,
                    name = airline.name,
                    timestamp = oldAirline?.timestamp ?: 0,
                    localTimestamp = oldAirline?.localTimestamp ?: 0)
            }
            database.airlineDao().insertAll(airlinesEntities)
            return Single.just(airlinesEntities)
        } else {
            return Single.just(emptyList())
        }
    }

    fun saveUpdateTimestamp(timestamp: Long) {
        //Save local timestamp
        val timestampEntity = AirlineTimestampEntity(timestamp = timestamp, localTimestamp = System.currentTimeMillis())
        // An insert result of -1 is treated as an existing row, which is then updated instead.
        val airlineInsertId = database.airlineDao().insertTimestamp(timestampEntity)

        if (airlineInsertId == -1L) {
            database.airlineDao().updateTimestamp(timestampEntity)
        }
    }

    /**
     * Sends the given server timestamp with the request and keeps only the first result.
     */
    fun fetchSupportedFlightNumbers(airlineCode: String, timestamp: Long) : Single<PanoramaResponse.PanoramaFlight> {
        return api.execute(request = FlightNumbersRequest(airlineCode, timestamp))
            .map {
                it.body()?.results?.getOrNull(0)
            }
    }
    @SuppressLint("CheckResult")
    fun syncSupportedFlightNumbersIfNeeded() {
        // Rows are grouped by code because several rows, differing by ICAO, can share one code;
        // the first row of a group decides staleness and every row in the group gets the new
        // timestamps.
        val airlinesEntities = database.airlineDao().getAll()
        val airlineCodes = airlinesEntities.map { it.code }.distinct()
        for (airlineCode in airlineCodes) {
            val airlines = airlinesEntities.filter { it.code == airlineCode }
            if (airlines.isNotEmpty()) {
                val timestamp = getExpiredAirlineTimestamp(airlines.first())
                if (timestamp != -1L) {
                    fetchSupportedFlightNumbers(airlineCode, airlines.first().timestamp)
                        .flatMapCompletable { responseItem ->
                            updateAirlineTimestamps(airlines, System.currentTimeMillis(), responseItem.timestamp)
                            saveFlightNumbers(airlineCode, responseItem.flightNumbers)
                        }
                        .subscribeBy(
                            onError = {},
                            onComplete = {}
                        )
                }
            }
        }
    }

    fun updateAirlineTimestamps(
        airlines: List<AirlineEntity>,
        localTimestamp: Long,
        timestamp: Long
    ) {
        // Mutates the passed entities in place and writes each one back.
        airlines.forEach {
            it.localTimestamp = localTimestamp
            it.timestamp = timestamp
            database.airlineDao().update(it)
        }
    }

    fun saveFlightNumbers(airlineCode: String, flightNumbers: List<String>) : Completable {
        // An empty list keeps the airline's existing numbers; otherwise its rows are deleted and
        // reinserted. The Completable completes at once because the work is already done.
        if (flightNumbers.isNotEmpty()) {
            database.flightNumberDao().deleteByAirline(airlineCode)
            val flightNumbersEntity = flightNumbers.map { flightNumber ->
                FlightNumberEntity(
                    id = null,
                    airlineCode = airlineCode,
                    flightNumber = flightNumber)
            }
            database.flightNumberDao().insertAll(flightNumbersEntity)
        }
        return Completable.complete()
    }

    /**
     * Only boarding passes with no seat yet and transit type 1 are checked; name, airline and
     * flight number must all be present in the barcode. On a hit the seat info is stored on the
     * pass, the pass store is saved and true is emitted.
     */
    fun checkPassForPanorama(pass: SdkPass) : Single<Boolean> {
        if (pass.passType != SdkPass.PassType.BoardingPass || pass.seatInfo != null) {
            return Single.just(false)
        }
        if (pass.pass.styleSpecificData?.transitType != 1) {
            return Single.just(false)
        }

        val barcode = pass.pass.barcodeMessage ?: return Single.just(false)

        try {
            val barcodeEncoder = BarcodeEncoder(barcode, 2048)
            barcodeEncoder.encode()
            val decoderResult = barcodeEncoder.result ?: return Single.just(false)
            if (decoderResult.name.isEmpty() || decoderResult.airline.isEmpty() ||
                decoderResult.flightNumber.isEmpty()) {
                return Single.just(false)
            }

            // The airline must already be in the local cache, so the server is asked only after
            // load has filled it.
            val partner = database.airlineDao().findByCode(decoderResult.airline) ?: return Single.just(false)

            // An empty decoded date is sent as null.
            return api.execute(request = PassCheckRequest(partner.code + (decoderResult.flightNumber), decoderResult.name, if (decoderResult.date.isEmpty()) null else decoderResult.date))
                .map  { response ->
                    response.body()?.results?.getOrNull(0)?.seatInfo?.let { seatInfo ->
                        pass.seatInfo = seatInfo
                        // Saving happens inside map, that is, only when the returned Single is
                        // subscribed.
                        val store = PassStore.getStoreForPass(pass.pass)
                        store.saveToDisk()
                        return@map true
                    }
                    return@map false
                }

        } catch (e: Exception) {
            // Only synchronous decode and lookup failures land here; network errors travel through
            // the Single.
            return Single.just(false)
        }
    }

    /**
     * Sources are tried in order: seat info already on the pass, the built-in reference table,
     * then the server check.
     */
    fun loadSeats(pass: SdkPass) : Single<List<Panorama>> {
        if (pass.seatInfo != null) {
            return Single.just(listOf(Panorama(
                travelClass = TravelClass.Economy,
                title = "Economy",
                seatInfo = pass.seatInfo)))
        }

        val field = pass.getStandardField("reference")?.value
        val reference = field ?: ""
        val knownSeats = seatsByReference[reference]
        if (knownSeats != null) {
            return Single.just(knownSeats)
        }

        // A false result empties the Maybe, and toSingle() then fails with NoSuchElementException,
        // so a pass without a panorama reaches the subscriber as an error rather than an empty
        // list.
        return checkPassForPanorama(pass)
                .onErrorReturn { false }
                .filter { it }
                .map {
                    // pass.seatInfo was set by checkPassForPanorama before this map runs.
                    listOf(Panorama(
                            travelClass = TravelClass.Economy,
                            title = "Economy",
                            seatInfo = pass.seatInfo))
                }
                .toSingle()
    }

    companion object {
        // Demo seat panoramas keyed by the pass's "reference" field
        private val seatsByReference = hashMapOf(
                "YTFU5S" to listOf(
                        Panorama(
                                travelClass = TravelClass.Economy,
                                title = "Economy",
                                seatInfo = SeatInfo(
                                        name = "Seat 10A",
                                        url = "http://panorama-demo.example/demopano/QT99/10A.jpg",
                                        pitchMin = "20\"",
                                        widthMin = "39\"")
                        )
                ),
                "88DJF9" to listOf(
                        Panorama(
                                travelClass = TravelClass.Economy,
                                title = "Economy",
                                seatInfo = SeatInfo(
                                        name = "Seat 18B",
                                        url = "http://panorama-demo.example/demopano/QT888/18B.jpg",
                                        pitchMin = "20\"",
                                        widthMin = "39\"")
                        )
                )
        )

        /**
         * Takes the reference from the pass's style fields; only type 1 passes are matched.
         */
        fun hasKnownSeatReference(pass: Pass) : Boolean {
            if (pass.passType != 1) return false
            val reference = pass.findStyleField("reference")?.value ?: return false
            return seatsByReference.keys.contains(reference)
        }
    }
}
