/*
 * Classifies a background colour as very dark (luminance below 0.1) or very light (luminance above
 * 0.9). Colours in between are neither.
 */
package color

import android.graphics.Color

object ColorMode {

    private fun luminance(color: Int): Double =
        (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255

    fun isNightMode(background: Int): Boolean = luminance(background) < 0.1

    fun isLightMode(background: Int): Boolean = luminance(background) > 0.9
}
