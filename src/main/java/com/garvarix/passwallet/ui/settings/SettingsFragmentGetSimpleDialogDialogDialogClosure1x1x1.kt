/*
 * Wraps a no-argument action as a MaterialDialog button callback. The dialog passed in is ignored
 * and the action is simply invoked.
 */
package com.garvarix.passwallet.ui.settings

import com.afollestad.materialdialogs.MaterialDialog

internal class SettingsFragmentGetSimpleDialogDialogDialogClosure1x1x1(private val action: () -> Unit) :
    Function1<MaterialDialog, Unit> {

    override fun invoke(dialog: MaterialDialog) {
        onButtonClicked(dialog)
    }

    private fun onButtonClicked(dialog: MaterialDialog) {
        action.invoke()
    }
}
