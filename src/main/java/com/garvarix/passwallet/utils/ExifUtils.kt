/*
 * Reads a JPEG's EXIF rotation in degrees, and any exception gives 0.
 */
package com.garvarix.passwallet.utils

import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream

object ExifUtils {

    fun getRotationDegrees(jpeg: ByteArray): Int = try {
        ExifInterface(ByteArrayInputStream(jpeg)).rotationDegrees
    } catch (e: Exception) {
        0
    }
}
