/*
 * Walks through making a pass from the main screen's add dialog. DeviceCamera shows a drawn
 * picture to the app, and DeviceSurfaceView reports its surface as created once attached. The
 * tests draw a barcode or a plain card into the camera's scene and drive ScanActivity,
 * CreatePassActivity or SimpleConstructorActivity until they finish. Results go back to
 * MainActivity by hand. The scene is static and shared, so it is cleared after each test. Passes
 * are read back from the attached cards of the live page, the one with list id 1.
 */
package com.garvarix.passwallet.ui.camera

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.data.pass.ImportPassRepository
import com.garvarix.passwallet.common.dataobjects.StandardFieldDictionary
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.camera.constructor.simple.SimpleConstructorActivity
import com.garvarix.passwallet.ui.camera.constructor.simple.SimpleConstructorPassFragment
import com.garvarix.passwallet.ui.camera.create.CreatePassActivity
import com.garvarix.passwallet.ui.camera.create.CreatePassFragment
import com.garvarix.passwallet.ui.camera.scan.ScanActivity
import com.garvarix.passwallet.ui.list.PassListFragment
import com.garvarix.passwallet.ui.list.recycler.PassListViewHolder
import com.garvarix.passwallet.ui.main.MainActivity
import com.garvarix.passwallet.ui.main.dialog.ScanDeviceDialogFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Making a pass from the main screen's "+" (ADD PASSES) dialog: from a scanned barcode, from photos of a card. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DeviceCamera::class, DeviceSurfaceView::class])
class MakingPassJobsTest {

    @get:Rule
    val reset = AppReset()

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun deviceHasACamera() {
        // The camera flows check for this feature, so it is switched on before each test.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
    }

    @After
    fun lensSeesNothing() = DeviceCamera.show(null)

    private fun await(done: () -> Boolean) = PassTestHost.awaitClock { done() }

    private fun launch(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until all stores are verified, so every test starts from settled stores.
        await { PassbookController.getInstance().areAllStoresVerified() }
        return main
    }

    /**
     * The live list is the PassListFragment whose tracked list id is 1; first throws if no such
     * fragment is attached.
     */
    private fun livePage(activity: FragmentActivity): PassListFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<PassListFragment>()
            .first { it.trackedData?.listId == 1 }

    /**
     * Reads only cards attached as children of the RecyclerView, so a pass scrolled out of view
     * would be missed. Holders with no bound pass are dropped.
     */
    private fun passes(page: PassListFragment): List<SdkPass> {
        val list = page.recyclerView
        return (0 until list.childCount).mapNotNull { (list.getChildViewHolder(list.getChildAt(it)) as PassListViewHolder).boundPass }
    }

    /**
     * Gathers the header, primary, secondary and auxiliary fields into a key-to-value map, keeping
     * only StandardFieldDictionary entries. For a duplicate key, the later row wins.
     */
    private fun fields(pass: SdkPass): Map<String, String?> {
        val style = pass.pass.styleSpecificData
        return listOf(style.headerFields, style.primaryFields, style.secondaryFields, style.auxiliaryFields)
            .flatMap { it.filterIsInstance<StandardFieldDictionary>() }
            .associate { it.key to it.value }
    }

    // The "+" button, the option, OK
    private fun addPasses(main: MainActivity, option: Int) {
        livePage(main).requireView().findViewById<View>(R.id.navbar_center_button)!!.performClick()
        // The dialog appears after the click, so this waits for its view; single then requires
        // exactly one dialog.
        await { main.supportFragmentManager.fragments.filterIsInstance<ScanDeviceDialogFragment>().firstOrNull()?.view != null }
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<ScanDeviceDialogFragment>().single().requireView()
        dialog.findViewById<View>(option)!!.performClick()
        dialog.findViewById<View>(R.id.scan_ok)!!.performClick()
    }

