/*
 * Routes the option picked in the scan-device dialog to the matching import path on the main
 * activity. The dialog is always dismissed first. The storage and Gmail choices then store a
 * ScanData carrying the selected flag as the pending import before starting. Storage requests read
 * permission with request code 3 and passes ScanDeviceConfirmAction as the follow-up.
 */
package com.garvarix.passwallet.ui.main

import com.garvarix.passwallet.ui.camera.constructor.simple.SimpleConstructorActivity
import com.garvarix.passwallet.ui.camera.scan.ScanPdf
import com.garvarix.passwallet.ui.main.dialog.ScanDeviceDialogFragment
import com.garvarix.passwallet.ui.main.dialog.ScanDeviceDialogFragment.ScanType
import com.garvarix.passwallet.utils.requestPermissionsThen
import scan.ScanData

internal class ScanDeviceTypeHandler(
  private val dialog: ScanDeviceDialogFragment,
  private val activity: MainActivity
) : Function2<ScanType, Boolean, Unit> {

  override fun invoke(type: ScanType, selected: Boolean) {
    dialog.dismiss()
    when (type) {
      ScanType.ALL_STORAGE -> {
        // The pending import is stored before the permission request, with false and the dialog's
        // selected flag.
        activity.pendingImport = ScanData(false, selected)
        requestPermissionsThen(
          activity,
          activity,
          arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
          3,
          ScanDeviceConfirmAction(activity)
        )
      }
      ScanType.GMAIL -> {
        // GmailScanHandler passes pendingImport to loadNewMessages once authorized and then clears
        // it, so it must be set before scanGmail.
        activity.pendingImport = ScanData(false, selected)
        activity.scanGmail()
      }
      ScanType.TAKE_IMAGE_CARD -> {
        activity.startActivity(SimpleConstructorActivity.createIntent(activity))
      }
      // The result comes back under request code 467, and the activity has to match this code.
      ScanType.SCAN_PDF_IMAGE -> {
        activity.startActivityForResult(
          ScanPdf.createIntent(activity),
          467
        )
      }
      ScanType.CONSTRUCTOR -> activity.startConstructor()
      else -> activity.scanCode()
    }
  }
}
