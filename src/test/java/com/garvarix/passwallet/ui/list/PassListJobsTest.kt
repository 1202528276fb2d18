/*
 * Drives MainActivity under Robolectric as the launcher starts it. startWithPasses imports passes
 * through PassWalletManager while a first activity runs, destroys that activity, and launches a
 * new one, so the list loads from storage. The helpers read the serials bound to the
 * RecyclerView's visible cards, open a pass's details by clicking its card, and decode barcode
 * bitmaps with ZXing. The tests cover the live and archive split, the details screen with its
 * barcode and flip, delete and archive from the details menu, filtering by a tag, switching push
 * off against a local web service, and the location rationale coming back.
 */
package com.garvarix.passwallet.ui.list

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.dialog2.ConfirmDialogFragment
import barcode.BarcodeFragment
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.data.tags.TagsManager
import com.garvarix.passwallet.sdk.PassWalletManager
import com.garvarix.passwallet.sdk.datatype.SortOrder
import com.garvarix.passwallet.ui.list.details.EasyFlipView
import com.garvarix.passwallet.ui.list.details.PassDetailsView
import com.garvarix.passwallet.ui.list.recycler.PassListViewHolder
import com.garvarix.passwallet.ui.main.MainActivity
import com.garvarix.passwallet.ui.main.dialog.TagsDialogFragment
import androidx.appcompat.widget.SwitchCompat
import localserver.PassWebServiceServer
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.time.Duration

