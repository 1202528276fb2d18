/*
 * Passes the backup source type the user picked to the fragment's onBackupSourceChosen, without
 * checking or changing it.
 */
package com.garvarix.passwallet.ui.settings

internal class SettingsFragmentSetListenersClosure5x1(private val fragment: SettingsFragment) :
    Function1<String, Unit> {

    override fun invoke(type: String) {
        onTypeSelected(type)
    }

    private fun onTypeSelected(type: String) {
        fragment.onBackupSourceChosen(type)
    }
}
