/*
 * Forwards a successfully imported SdkPass to the fragment's onPassImported handler.
 */
package com.garvarix.passwallet.ui.camera.constructor

import com.garvarix.passwallet.sdk.SdkPass

internal class GeneralConstructorFragmentCreateAndImportPassDisposableClosure2(
    private val fragment: GeneralConstructorFragment
) : (SdkPass) -> Unit {
    override fun invoke(pass: SdkPass) {
        fragment.onPassImported(pass)
    }
}
