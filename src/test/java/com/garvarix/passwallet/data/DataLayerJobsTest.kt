/*
 * Tests the data layer's repositories and managers against a local ApiServer that serves JSON
 * files written in setUp. setUp writes the fixtures, starts the server, points a fresh Settings at
 * it and empties the database, so each test starts from known rows. Tests that need passes first
 * wait for the pass core's stores, then import boarding passes whose barcodes carry the same
 * carriers, flights, airports and day as the fixtures. Each test then drives a repository or
 * manager and waits for its results in the database, in Settings or on the pass.
 */
package com.garvarix.passwallet.data

import android.content.Context
import android.net.ConnectivityManager
import barcode.BarcodeEncoder
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.api.ApiClient
import com.garvarix.passwallet.api.ApiFactory
import com.garvarix.passwallet.api.exception.NoConnectivityException
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.PassTestHost.await
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.data.db.AppDatabase
import com.garvarix.passwallet.data.panorama.PanoramaRepository
import com.garvarix.passwallet.data.partners.EligibilityManager
import com.garvarix.passwallet.data.partners.PartnersRepository
import com.garvarix.passwallet.data.partners.SeatmapManager
import com.garvarix.passwallet.data.pass.model.TrackedData
import com.garvarix.passwallet.data.tags.TagsManager
import com.garvarix.passwallet.sdk.PassWalletManager
import localserver.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.obvetia.ravlib.platform.ui.AppContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The data layer's jobs, through the repositories built as PassWalletApplication.initRepositories() builds them. */
@RunWith(RobolectricTestRunner::class)
class DataLayerJobsTest {
    @get:Rule
    val reset = AppReset()

    private lateinit var context: Context
    private lateinit var server: ApiServer
    private lateinit var data: File
    private lateinit var db: AppDatabase
    /**
     * Both values come from today's calendar when the test is constructed. flightDay goes into the
     * barcode and flightDate into eligibility.json, so the QT99 pass and the fixture flight fall
     * on the same day.
     */
    private val flightDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
    private val flightDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        AppContext.init(context)
        // Fixture folder in the cache; the files written below are the data the ApiServer is built
        // from.
        data = File(context.cacheDir, "api-data").apply { mkdirs() }
        write("airlines.json", """[{"code":"QT","icao":"QTR","name":"Quantum Air"},{"code":"NX","icao":"NXA","name":"Nexa Airways"}]""")
        write("flight-numbers.json", """[{"airlineCode":"QT","flightNumber":"QT99"},{"airlineCode":"NX","flightNumber":"NX1204"}]""")
        // The two partners give disableAd in different shapes: a list of placements, and the
        // string "complete". The first test expects quantum-air to come out as list and pass, but
        // not complete.
        write("partners.json", """[{"partnerId":"quantum-air","typeName":"passTypeIdentifier","value":"pass.example.boarding","createdAt":"2024-03-01","disableAd":["list","pass"]},""" +
                """{"partnerId":"cinema","typeName":"organizationName","value":"Cinema Club","createdAt":"2024-05-12","disableAd":"complete"}]""")
        // Two settings entries with rising minVersion; the first test waits for the supportEmail
        // and privacyUrl of the 2.01.00 entry.
        write("settings.json", """[{"minVersion":"2.00.00","supportEmail":"old@help.example","privacyUrl":"https://old.example","gmailEnabled":false},""" +
                """{"minVersion":"2.01.00","supportEmail":"help@help.example","privacyUrl":"https://new.example","gmailEnabled":true}]""")
        write("seatmaps.json", """[{"airline":"QT","flightNumber":"99","origin":"LHR","destination":"JFK","url":"https://seatmaps.example/QT99.html"}]""")
        // QT99 from LHR to JFK arrives 215 minutes late, and NX777 from AMS to BCN 40 minutes
        // late; the eligibility test expects QT99 to come back eligible.
        write("eligibility.json", """{"claimUrl":"https://claims.example/start","flights":[""" +
                """{"airline":"QT","flightNumber":"99","departureDate":"$flightDate","origin":"LHR","destination":"JFK","arrivalDelayMinutes":215},""" +
                """{"airline":"NX","flightNumber":"777","departureDate":"$flightDate","origin":"AMS","destination":"BCN","arrivalDelayMinutes":40}]}""")
        server = ApiServer(data)
        server.start(0)
        // The cached Settings is cleared first, then the instance from getInstance gets the
        // server's URL, so API clients built afterwards point at this test's server.
        Settings.instance = null
        Settings.getInstance().apiUrl = server.url
        db = AppDatabase.getInstance(context)
        // Emptying the tables makes counts such as two partners or two airlines start from zero in
        // each test.
        db.clearAllTables()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun write(name: String, json: String) = File(data, name).writeText(json)

