/*
 * Calls the fragment's openPassPicker when invoked and holds no other state.
 */
package com.garvarix.passwallet.ui.camera.constructor

internal class GeneralConstructorFragmentSetListenersClosure9x1(
    private val fragment: GeneralConstructorFragment
) : () -> Unit {
    override fun invoke() {
        fragment.openPassPicker()
    }
}
