/*
 * Empty zero-argument callback, used as a dialog action that should do nothing.
 */
package com.garvarix.passwallet.ui.settings

internal object NoOpAction : Function0<Unit> {

    override fun invoke() {}
}