    // as PassWalletApplication.buildApiClient(context)
    private fun buildApiClient(): ApiClient {
        val main = Settings.getInstance()
        val baseUrl = if (main.apiUrl.endsWith("/")) main.apiUrl else main.apiUrl + "/"
        return ApiClient(ApiFactory(context, baseUrl, main).create(), main)
    }

    /**
     * Counts the requests the server recorded whose text contains part; this is how a test shows
     * that a refresh made no second call.
     */
    private fun requests(part: String) = server.requests.count { it.contains(part) }

    private fun startPassCore(): PassWalletManager {
        // The same wait as PassTestHost.start, so the pass core is used only once its stores are
        // verified.
        await { PassbookController.getInstance().areAllStoresVerified() }
        return PassWalletManager.getInstance()
    }

    private fun boardingPass(sdk: PassWalletManager, serial: String, carrier: String, flight: String, from: String, to: String): Pass {
        // Builds the barcode from fixed-width fields: the name padded to 20, the booking reference
        // to 7, the two airports, the carrier padded to 3, the flight zero-padded to 4 then
        // space-padded to 5, and the day of year as 3 digits. QT flight 99 on day 45 gives
        // …LHRJFKQT 0099 045….
        val bcbp = "M1" + "DOE/JOHN".padEnd(20) + "E" + "ABC123".padEnd(7) + from + to + carrier.padEnd(3) +
                flight.padStart(4, '0').padEnd(5) + flightDay.toString().padStart(3, '0') + "Y" + "010A" + "0001 " + "1" + "00"
        val json = """{"formatVersion":1,"passTypeIdentifier":"pass.example.boarding","serialNumber":"$serial","teamIdentifier":"T",""" +
                """"organizationName":"$carrier Airways","description":"Boarding pass","backgroundColor":"rgb(20, 60, 120)",""" +
                """"barcode":{"format":"PKBarcodeFormatPDF417","message":"$bcbp","messageEncoding":"iso-8859-1"},""" +
                """"boardingPass":{"transitType":"PKTransitTypeAir","primaryFields":[{"key":"origin","label":"$from","value":"$from"},{"key":"destination","label":"$to","value":"$to"}]}}"""
        val recorder = PassTestHost.Recorder()
        // The .pkpass is written under cache/inbox and imported with a Recorder, and await blocks
        // until it reports success or an error.
        sdk.importPass(PassTestHost.pkpass(File(context.cacheDir, "inbox"), "$serial.pkpass", json, false).absolutePath, recorder)
        await(recorder::isDone)
        // If the import reported an error instead, recorder.pass stays null and this dereference
        // throws, failing the test at the import.
        return recorder.pass.pass
    }

    @Test
    fun partnersAndAirlinesAreFetchedStoredAndNotFetchedAgainWithinTheWindow() {
        val apiClient = buildApiClient()
        val partnersRepository = PartnersRepository(apiClient, db)
        partnersRepository.load()
        // load is followed by refresh; the await then waits until both partner rows and the newer
        // settings have arrived.
        partnersRepository.refresh()
        await { db.partnerDao().getAll().size == 2 && Settings.getInstance().supportEmail == "help@help.example" }

        val quantum = db.partnerDao().getAll().first { it.partnerId == "quantum-air" }
        // The list ["list","pass"] sets only these two flags.
        assertTrue(quantum.isList && quantum.isPass && !quantum.isComplete)
        assertEquals("https://new.example", Settings.getInstance().privacyUrl)

        // A second refresh inside the window; the request count at the end shows it did not reach
        // the server.
        partnersRepository.refresh()
        val panoRepository = PanoramaRepository(context, apiClient, db)
        panoRepository.load()
        await { db.airlineDao().getAll().size == 2 }
        assertEquals("QTR", db.airlineDao().findByCode("QT")!!.icao)
        // Exactly one request to the since endpoint across both refreshes.
        assertEquals(1, requests("/partner/identifiers/since/"))
    }

    @Test
    fun panoramaSyncsTheSupportedFlightNumbersAndAnswersForABoardingPass() {
        val sdk = startPassCore()
        val supported = boardingPass(sdk, "BP1", "QT", "99", "LHR", "JFK")
        // NX777 is not in flight-numbers.json (NX1204 is), so this pass must not count as
        // supported even though its airline is known.
        val unsupported = boardingPass(sdk, "BP2", "NX", "777", "AMS", "BCN")

        val panoRepository = PanoramaRepository(context, buildApiClient(), db)
        panoRepository.load()
        // Waits for both rows, so the answers below come from a complete table.
        await { db.flightNumberDao().findByFlightNumber("QT99") != null && db.flightNumberDao().findByFlightNumber("NX1204") != null }

        assertTrue(panoRepository.isPanoramaPass(supported))
        assertFalse(panoRepository.isPanoramaPass(unsupported))
        // Asked a second time to check that the answer stays false after the first lookup.
        assertFalse(panoRepository.isPanoramaPass(unsupported))
    }

