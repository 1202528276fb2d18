/*
 * Checks that the open main screen follows events: a pass opened from a file manager shows in the
 * live list and opens its details, pkpass links are offered to MainActivity, sharing hands over
 * the stored pass file, and the full-screen barcode shows its message. `launch` returns the
 * activity controller only after the stores are verified, so `openFromFileManager` can send a new
 * intent to the running activity. `launchWithPasses` imports passes that way one at a time, then
 * restarts the activity; `openDetails` expects the given pass to be the only card.
 */
package com.garvarix.passwallet.ui.main

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import barcode.BarcodeFragment
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.ui.list.PassListFragment
import com.garvarix.passwallet.ui.list.details.PassDetailsView
import com.garvarix.passwallet.ui.list.recycler.PassListViewHolder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileInputStream

/** The main screen follows what happens while it is open: passes added, shared, shown; links offered to it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenUpdatesJobsTest {

    @get:Rule
    val reset = AppReset()

    private val context = RuntimeEnvironment.getApplication()

    private fun launch(): ActivityController<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, MainActivity::class.java.name)
        // Every test starts only after all stores are verified.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        await { PassbookController.getInstance().areAllStoresVerified() }
        return controller
    }

    // A file manager opens the pass with the app: Android hands it to the running activity (singleTask)
    private fun openFromFileManager(controller: ActivityController<MainActivity>, serial: String) {
        val file = PassTestHost.pkpass(File(context.cacheDir, "inbox"), "$serial.pkpass",
            PassTestHost.passJson(serial, "Card $serial"), false)
        // newIntent delivers the VIEW intent to the existing activity instead of building a new
        // one.
        controller.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.apple.pkpass"))
    }

    /** Imports the passes while the app runs, then starts it again from the launcher. */
    private fun launchWithPasses(vararg serials: String): MainActivity {
        val first = launch()
        serials.forEach { serial ->
            openFromFileManager(first, serial)
            // Waits until store 1 holds a pass with this serial, so the next serial is opened only
            // after the previous one was imported.
            await { (0 until PassStore.getStore(1).passCount).any { PassStore.getStore(1).getPass(it).serialNumber == serial } }
        }
        // Destroying and relaunching makes the returned activity build its list from the stored
        // passes.
        first.pause().stop().destroy()
        return launch().get()
    }

    private fun await(done: () -> Boolean) = PassTestHost.awaitClock { done() }

    private fun livePage(activity: FragmentActivity): PassListFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<PassListFragment>()
            .first { it.trackedData?.listId == 1 }

    /**
     * Unlike an order check, the serials are sorted alphabetically, so this compares which cards
     * are shown, not their order.
     */
    private fun cards(page: PassListFragment): List<String> {
        val list = page.recyclerView
        return (0 until list.childCount).mapNotNull {
            (list.getChildViewHolder(list.getChildAt(it)) as PassListViewHolder).boundPass?.serialNumber
        }.sorted()
    }

    /**
     * Precondition: `serial` is the only card, so child 0 is the one clicked; the wait ends once
     * the details view shows that pass.
     */
    private fun openDetails(page: PassListFragment, serial: String): PassDetailsView {
        await { cards(page) == listOf(serial) }
        page.recyclerView.getChildAt(0).performClick()
        await { page.getDetailsView()?.pass?.serialNumber == serial }
        return page.getDetailsView()!!
    }

    @Test
    fun aPassOpenedWhileTheMainScreenIsOpenShowsInTheLiveListAndOpens() {
        val controller = launch()
        val activity = controller.get()
        val empty = activity.findViewById<TextView>(R.id.empty_view)!!
        await { empty.visibility == View.VISIBLE }

        openFromFileManager(controller, "N1")

        val live = livePage(activity)
        // Both conditions must hold together: the card appears and its details open.
        await { cards(live) == listOf("N1") && live.getDetailsView()?.pass?.serialNumber == "N1" }
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun aLinkToAPassInABrowserOrAMailIsOfferedToTheApp() {
        // Each link scheme, https, http and content, with the pkpass type and BROWSABLE category,
        // must resolve to MainActivity from the manifest.
        for (link in listOf("https://example.com/x.pkpass", "http://example.com/x.pkpass", "content://mail.attachments/7")) {
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link), "application/vnd.apple.pkpass")
                .addCategory(Intent.CATEGORY_BROWSABLE)
            val found = context.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.name }
            // On failure the message lists the intent and the activities it did resolve to.
            assertTrue("$intent: $found", found.contains(MainActivity::class.java.name))
        }
    }

    @Test
    fun sharingAPassGivesTheOtherAppThePassFile() {
        val activity = launchWithPasses("S1")
        val live = livePage(activity)
        openDetails(live, "S1")

        live.detailsMenuView.findViewById<View>(R.id.detail_share)!!.findViewById<View>(R.id.tutorial_button)!!.performClick()
        var chooser: Intent? = null
        // nextStartedActivity removes and returns the oldest started intent, or null, so this
        // polls until the share chooser is started.
        await { chooser = shadowOf(activity).nextStartedActivity; chooser != null }
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and that intent carries the
        // file's URI in EXTRA_STREAM.
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!

        // Reads the shared URI through the content resolver, as the receiving app would, and
        // compares it byte for byte with the stored pass file, the only pass in store 1.
        val shared = context.contentResolver.openFileDescriptor(uri, "r")!!.use { FileInputStream(it.fileDescriptor).readBytes() }
        assertArrayEquals(File(PassStore.getStore(1).getPass(0).pkpassPath).readBytes(), shared)
    }

    @Test
    fun theFullScreenBarcodeShowsItsMessageWhenThePassHasNoAltText() {
        val activity = launchWithPasses("B1")
        val live = livePage(activity)
        val details = openDetails(live, "B1")

        // The barcode action opens a BarcodeFragment as a child of the list page, awaited until
        // its view exists.
        details.dispatchAction(PassDetailsView.Action.Barcode)
        await { live.childFragmentManager.fragments.filterIsInstance<BarcodeFragment>().firstOrNull()?.view != null }
        val barcode = live.childFragmentManager.fragments.filterIsInstance<BarcodeFragment>().first()
        // The text expected is the barcode message of the B1 pass built by PassTestHost.passJson.
        assertEquals("MSG-B1", barcode.requireView().findViewById<TextView>(R.id.barcode_text)!!.text.toString())
    }
}
