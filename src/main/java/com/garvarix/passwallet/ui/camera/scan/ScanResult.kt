/*
 * Scan outcomes are Serializable so they can travel in an Intent extra, and Success holds a
 * barcode's raw value and format.
 */
package com.garvarix.passwallet.ui.camera.scan

import java.io.Serializable

sealed class ScanResult : Serializable {
    class Success(val value: String, val format: Int) : ScanResult()
    object NoCamera : ScanResult()
    object NoCameraPermission : ScanResult()
    object NoVisionApi : ScanResult()
    object NoVisionApiLowStorage : ScanResult()
    class NoGoogleApi(private val code: Int) : ScanResult()
}
