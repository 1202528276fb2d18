/*
 * Reports whether an active network is connected; a null context or a missing service gives false.
 */
package com.garvarix.passwallet.utils

import android.content.Context
import android.net.ConnectivityManager

object ConnectionUtilsKt {
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
