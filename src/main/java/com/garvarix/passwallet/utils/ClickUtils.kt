/*
 * Attaches a click action given as a no-argument Kotlin function.
 */
package com.garvarix.passwallet.utils

import android.view.View

object ClickUtils {
    fun setClickListener(view: View, action: () -> Unit) = view.setOnClickListener { action() }
}
