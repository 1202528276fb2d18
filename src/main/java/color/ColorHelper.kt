/*
 * Colour utilities for pass styling: choosing a contrasting text colour by perceived brightness,
 * replacing alpha, and tinting towards the contrasting colour.
 */
package color

import android.graphics.Color
import androidx.core.graphics.ColorUtils

class ColorHelper {

    companion object {

        fun pickForeground(background: Int, light: Int, dark: Int): Int {
            // The luminance weights give 0 to 1. Pure red gives 0.299, which is below 0.5, so the
            // light colour is returned.
            val luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255
            return if (luminance < 0.5) light else dark
        }

        fun withAlpha(color: Int, alpha: Int): Int =
            Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))

        fun blend(color: Int): Int =
            ColorUtils.blendARGB(color, pickForeground(color, Color.WHITE, Color.BLACK), 0.8f)
    }
}
