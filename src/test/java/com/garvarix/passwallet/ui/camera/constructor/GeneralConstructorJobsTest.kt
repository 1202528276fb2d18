/*
 * Runs GeneralConstructorFragment inside a ConstructorActivity built by Robolectric from its own
 * intent. Pressing Create on an empty form must show an error dialog with one bullet line per
 * error. The barcode button must start ScanActivity for a result once the camera permission is
 * granted. Editing an imported store card whose back field has an empty label must keep that
 * field's value after the pass is saved.
 */
package com.garvarix.passwallet.ui.camera.constructor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import app.dialog2.ConfirmDialogFragment
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.dataobjects.StandardFieldDictionary
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.camera.scan.ScanActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The pass constructor's main screen. */
@RunWith(RobolectricTestRunner::class)
class GeneralConstructorJobsTest {

    @get:Rule
    val reset = AppReset()

    private val context = RuntimeEnvironment.getApplication()

    // The constructor screen as its intent opens it, with the pass to edit if any
    private fun openConstructor(pass: SdkPass? = null): GeneralConstructorFragment {
        // The pass is the one to edit, or null for a new one. setup drives the activity up to
        // resumed.
        val intent = ConstructorActivity.createIntent(context, null, null, pass)
        val activity = Robolectric.buildActivity(ConstructorActivity::class.java, intent).setup().get()
        // Idling the main looper for one second runs delayed work, so the fragment is in place.
        // single() fails the test if there is no fragment or more than one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity.supportFragmentManager.fragments.filterIsInstance<GeneralConstructorFragment>().single()
    }

    @Test
    fun createWithEmptyFieldsShowsTheValidationErrorsInsteadOfCreatingThePass() {
        val fragment = openConstructor()

        fragment.requireView().findViewById<android.view.View>(R.id.constructor_create_btn)!!.performClick()
        // idle runs the work posted by the click, so the dialog is added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = fragment.childFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().single()
        val title = dialog.requireView().findViewById<TextView>(R.id.title)!!.text.toString()
        val content = dialog.requireView().findViewById<TextView>(R.id.content)!!.text.toString()
        assertEquals(context.getString(R.string.constructor_error_dialog_title), title)
        // The empty form gives three lines, and each must start with a bullet and a space.
        assertEquals(3, content.lines().size)
        assertEquals(true, content.lines().all { it.startsWith("\u2022 ") })
    }

    @Test
    fun theBarcodeButtonOpensTheScannerOnceTheCameraIsAllowed() {
        val fragment = openConstructor()
        val activity = fragment.requireActivity()

        fragment.requireView().findViewById<android.view.View>(R.id.btn_barcode)!!.performClick()
        // the system asks for the camera; the user allows it
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()

        // The scanner must have been started for a result, not with a plain startActivity.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, started.intent.component?.className)
    }

    @Test
    fun editingACardKeepsItsBackFieldThatHasNoLabel() {
        // A store card with one primary field and one back field whose label is an empty string;
        // that field is the one the test checks after saving.
        val json = "{\"formatVersion\":1,\"passTypeIdentifier\":\"pass.com.example.made\",\"serialNumber\":\"M1\"," +
            "\"teamIdentifier\":\"TEAM\",\"organizationName\":\"Gym\",\"description\":\"Gym\",\"logoText\":\"Gym\"," +
            "\"storeCard\":{\"primaryFields\":[{\"key\":\"primarytext\",\"label\":\"Member\",\"value\":\"Jane Doe\"}]," +
            "\"backFields\":[{\"key\":\"backfield\",\"label\":\"\",\"value\":\"Member since 2019\"}]}}"
        val recorder = PassTestHost.Recorder()
        // The pkpass is written into the cache inbox and imported through the SDK, and the
        // recorder is awaited before the constructor opens.
        PassTestHost.start().importPass(PassTestHost.pkpass(File(context.cacheDir, "inbox"), "M1.pkpass", json, false).absolutePath, recorder)
        PassTestHost.await(recorder::isDone)

        // the details menu's edit opens the constructor with the pass; Create saves it again
        val fragment = openConstructor(recorder.pass)
        val activity = fragment.requireActivity()
        fragment.requireView().findViewById<android.view.View>(R.id.constructor_create_btn)!!.performClick()
        // Create shows a confirmation dialog; the test waits for its view, confirms, and waits for
        // the activity to finish before reading the store.
        PassTestHost.await { fragment.childFragmentManager.fragments.any { it is ConfirmDialogFragment && it.view != null } }
        fragment.childFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().single().requireView()
            .findViewById<android.view.View>(R.id.positive)!!.performClick()
        PassTestHost.await { activity.isFinishing }

        val saved = PassStore.findPassByIdentifiersInAllStores("M1", "pass.com.example.made")!!
        // The back fields are cast to StandardFieldDictionary to read their values.
        assertEquals(listOf("Member since 2019"), saved.styleSpecificData.backFields.map { (it as StandardFieldDictionary).value })
    }
}
