/*
 * Turns off the camera permission help setting, then starts the scan activity for a result under
 * request code 457.
 */
package com.garvarix.passwallet.ui.main

import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.camera.scan.ScanActivity

internal class ScanCodeAction(private val activity: MainActivity) : Function0<Unit> {
  override fun invoke() {
    Settings.getInstance()
      .setCameraPermissionHelp(false)

    activity.startActivityForResult(
      ScanActivity.createIntent(activity),
      457
    )
  }
}
