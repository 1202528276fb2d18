/*
 * Theme list callback. When an item index is picked, it closes the SelectThemeDialog first and
 * then asks the fragment to apply the theme at that index.
 */
package com.garvarix.passwallet.ui.settings

import com.garvarix.passwallet.ui.main.dialog.SelectThemeDialog

internal class SettingsFragmentSetListenersClosure3x1x1(private val dialog: SelectThemeDialog,
                                   private val fragment: SettingsFragment) :
    Function1<Int, Unit> {

    override fun invoke(itemSelected: Int) {
        onItemSelected(itemSelected)
    }

    private fun onItemSelected(itemSelected: Int) {
        dialog.dismiss()
        fragment.applyThemeOf(itemSelected)
    }
}
