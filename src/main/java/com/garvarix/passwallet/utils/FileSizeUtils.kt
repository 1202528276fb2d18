/*
 * Formats a byte count in binary units with one decimal: 1536 gives "1.5 KB" and 512 gives "512
 * B".
 */
package com.garvarix.passwallet.utils

import java.util.Locale

object FileSizeUtils {

    fun formatSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var unit = 0
        // Division stops at TB, so larger sizes show as thousands of TB.
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", size, units[unit])
    }
}