/** The pass list and its details, from the launcher as Android starts it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PassListJobsTest {

    @get:Rule
    val reset = AppReset()

    private val context = RuntimeEnvironment.getApplication()

    /**
     * The webService text goes in unchanged after serialNumber, so any non-empty value must end
     * with a comma to keep the JSON valid. Each serial gets its own passTypeIdentifier, a barcode
     * message "MSG-" plus the serial, and a back field "Back of" plus the name; the tests check
     * these.
     */
    private fun passJson(serial: String, name: String, webService: String = "") =
        "{\"formatVersion\":1,\"passTypeIdentifier\":\"pass.com.example.list.$serial\",\"serialNumber\":\"$serial\",$webService" +
            "\"teamIdentifier\":\"TEAM\",\"organizationName\":\"Example Org\",\"description\":\"$name\"," +
            "\"backgroundColor\":\"rgb(20, 60, 120)\",\"foregroundColor\":\"rgb(255, 255, 255)\",\"labelColor\":\"rgb(200, 200, 200)\"," +
            "\"barcode\":{\"format\":\"PKBarcodeFormatQR\",\"message\":\"MSG-$serial\",\"messageEncoding\":\"iso-8859-1\"}," +
            "\"storeCard\":{\"primaryFields\":[{\"key\":\"member\",\"label\":\"MEMBER\",\"value\":\"$name\"}]," +
            "\"backFields\":[{\"key\":\"terms\",\"label\":\"TERMS\",\"value\":\"Back of $name\"}]}}"

    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, MainActivity::class.java.name)
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Starts the launcher and imports the passes through the app's own import, then starts it again. */
    private fun startWithPasses(vararg serials: String, webService: String = ""): MainActivity {
        // The first activity is only there for the imports, which wait until every store is
        // verified.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        PassTestHost.await { PassbookController.getInstance().areAllStoresVerified() }
        val inbox = File(context.cacheDir, "inbox")
        serials.forEach { serial ->
            val file = PassTestHost.pkpass(inbox, "$serial.pkpass", passJson(serial, "Card $serial", webService), false)
            val recorder = PassTestHost.Recorder()
            PassWalletManager.getInstance().importPass(file.absolutePath, recorder)
            PassTestHost.await(recorder::isDone)
            // A missing pass fails the test, with the recorder's error as the message.
            assertNotNull("import: ${recorder.error}", recorder.pass)
        }
        // Destroying the first activity before launching makes the returned activity load the
        // stored passes from scratch.
        first.pause().stop().destroy()
        return launch()
    }

    private fun idle(millis: Long = 50) {
        // Advances the main looper's clock by millis (50 by default) and runs whatever work falls
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Each poll first idles the main looper for 50 ms, so main-thread work moves forward while
     * PassTestHost.await waits for the condition.
     */
    private fun await(done: () -> Boolean) = PassTestHost.await {
        idle()
        done()
    }

    /**
     * Picks the list page whose tracked list id equals store and which has no custom filter. first
     * throws NoSuchElementException when no such page exists.
     */
    private fun page(activity: FragmentActivity, store: Int): PassListFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<PassListFragment>()
            .first { it.trackedData?.listId == store && it.trackedData?.customFilter == null }

    /**
     * Only the children laid out in the RecyclerView are read, so this reflects what is on screen
     * rather than the store. Holders with no bound pass are skipped, and the serials are sorted so
     * the comparisons do not depend on order.
     */
    private fun cards(fragment: PassListFragment): List<String> {
        val list = fragment.recyclerView
        return (0 until list.childCount).mapNotNull {
            (list.getChildViewHolder(list.getChildAt(it)) as PassListViewHolder).boundPass?.serialNumber
        }.sorted()
    }

    /**
     * The card must be laid out, or first throws. The click only counts once the details view
     * shows that same serial.
     */
    private fun openDetails(fragment: PassListFragment, serial: String): PassDetailsView {
        val list = fragment.recyclerView
        val card = (0 until list.childCount).map { list.getChildAt(it) }
            .first { (list.getChildViewHolder(it) as PassListViewHolder).boundPass?.serialNumber == serial }
        card.performClick()
        await { fragment.getDetailsView()?.pass?.serialNumber == serial }
        return fragment.getDetailsView()!!
    }

    private fun <T : Fragment> shown(manager: androidx.fragment.app.FragmentManager, type: Class<T>): T? =
        manager.fragments.filterIsInstance(type).firstOrNull()

    /**
     * The bitmap's ARGB pixels become a luminance source that ZXing binarizes and decodes. If no
     * code is found, decode throws and the test fails.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    fun storedPassesShowAsCardsInTheLiveListAndArchivedOnesOnTheArchivePage() {
        // All three passes go into the live store; A1 is then moved to store 2 before a new
        // activity launches, which should show two live cards and one archived card.
        startWithPasses("L1", "L2", "A1")
        val live = PassStore.getStore(1)
        val archived = (0 until live.passCount).map { live.getPass(it) }.first { it.serialNumber == "A1" }
        PassStore.movePassToStore(archived, 2)

        val activity = launch()
        await { cards(page(activity, 1)).size == 2 && cards(page(activity, 2)).size == 1 }

        assertEquals(listOf("L1", "L2"), cards(page(activity, 1)))
        assertEquals(listOf("A1"), cards(page(activity, 2)))
    }

    @Test
    fun tappingACardOpensItsDetailsWithBarcodeFieldsAndBackFieldsAndFlips() {
        val activity = startWithPasses("D1")
        val fragment = page(activity, 1)
        await { cards(fragment) == listOf("D1") }

        val details = openDetails(fragment, "D1")
        val front = details.findViewById<ImageView>(R.id.details_front_image_view)!!
        // The front image counts as drawn once its drawable is a BitmapDrawable, and the back is
        // checked through the HTML the WebView was given.
        await { front.drawable is BitmapDrawable }
        val back = details.findViewById<WebView>(R.id.details_back_text_view)!!
        await { shadowOf(back).lastLoadDataWithBaseURL?.data?.contains("Back of Card D1") == true }

        details.dispatchAction(PassDetailsView.Action.Barcode)
        await { shown(fragment.childFragmentManager, BarcodeFragment::class.java)?.view != null }
        val barcode = shown(fragment.childFragmentManager, BarcodeFragment::class.java)!!
        val image = barcode.requireView().findViewById<ImageView>(R.id.barcode_image)!!.drawable as BitmapDrawable
        // The barcode image must decode back to the pass's barcode message.
        assertEquals("MSG-D1", decode(image.bitmap))
        barcode.dismiss()

        val flip = details.findViewById<EasyFlipView>(R.id.details_flip_view)!!
        assertTrue(flip.isFrontSide)
        fragment.detailsMenuView.findViewById<View>(R.id.detail_flip)!!.findViewById<View>(R.id.tutorial_button)!!.performClick()
        // The extra second of idling lets the flip finish before its side is checked.
        idle(1000)
        assertTrue(flip.isBackSide)
        assertEquals(View.VISIBLE, flip.getChildAt(0).visibility)
    }

    @Test
    fun deleteAndArchiveFromTheDetailsMenuAskFirstAndTheListFollows() {
        val activity = startWithPasses("X1", "X2", "X3")
        val live = page(activity, 1)
        await { cards(live).size == 3 }

        openDetails(live, "X1")
        // Delete asks first: the list changes only after the dialog's positive button is clicked.
        live.detailsMenuView.findViewById<View>(R.id.detail_delete)!!.findViewById<View>(R.id.tutorial_button)!!.performClick()
        await { shown(live.childFragmentManager, ConfirmDialogFragment::class.java)?.view != null }
        shown(live.childFragmentManager, ConfirmDialogFragment::class.java)!!.requireView()
            .findViewById<Button>(R.id.positive)!!.performClick()
        await { cards(live) == listOf("X2", "X3") }
        assertEquals(2, PassStore.getStore(1).passCount)

        openDetails(live, "X2")
        live.detailsMenuView.findViewById<View>(R.id.detail_archive_live)!!.findViewById<View>(R.id.tutorial_button)!!.performClick()
        // Archive is waited on through store 2's count, with no dialog clicked; going back then
        // closes the details, after which both lists must follow.
        await { PassStore.getStore(2).passCount == 1 }
        activity.onBackPressed()
        await { cards(live) == listOf("X3") && cards(page(activity, 2)) == listOf("X2") }
    }

    @Test
    fun aTagAddedFromTheDetailsFiltersTheList() {
        val activity = startWithPasses("T1", "T2")
        val live = page(activity, 1)
        await { cards(live).size == 2 }

        val details = openDetails(live, "T1")
        details.dispatchAction(PassDetailsView.Action.AddTag)
        // The tags dialog is found in the list page's parent manager, not in the page's child
        // manager.
        await { shown(live.parentFragmentManager, TagsDialogFragment::class.java)?.view != null }
        val dialog = shown(live.parentFragmentManager, TagsDialogFragment::class.java)!!.requireView()
        dialog.findViewById<EditText>(R.id.tags_edit_text)!!.setText("Gym")
        dialog.findViewById<Button>(R.id.tags_ok)!!.performClick()
        // The new tag is found by its title, because filtering needs its id.
        val tag = TagsManager.getTags().first { it.title == "Gym" }
        await { details.findViewById<com.google.android.material.chip.ChipGroup>(R.id.details_tags_group)!!.childCount == 1 }

        activity.onBackPressed()
        idle(1000)
        // Sorting with the tag's id filters the list, so only the tagged pass should be left.
        live.sortPasses(SortOrder.SORT_ALPHA_ASC, tag.id)
        await { cards(live) == listOf("T1") }
        assertFalse(cards(live).contains("T2"))
    }

    @Test
    fun switchingPushOffInTheDetailsUnregistersThePassAtItsWebService() {
        val served = File(context.cacheDir, "served")
        // start(0) lets the server pick a free port, and server.url carries it into the pass JSON.
        val server = PassWebServiceServer(served).apply { start(0) }
        try {
            val webService = "\"webServiceURL\":\"${server.url}\",\"authenticationToken\":\"vxwxd7J8AlNNFPS8k0a0FfUFtq0ewzFdc\","
            // The same pass is also put in the served folder, so the server has a copy under the
            // web service.
            PassTestHost.pkpass(served, "W1.pkpass", passJson("W1", "Card W1", webService), false)
            val activity = startWithPasses("W1", webService = webService)
            // Registration happens during import; the test waits until the server holds one
            // registration and the stored pass is marked registered.
            await { server.registrations.size == 1 && PassStore.getStore(1).getPass(0).isPushRegistered }
            val live = page(activity, 1)
            await { cards(live) == listOf("W1") }

            // Turning the switch off must remove the registration at the server and clear the
            // pass's push flag.
            openDetails(live, "W1").findViewById<SwitchCompat>(R.id.toggle_push)!!.performClick()

            await { server.registrations.isEmpty() }
            assertFalse(PassStore.getStore(1).getPass(0).isPushEnabled)
        } finally {
            server.stop()
        }
    }

    @Test
    fun theLocationRationaleClosedWithBackComesAgainForTheNextPassWithPlaces() {
        // With the rationale flag set for fine location, opening a pass with locations shows the
        // rationale dialog. The webService parameter is reused here to put a locations array into
        // the JSON.
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        val activity = startWithPasses("G1", "G2", webService = "\"locations\":[{\"latitude\":51.5,\"longitude\":-0.12}],")
        val live = page(activity, 1)
        await { cards(live).size == 2 }
        val rationales = { activity.supportFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>() }

        openDetails(live, "G1")
        await { rationales().singleOrNull()?.view != null }
        // The rationale is closed with back, not with one of its buttons. The test then closes the
        // details and checks that the next pass with places asks again.
        rationales().single().requireDialog().onBackPressed()
        await { rationales().isEmpty() }
        activity.onBackPressed()
        idle(1000)

        openDetails(live, "G2")
        await { rationales().singleOrNull()?.view != null }
    }
}
