/*
 * Confirm-dialog callback that only dismisses the dialog and leaves every setting unchanged. It is
 * an object because it holds no state.
 */
package com.garvarix.passwallet.ui.settings

import app.dialog2.ConfirmDialogFragment

internal object SettingsFragmentSetListenersClosure1x2 : Function1<ConfirmDialogFragment, Unit> {

    override fun invoke(dialog: ConfirmDialogFragment) {
        dismissDialog(dialog)
    }

    private fun dismissDialog(dialog: ConfirmDialogFragment) {
        dialog.dismiss()
    }
}
