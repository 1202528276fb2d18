/*
 * Turns off the storage permission help setting, then starts the activity's storage scan.
 */
package com.garvarix.passwallet.ui.main

import com.garvarix.passwallet.common.Settings

internal class ScanDeviceConfirmAction(private val activity: MainActivity) : Function0<Unit> {
  override fun invoke() {
    Settings.getInstance()
      .setStoragePermissionHelp(false)

    activity.startStorageScan()
  }
}
