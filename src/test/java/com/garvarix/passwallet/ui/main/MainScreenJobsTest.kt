/*
 * Starts MainActivity as the launcher does and checks the first screen: the empty live list with
 * its bottom buttons, the side drawer and its live count, and the sort dialog reordering cards.
 * `livePage` finds the list fragment with list id 1, `bottomButton` reaches the clickable child of
 * a bottom-bar button, and `cards` reads the serials bound to the visible cards in list order. The
 * sort test imports passes through PassWalletManager under a first activity, destroys it, then
 * launches again so the list is built from the stored passes.
 */
package com.garvarix.passwallet.ui.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import androidx.fragment.app.FragmentActivity
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.sdk.PassWalletManager
import com.garvarix.passwallet.ui.list.PassListFragment
import com.garvarix.passwallet.ui.list.recycler.PassListViewHolder
import com.garvarix.passwallet.ui.main.dialog.SortDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import com.garvarix.passwallet.AppReset
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The start and the main screen, from the launcher as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {

    @get:Rule
    val reset = AppReset()

    private val context = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun await(done: () -> Boolean) = PassTestHost.awaitClock { done() }

    /**
     * first() throws if no attached list fragment has list id 1, failing the test at once.
     */
    private fun livePage(activity: FragmentActivity): PassListFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<PassListFragment>()
            .first { it.trackedData?.listId == 1 }

    /**
     * The bottom-bar ids name containers; the view that takes the click is each one's
     * tutorial_button, and both !! fail fast when the layout lacks them.
     */
    private fun bottomButton(page: PassListFragment, id: Int): View =
        page.requireView().findViewById<View>(id)!!.findViewById(R.id.tutorial_button)!!

    // The serial numbers of the cards in list order
    private fun cards(page: PassListFragment): List<String> {
        // Only attached children are read, so on a long list these are the visible cards, not all
        // of them.
        val list = page.recyclerView
        // Child order is layout order, so the children are sorted by adapter position to get list
        // order, e.g. children at positions 2, 0, 1 become 0, 1, 2; holders with no bound pass are
        // dropped.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .sortedBy { list.getChildAdapterPosition(it) }
            .mapNotNull { (list.getChildViewHolder(it) as PassListViewHolder).boundPass?.serialNumber }
    }

    private fun importPass(serial: String, name: String) {
        // A store card whose organization name, description, logo text and primary field all equal
        // `name`, with the serial as barcode message, so Alpha, Bravo and Charlie line up with S1,
        // S2 and S3.
        val json = "{\"formatVersion\":1,\"passTypeIdentifier\":\"pass.com.example.sort\",\"serialNumber\":\"$serial\"," +
            "\"teamIdentifier\":\"TEAM\",\"organizationName\":\"$name\",\"description\":\"$name\",\"logoText\":\"$name\"," +
            "\"barcode\":{\"format\":\"PKBarcodeFormatQR\",\"message\":\"$serial\",\"messageEncoding\":\"iso-8859-1\"}," +
            "\"storeCard\":{\"primaryFields\":[{\"key\":\"name\",\"label\":\"NAME\",\"value\":\"$name\"}]}}"
        val file = PassTestHost.pkpass(File(context.cacheDir, "inbox"), "$serial.pkpass", json, false)
        val recorder = PassTestHost.Recorder()
        // The recorder is the import callback; the test waits for it to finish, and a non-null
        // pass means the import succeeded.
        PassWalletManager.getInstance().importPass(file.absolutePath, recorder)
        PassTestHost.await(recorder::isDone)
        assertNotNull(recorder.pass)
    }

    @Test
    fun startsThroughTheApplicationAndShowsTheEmptyListWithSideAndBottomMenus() {
        val activity = launch()
        // The application Robolectric created must be the app's own class from the manifest.
        assertTrue(context is PassWalletApplication)
        await { PassbookController.getInstance().areAllStoresVerified() }

        val live = livePage(activity)
        assertEquals(View.VISIBLE, live.requireView().findViewById<View>(R.id.bottom_buttons)!!.visibility)
        val empty = activity.findViewById<TextView>(R.id.empty_view)!!
        // The empty-list message appears after the list loads, so it is awaited, not read at once.
        await { empty.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.empty_list_message), empty.text.toString())

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        bottomButton(live, R.id.navbar_left_button).performClick()
        // the host draws no frames: run the drawer's slide as a frame's computeScroll would
        await { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        // With no passes the live entry's count reads "0".
        assertEquals("0", activity.findViewById<TextView>(R.id.sidemenu_title_live_indicator)!!.text.toString())
        // True here because the drawer was opened above; closing it is part of the check.
        assertTrue(activity.closeDrawerIfOpen())
    }

    @Test
    fun theSortDialogReordersTheListAsChosen() {
        // This activity, built with no intent, only hosts the app while the stores verify and the
        // passes import.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        await { PassbookController.getInstance().areAllStoresVerified() }
        // Imported out of name order so the A–Z sort has something to reorder.
        importPass("S2", "Bravo")
        importPass("S1", "Alpha")
        importPass("S3", "Charlie")
        // Destroying the first activity before launching makes the second build its list from the
        // three stored passes.
        first.pause().stop().destroy()

        val activity = launch()
        val live = livePage(activity)
        // Waits until all three cards are bound before sorting.
        await { cards(live).size == 3 }

        fun sortBy(option: Int) {
            // the sort button takes one tap per 500 ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            bottomButton(live, R.id.navbar_right_button).performClick()
            await { live.childFragmentManager.fragments.filterIsInstance<SortDialogFragment>().firstOrNull()?.view != null }
            val dialog = live.childFragmentManager.fragments.filterIsInstance<SortDialogFragment>().first().requireView()
            dialog.findViewById<View>(option)!!.performClick()
            dialog.findViewById<View>(R.id.sort_ok)!!.performClick()
        }

        // The first A–Z choice sorts ascending by name: Alpha, Bravo, Charlie.
        sortBy(R.id.sort_group_az)
        await { cards(live) == listOf("S1", "S2", "S3") }

        // Choosing A–Z again flips the order to descending.
        sortBy(R.id.sort_group_az)
        await { cards(live) == listOf("S3", "S2", "S1") }
    }
}
