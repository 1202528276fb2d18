/*
 * Switches on the "Nearest pass" setting through the settings screen for a pass due within two
 * hours, whose web service is a local PassWebServiceServer. It then checks that the pass's
 * reminder notification appears and that the pass's details screen shows an enabled notifications
 * switch with the nearest-pass description. openDetails finds the main pass list, waits for the
 * pass's row, taps it and waits for the details view. The local await advances the main looper's
 * clock between checks, and tearDown resets the nearby statics.
 */
package com.garvarix.passwallet.widget

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.ui.list.PassListFragment
import com.garvarix.passwallet.ui.list.details.PassDetailsView
import com.garvarix.passwallet.ui.list.recycler.PassListViewHolder
import com.garvarix.passwallet.ui.main.MainActivity
import localserver.PassWebServiceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The "Nearest pass" box of the settings screen, tapped as the user does, in the app's default mode. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NearestPassSettingJobsTest {

    @get:Rule
    val reset = AppReset()

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        NearbyTestHost.reset()
    }

    private fun await(done: () -> Boolean) = NearbyTestHost.await {
        // idleFor also moves the looper clock forward by 50 ms before each check, so delayed posts
        // become due. Those run in addition to the settle NearbyTestHost.await does between
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    private fun openDetails(activity: MainActivity, serial: String): PassDetailsView {
        // The list fragment with list id 1 and no custom filter; first throws if no such fragment
        // exists.
        val live = activity.supportFragmentManager.fragments.filterIsInstance<PassListFragment>()
            .first { it.trackedData?.listId == 1 && it.trackedData?.customFilter == null }
        val list = live.recyclerView
        val holder = { view: View -> list.getChildViewHolder(view) as PassListViewHolder }
        // Rows are bound asynchronously, so the test waits until a visible row is bound to the
        // pass before clicking it.
        await { (0 until list.childCount).any { holder(list.getChildAt(it)).boundPass?.serialNumber == serial } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { holder(it).boundPass?.serialNumber == serial }.performClick()
        // The click opens the details view asynchronously; the test waits until it shows this
        // serial.
        await { live.getDetailsView()?.pass?.serialNumber == serial }
        return live.getDetailsView()!!
    }

    @Test
    fun theNearestPassBoxRemindsOfAPassDueTodayAndEnablesItsNotificationsSwitch() {
        val served = File(app.cacheDir, "served")
        // Port 0 lets the system choose a free port; server.url then carries the chosen one.
        val server = PassWebServiceServer(served).apply { start(0) }
        try {
            val sdk = NearbyTestHost.start(app)
            val soon = (System.currentTimeMillis() / 1000 + 2 * 3600) * 1000
            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(soon))
            // The pass names the local server as its web service, along with a relevant date two
            // hours ahead.
            val extra = ",\"relevantDate\":\"$date\",\"webServiceURL\":\"${server.url}\",\"authenticationToken\":\"vxwxd7J8AlNNFPS8k0a0FfUFtq0ewzFdc\""
            val json = NearbyTestHost.passJson("S1", "eventTicket", "Jazz Night", extra)
            // The same pass is also written to the served folder, so the local server has it to
            // hand back.
            PassTestHost.pkpass(served, "S1.pkpass", json, false)
            val pass = NearbyTestHost.importPass(app, sdk, "S1", json)

            NearbyTestHost.switchOnNearestPass()
            // Waits for the reminder notification that switching the setting on should produce for
            // a pass due within two hours.
            await { NearbyTestHost.titles(app).contains(pass.displayName) }

            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity::class.java.name)
            val details = openDetails(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get(), "S1")
            assertEquals(View.VISIBLE, details.findViewById<View>(R.id.layout_notifications)!!.visibility)
            assertTrue(details.findViewById<SwitchCompat>(R.id.toggle_notifications)!!.isEnabled)
            assertEquals(app.getString(R.string.settings_show_nearest_pass_desc2),
                details.findViewById<TextView>(R.id.label_notifications_description)!!.text.toString())
        } finally {
            // The server is stopped even when an assertion fails, so it does not outlive the test.
            server.stop()
        }
    }
}
