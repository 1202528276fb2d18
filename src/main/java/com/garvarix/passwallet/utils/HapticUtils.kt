package com.garvarix.passwallet.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object HapticUtils {
    /** A short tick, as when the pull to refresh reaches its trigger point. */
    @Suppress("DEPRECATION")
    fun performHaptic(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(20L, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(20L)
        }
    }
}
