/*
 * Commits a chosen device scan option. It turns off the storage-permission help flag, stores
 * devicePassScan in settings, and clears the fragment's pending scan option.
 */
package com.garvarix.passwallet.ui.settings

import com.garvarix.passwallet.common.Settings

internal class SettingsFragmentScanChangedClosure(private val settings: Settings, private val devicePassScan: Int, private val fragment: SettingsFragment) :
    Function0<Unit> {

    override fun invoke() {
        settings.isStoragePermissionHelp = false
        settings.passDeviceScan = devicePassScan
        fragment.setPendingScanOption(null)
    }
}
