/*
 * Stores the three colours reported by the colour picker on the fragment, then reapplies them to
 * its text through applyTextColors in foreground, accent, background order.
 */
package com.garvarix.passwallet.ui.camera.constructor

import colorpicker.ColorPicker

class PickerChangeListener(
    private val fragment: GeneralConstructorFragment
) : ColorPicker.ChangeListener() {
    override fun onChanged(foreground: Int, accent: Int, background: Int) {
        fragment.backgroundColor = background
        fragment.accentColor = accent
        fragment.foregroundColor = foreground

        fragment.applyTextColors(
            fragment.foregroundColor,
            fragment.accentColor,
            fragment.backgroundColor
        )
    }
}