    private fun picture(width: Int, height: Int, draw: (Bitmap) -> Unit): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.WHITE); draw(it) }

    // "+", "Scan barcode", OK; the camera sees the barcode; the scan's result goes back to the main screen
    private fun scanFromTheAddDialog(main: MainActivity, text: String, format: BarcodeFormat, width: Int, height: Int) {
        addPasses(main, R.id.scan_camera)
        // The add dialog must have started ScanActivity for a result; its intent is reused to
        // build the scan screen.
        val scanRequest = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, scanRequest.intent.component?.className)
        val code = MultiFormatWriter().encode(text, format, width, height)
        DeviceCamera.show(picture(640, 480) { bitmap ->
            for (x in 0 until code.width) for (y in 0 until code.height) {
                // Centres the barcode in a 640 by 480 frame, black modules on white: a 600 by 200
                // matrix starts at x 20, y 140.
                if (code[x, y]) bitmap.setPixel((640 - code.width) / 2 + x, (480 - code.height) / 2 + y, Color.BLACK)
            }
        })
        val screen = Robolectric.buildActivity(ScanActivity::class.java, scanRequest.intent).setup()
        val scan = screen.get()
        // The scan screen finishes itself once it reads a code from the preview frames.
        await { scan.isFinishing }
        screen.pause().stop().destroy()
        // Hands the scan screen's result code and intent to the main screen by hand.
        shadowOf(main).receiveResult(scanRequest.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
    }

    // Front, on to the back, back, done
    private fun takeBothSides(view: View, takeId: Int, resetId: Int) {
        val take = view.findViewById<View>(takeId)!!
        val resetButton = view.findViewById<View>(resetId)!!
        // A solid blue portrait picture serves as both the front and the back.
        DeviceCamera.show(picture(960, 1280) { it.eraseColor(Color.rgb(30, 90, 200)) })
        take.performClick()
        // The reset button shows once the front is taken. The next take moves on to the back and
        // hides the button at once, which the assert checks without waiting.
        await { resetButton.visibility == View.VISIBLE }
        take.performClick()
        assertEquals(View.GONE, resetButton.visibility)
        take.performClick()
        await { resetButton.visibility == View.VISIBLE }
        // The last take, after the back is shown, ends the flow; callers then wait for the
        // activity to finish.
        take.performClick()
    }

    @Test
    fun aScannedBoardingPassBarcodeBecomesABoardingPassWithItsFlightInTheListOnceWhenScannedTwice() {
        // Granted up front, so no permission request interrupts the scan.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val main = launch()
        val bcbp = "M1SMITH/ANNA MS       EQWE7RT CDGAMSKL 1234 045M007C0012 100"
        scanFromTheAddDialog(main, bcbp, BarcodeFormat.PDF_417, 600, 200)

        val live = livePage(main)
        // the app opens the pass it made
        await { live.getDetailsView()?.pass != null }
        main.onBackPressed()
        // Going back must close the details before the second scan.
        await { live.getDetailsView()?.pass == null }
        // the same barcode again: the import hands the app the pass it made (ImportPassRepository.pendingPass)
        val first = ImportPassRepository.pendingPass
        scanFromTheAddDialog(main, bcbp, BarcodeFormat.PDF_417, 600, 200)
        // The second scan is complete once the import hands over a different pending pass object.
        await { ImportPassRepository.pendingPass !== first }
        // There is one pass in store 1 after two scans of the same barcode, so the second scan
        // added no copy.
        assertEquals(1, PassbookController.getInstance().getStoreByType(1).passCount)
        val pass = passes(live).single()
        assertEquals(SdkPass.PassType.BoardingPass, pass.passType)
        val fields = fields(pass)
        // These are the fields the app made from the barcode, keyed flight, origin, destination
        // and seat.
        assertEquals("KL1234", fields["flight"])
        assertEquals("CDG", fields["origin"])
        assertEquals("AMS", fields["destination"])
        assertEquals("7C", fields["seat"])
    }

    @Test
    fun anotherScannedBarcodeOpensThePhotoCardMakerWhichMakesAPassCarryingThatBarcode() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val main = launch()
        // A product barcode rather than a boarding pass, so the app sends it on to the photo card
        // maker.
        scanFromTheAddDialog(main, "4006381333931", BarcodeFormat.EAN_13, 400, 160)

        // The card maker is started as a plain activity and is built here from the same intent.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(CreatePassActivity::class.java.name, started.component?.className)
        val activity = Robolectric.buildActivity(CreatePassActivity::class.java, started).setup().get()
        val view = activity.supportFragmentManager.fragments.filterIsInstance<CreatePassFragment>().single().requireView()
        takeBothSides(view, R.id.create_take_photo, R.id.create_reset_button)
        await { activity.isFinishing }

        val live = livePage(main)
        await { passes(live).isNotEmpty() }
        // The pass that was made carries the scanned text as its barcode message.
        assertEquals("4006381333931", passes(live).single().pass.barcodeMessage)
    }

    @Test
    fun thePhotoCardScreenStaysOpenOnceTheCameraIsAllowedAndTakesBothSides() {
        // No camera permission is granted here, so the screen has to ask for it.
        val main = launch()
        addPasses(main, R.id.take_image)
        val screen = Robolectric.buildActivity(SimpleConstructorActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val activity = screen.get()

        // the system asks for the camera over the screen; the user allows it
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Pausing, granting and resuming mirrors the system dialog covering the screen while the
        // user answers.
        screen.pause()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        screen.resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The screen must stay open once the permission comes back granted.
        assertFalse(activity.isFinishing)

        val view = activity.supportFragmentManager.fragments.filterIsInstance<SimpleConstructorPassFragment>().single().requireView()
        takeBothSides(view, R.id.constructor_simple_take_photo, R.id.constructor_simple_reset_button)
        await { activity.isFinishing }

        val live = livePage(main)
        await { passes(live).isNotEmpty() }
        // Identifies the pass as one made by this maker through its createType value.
        assertEquals(2, passes(live).single().pass.createType)
    }
}