    @Test
    fun eligibilityAndSeatMapOfABoardingPassComeFromTheServerAndANetworkErrorReachesTheCaller() {
        val sdk = startPassCore()
        val pass = boardingPass(sdk, "BP1", "QT", "99", "LHR", "JFK")
        val apiClient = buildApiClient()
        val eligibilityManager = EligibilityManager(apiClient)
        val seatmapManager = SeatmapManager(apiClient)

        // preCheckSeatmap answers true at once, but the URL reaches the pass later, hence the
        // await.
        assertTrue(seatmapManager.preCheckSeatmap(pass))
        await { pass.seatmapUrl == "https://seatmaps.example/QT99.html" }

        // Reads airline, flight number and airports back out of the pass's barcode, so the check
        // uses what the pass carries rather than the literals above.
        val flight = BarcodeEncoder(pass.barcodeMessage, 2048).apply { encode() }.result!!
        val verdict = eligibilityManager.checkEligibility(flight.airline, flight.flightNumber, flightDate, flight.origin, flight.destination).blockingGet()!!
        assertEquals("eligible", verdict.eligibility)
        // actionUrl is the fixture's claimUrl plus the flight (carrier and number joined), the
        // date and both airports as query parameters.
        assertEquals("https://claims.example/start?flight=QT99&date=$flightDate&from=LHR&to=JFK", verdict.actionUrl)

        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without active network info the device looks offline, and checkSeatmap must fail with
        // NoConnectivityException rather than reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        seatmapManager.checkSeatmap(flight.airline, flight.flightNumber, flightDate, flight.origin, flight.destination)
                .test().awaitDone(60, TimeUnit.SECONDS)
                .assertError(NoConnectivityException::class.java)
    }

    @Test
    fun aTagIsCreatedAssignedRenamedAndDeletedAndKeptAcrossAReload() {
        val sdk = startPassCore()
        val pass = boardingPass(sdk, "BP1", "QT", "99", "LHR", "JFK")
        TagsManager.load()

        val tag = TagsManager.createTag("Work")
        // The tag is given to the pass by its id as text.
        TagsManager.addTagToPass(tag.id.toString(), pass)
        tag.title = "Office"
        TagsManager.updateTag(tag)
        // Reloading after the update makes the assertion read what was stored, not the object held
        // in memory.
        TagsManager.load()
        assertEquals(listOf("Office"), TagsManager.getTagsForPass(pass.computeHash()).map { it.title })

        // Removes the instance found after the reload by its id, not the original object.
        TagsManager.removeTag(TagsManager.getTags().first { it.id == tag.id })
        TagsManager.load()
        assertTrue(TagsManager.getTags().none { it.id == tag.id })
        assertTrue(TagsManager.getTagsForPass(pass.computeHash()).isEmpty())
    }

    @Test
    fun passListsComeFromThePassCoreAndAPassMovesToTheArchiveAndIsDeleted() {
        val sdk = startPassCore()
        boardingPass(sdk, "L1", "QT", "99", "LHR", "JFK")
        boardingPass(sdk, "L2", "NX", "777", "AMS", "BCN")
        val passRepository = PassWalletApplication.instance.passRepository!!

        // TrackedData(1) selects store 1, where both imports land; the timeout fails the test
        // after 60 seconds instead of waiting forever on the stream.
        val live = passRepository.getPasses(TrackedData(1)).timeout(60, TimeUnit.SECONDS).blockingFirst()
        assertEquals(setOf("L1", "L2"), live.map { it.serialNumber }.toSet())

        passRepository.movePass(live.first { it.serialNumber == "L1" }).blockingGet()
        // Waits until store 2 holds the moved pass before its list is read.
        await { PassStore.getStore(2).passCount == 1 }
        assertEquals(listOf("L1"), passRepository.getPasses(TrackedData(2)).blockingFirst().map { it.serialNumber })

        // deletePass's result is not waited on, so the test polls store 1's count until it reaches
        // zero.
        passRepository.deletePass(live.first { it.serialNumber == "L2" })
        await { PassbookController.getInstance().getStoreByType(1).passCount == 0 }
        assertTrue(passRepository.getPasses(TrackedData(1)).blockingFirst().isEmpty())
        // After deletion, L2 is found in no store.
        assertNull(PassStore.findPassByIdentifiersInAllStores("L2", "pass.example.boarding"))
    }
}
