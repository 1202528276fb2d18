/*
 * No-op result handler for a pairing check; it ignores both the value and any error.
 */
package com.garvarix.passwallet.ui.list

internal object PassListFragmentCheckPanoramaClosure : (Boolean?, Throwable?) -> Unit {
    override fun invoke(isPaired: Boolean?, throwable: Throwable?) = Unit
}
