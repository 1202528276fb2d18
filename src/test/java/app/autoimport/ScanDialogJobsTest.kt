/*
 * Drives the device scan as a user does: launches MainActivity with storage read permission, waits
 * for the stores to be verified and any scan started at launch to end, then places two pass files
 * and a broken one under the first storage root. It taps the list's centre navbar button until the
 * scan dialog has a view, picks the all-storage option and confirms, then waits until store 1
 * holds two passes and the broken file is on the ignore list, and checks both serial numbers.
 */
package app.autoimport

import android.Manifest
import android.content.Intent
import android.view.View
import app.canvas.PassHelper
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.list.PassListFragment
import com.garvarix.passwallet.ui.main.MainActivity
import com.garvarix.passwallet.ui.main.dialog.ScanDeviceDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** "Scan device" from the main screen's + button: the dialog's all-storage scan. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanDialogJobsTest {

    @get:Rule
    val reset = AppReset()

    private val context = RuntimeEnvironment.getApplication()

    private fun await(done: () -> Boolean) = PassTestHost.awaitClock { done() }

    @Test
    fun theAllStorageScanImportsThePassFilesOfEveryFolderAndIgnoresABrokenOne() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        await { PassbookController.getInstance().areAllStoresVerified() }
        val engine = AutoImportEngine.getInstance()
        // Files are seeded only after a launch scan has ended, so that scan cannot be the one that
        // imports them.
        await { !engine.scanTask.isRunning && engine.openPasses().isEmpty() }
        val root = File(PassHelper.getStorageRoots(false)[0])
        PassTestHost.pkpass(File(root, "Download"), "a.pkpass", PassTestHost.passJson("S1", "Alice"), false)
        PassTestHost.pkpass(File(root, "Documents/vouchers"), "b.pkpass", PassTestHost.passJson("S2", "Bob"), false)
        val broken = File(root, "Download/broken.pkpass").apply { writeText("not a pass") }

        // The PassListFragment whose tracked list id is 1 supplies the button; other list
        // fragments may be attached too.
        val live = activity.supportFragmentManager.fragments.filterIsInstance<PassListFragment>()
            .first { it.trackedData?.listId == 1 }
        val plus = live.requireView().findViewById<View>(R.id.navbar_center_button)!!
        // Clicking inside the wait retries the tap until the dialog exists and its view has been
        // created.
        await {
            plus.performClick()
            activity.supportFragmentManager.fragments.filterIsInstance<ScanDeviceDialogFragment>().firstOrNull()?.view != null
        }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ScanDeviceDialogFragment>().first().requireView()
        dialog.findViewById<View>(R.id.scan_all)!!.performClick()
        dialog.findViewById<View>(R.id.scan_ok)!!.performClick()

        await {
            PassStore.getStore(1).passCount == 2 &&
                Settings.getInstance().passDeviceScanIgnoreList.contains(broken.absolutePath)
        }
        // Serials are compared as a set, so the store's order does not matter.
        assertEquals(setOf("S1", "S2"), (0 until 2).map { PassStore.getStore(1).getPass(it).serialNumber }.toSet())
    }
}
