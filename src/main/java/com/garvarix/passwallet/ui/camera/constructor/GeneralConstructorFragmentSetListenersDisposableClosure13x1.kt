/*
 * Receives the list of validation errors but ignores it, and always asks the fragment to show its
 * confirm dialog.
 */
package com.garvarix.passwallet.ui.camera.constructor

import com.garvarix.passwallet.utils.validator.DataValidationError

internal class GeneralConstructorFragmentSetListenersDisposableClosure13x1(
    private val fragment: GeneralConstructorFragment
) : (List<DataValidationError>) -> Unit {
    override fun invoke(errors: List<DataValidationError>) {
        fragment.showConfirmDialog()
    }
}
