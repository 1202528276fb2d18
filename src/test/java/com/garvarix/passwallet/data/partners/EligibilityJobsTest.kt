/*
 * Drives the eligibility check that the app runs at start, against a local ApiServer, and checks
 * its alert on the main screen. The fixtures date every flight ten days back: NX1204 is cancelled,
 * QT99 arrives 20 minutes late, and ZZ12 is not listed at all. Passes arrive as VIEW intents
 * opened in MainActivity, one screen per file. The first test rebuilds the app's eligibility
 * manager and partners repository against the server, then checks the flags, the claim URL, the
 * alarm and the dialog. The second test overlaps imports and relaunches, then checks that the SDK
 * holds no waiting SdkShowListener.
 */
package com.garvarix.passwallet.data.partners

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.data.db.AppDatabase
import com.garvarix.passwallet.sdk.PassWalletSdk
import com.garvarix.passwallet.ui.main.MainActivity
import app.dialog2.ConfirmDialogFragment
import localserver.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/** The eligibility check the app runs at its start, against the API stand-in, and its alert on the main screen. */
@RunWith(RobolectricTestRunner::class)
class EligibilityJobsTest {

    @get:Rule
    val reset = AppReset()

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    // the flights were ten days ago
    private val flight = Calendar.getInstance().apply { add(Calendar.DATE, -10) }
    /**
     * The same Calendar feeds both the barcodes' day of year and the date in eligibility.json, so
     * the passes and the fixture flights match.
     */
    private val flightDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(flight.time)

