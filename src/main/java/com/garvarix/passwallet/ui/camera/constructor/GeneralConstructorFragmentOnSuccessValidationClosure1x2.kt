/*
 * Stateless single instance that just dismisses the confirm dialog it is given.
 */
package com.garvarix.passwallet.ui.camera.constructor

import app.dialog2.ConfirmDialogFragment

internal object GeneralConstructorFragmentOnSuccessValidationClosure1x2 : (ConfirmDialogFragment) -> Unit {
    override fun invoke(dialog: ConfirmDialogFragment) {
        dialog.dismiss()
    }
}
