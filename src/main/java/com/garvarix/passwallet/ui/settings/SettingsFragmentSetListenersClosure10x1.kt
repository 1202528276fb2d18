/*
 * On the fragment, clears the pending sync, checks the beacon checkbox, then turns on Bluetooth
 * sync, in that order.
 */
package com.garvarix.passwallet.ui.settings

internal class SettingsFragmentSetListenersClosure10x1(private val fragment: SettingsFragment) : Function0<Unit> {

    override fun invoke() {
        fragment.setPendingSync(null)
        fragment.getBeaconCheckboxOf().isChecked = true
        fragment.enableBluetoothSync()
    }
}