    @Before
    fun setUp() {
        val data = File(context.cacheDir, "api-data").apply { mkdirs() }
        // Besides the usual fields, settings.json carries a nested settings object.
        File(data, "settings.json").writeText("""[{"minVersion":"2.00.00","supportEmail":"help@help.example","privacyUrl":"https://p.example","gmailEnabled":true,"settings":{"airhelp":"active"}}]""")
        // NX1204 is marked cancelled and QT99 is 20 minutes late; no entry exists for ZZ12.
        File(data, "eligibility.json").writeText("""{"claimUrl":"https://claims.example/start","flights":[""" +
            """{"airline":"NX","flightNumber":"1204","departureDate":"$flightDate","origin":"AMS","destination":"BCN","cancelled":true},""" +
            """{"airline":"QT","flightNumber":"99","departureDate":"$flightDate","origin":"LHR","destination":"JFK","arrivalDelayMinutes":20}]}""")
        server = ApiServer(data)
        server.start(0)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Advances the main looper's clock 50 ms on each call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Unlike a plain PassTestHost.await, each round also advances the clock, so delayed posts from
     * activities and managers run.
     */
    private fun await(done: () -> Boolean) = PassTestHost.await {
        idle()
        done()
    }

    private fun boardingPass(serial: String, carrier: String, number: String, from: String, to: String): File {
        val day = flight.get(Calendar.DAY_OF_YEAR)
        // The same layout as the boarding-pass barcode in DataLayerJobsTest, with the day of year
        // taken from the date ten days back.
        val bcbp = "M1" + "DOE/JOHN".padEnd(20) + "E" + "ABC123".padEnd(7) + from + to + carrier.padEnd(3) +
            number.padStart(4, '0').padEnd(5) + day.toString().padStart(3, '0') + "Y" + "010A" + "0001 " + "1" + "00"
        val json = """{"formatVersion":1,"passTypeIdentifier":"pass.example.boarding","serialNumber":"$serial","teamIdentifier":"T",""" +
            """"organizationName":"$carrier Airways","description":"Boarding pass","backgroundColor":"rgb(20, 60, 120)",""" +
            """"barcode":{"format":"PKBarcodeFormatPDF417","message":"$bcbp","messageEncoding":"iso-8859-1"},""" +
            """"boardingPass":{"transitType":"PKTransitTypeAir","primaryFields":[{"key":"origin","label":"$from","value":"$from"},{"key":"destination","label":"$to","value":"$to"}]}}"""
        return PassTestHost.pkpass(File(context.cacheDir, "inbox"), "$serial.pkpass", json, false)
    }

    // A file manager opens the pass with the app
    private fun open(file: File) {
        // A VIEW intent with the pkpass MIME type, aimed explicitly at MainActivity.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.apple.pkpass")
            .setClassName(context, MainActivity::class.java.name)
        // setup drives the activity up to resumed, which starts its handling of the intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val serial = file.name.removeSuffix(".pkpass")
        // The serial is the file name without its extension, so BP1.pkpass gives BP1; the wait
        // ends once that pass is in some store.
        await { PassStore.findPassByIdentifiersInAllStores(serial, "pass.example.boarding") != null }
        // Each screen is torn down before the next open, so every pass arrives through a fresh
        // activity.
        controller.pause().stop().destroy()
    }

    /**
     * The !! throws if no store holds the serial.
     */
    private fun pass(serial: String) = PassStore.findPassByIdentifiersInAllStores(serial, "pass.example.boarding")!!

    @Test
    fun theCheckAtStartFindsTheCancelledFlightAndTheMainScreenTellsTheUser() {
        // The stores must be verified before the first pass is opened.
        await { PassbookController.getInstance().areAllStoresVerified() }
        open(boardingPass("BP1", "QT", "99", "LHR", "JFK"))
        open(boardingPass("BP2", "NX", "1204", "AMS", "BCN"))
        open(boardingPass("BP3", "ZZ", "12", "OSL", "BGO"))

        // the app starts again, with the API setting pointing at the stand-in (as the developer options do)
        Settings.getInstance().apiUrl = server.url
        val app = PassWalletApplication.instance
        // Both managers get clients built by the app's own buildApiClient, now aimed at the
        // server; the repository's load then starts the work.
        app.eligibilityManager = EligibilityManager(app.buildApiClient(app))
        app.partnersRepository = PartnersRepository(app.buildApiClient(app), AppDatabase.getInstance(app))
        app.partnersRepository.load()

        // Every pass, whatever its flight, is expected to end up flagged as scheduled; only BP2's
        // cancelled flight is expected to carry the claim URL built from claimUrl and its query.
        await { listOf("BP1", "BP2", "BP3").all { pass(it).isEligibilityScheduled } }
        assertEquals("https://claims.example/start?flight=NX1204&date=$flightDate&from=AMS&to=BCN", pass("BP2").eligibilityUrl)
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Exactly one alarm is scheduled across the three passes.
        assertEquals(1, alarms.size)

        // A fresh MainActivity with no intent; the alert appears as a ConfirmDialogFragment.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { main.supportFragmentManager.fragments.any { it is ConfirmDialogFragment } }
    }

    @Test
    fun importsAndRelaunchesOfTheMainScreenLeaveNoWaitingEligibilityCheckBehind() {
        // the passes are opened one after the other while the stores load and change
        val files = listOf(boardingPass("BP1", "QT", "99", "LHR", "JFK"), boardingPass("BP2", "NX", "1204", "AMS", "BCN"),
            boardingPass("BP3", "ZZ", "12", "OSL", "BGO"))
        // All three screens are opened before any is torn down, so the imports overlap with the
        // stores loading and changing.
        val screens = files.map { file ->
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.apple.pkpass")
                .setClassName(context, MainActivity::class.java.name)
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }
        // Waits until store 1 holds all three passes and the store reports loaded.
        await { PassWalletSdk.getInstance().getStoreCount(1) == 3 && PassWalletSdk.getInstance().isStoreLoaded }
        screens.forEach { it.pause().stop().destroy() }
        // The main screen is launched again once every earlier screen is destroyed.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        await { PassWalletSdk.getInstance().isStoreLoaded }

        // each check that waited for the stores ran once they were loaded and is gone
        val waiting = synchronized(PassWalletSdk.getInstance().lock) { PassWalletSdk.getInstance().listeners.toList() }
        assertTrue(waiting.none { it is EligibilityManager.SdkShowListener })
    }
}
