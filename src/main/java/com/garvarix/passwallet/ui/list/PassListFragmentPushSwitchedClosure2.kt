/*
 * Dialog button handler that only dismisses the ConfirmDialogFragment it is given.
 */
package com.garvarix.passwallet.ui.list

import app.dialog2.ConfirmDialogFragment

internal object PassListFragmentPushSwitchedClosure2 : (ConfirmDialogFragment) -> Unit {
    override fun invoke(dialog: ConfirmDialogFragment) {
        dialog.dismiss()
    }
}
