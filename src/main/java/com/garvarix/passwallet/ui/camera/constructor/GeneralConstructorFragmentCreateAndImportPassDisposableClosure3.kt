/*
 * Routes any pass-creation failure to the fragment's onCreatePassError handler.
 */
package com.garvarix.passwallet.ui.camera.constructor

internal class GeneralConstructorFragmentCreateAndImportPassDisposableClosure3(
    private val fragment: GeneralConstructorFragment
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        fragment.onCreatePassError(error)
    }
}
