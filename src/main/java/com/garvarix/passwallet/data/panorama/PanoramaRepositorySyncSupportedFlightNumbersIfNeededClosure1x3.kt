/*
 * A function object whose invoke does nothing.
 */
package com.garvarix.passwallet.data.panorama

internal object PanoramaRepositorySyncSupportedFlightNumbersIfNeededClosure1x3 : () -> Unit {
    override fun invoke() {}
}
