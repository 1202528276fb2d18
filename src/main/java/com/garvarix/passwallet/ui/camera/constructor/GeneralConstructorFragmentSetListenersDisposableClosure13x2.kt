/*
 * Passes a validation Throwable on to the fragment's onValidationError handler.
 */
package com.garvarix.passwallet.ui.camera.constructor

internal class GeneralConstructorFragmentSetListenersDisposableClosure13x2(
    private val fragment: GeneralConstructorFragment
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        fragment.onValidationError(error)
    }
}
