/*
 * Same body as the 11x1 callback: opens the safHelper picker with registerActivity.
 */
package com.garvarix.passwallet.ui.camera.constructor

internal class GeneralConstructorFragmentSetListenersClosure12x1(
    private val fragment: GeneralConstructorFragment
) : () -> Unit {
    override fun invoke() {
        fragment.safHelper.openPicker(fragment.registerActivity)
    }
}
