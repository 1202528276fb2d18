/*
 * Passes the selected scan option value unchanged to the fragment's applyScanOption.
 */
package com.garvarix.passwallet.ui.settings

internal class SettingsFragmentSetListenersClosure4x1(private val fragment: SettingsFragment) :
    Function1<Int, Unit> {

    override fun invoke(value: Int) {
        fragment.applyScanOption(value)
    }
}
