package com.garvarix.passwallet.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/** The name an installed app shows under its icon, or its package name. */
fun getAppLabel(context: Context, packageName: String): String {
    val packageManager = context.packageManager
    return try {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }
}

/** Starts an installed app, handing it [extras] (the pass's app launch URL). */
fun launchAssociatedApp(context: Context, packageName: String, extras: Bundle) {
    val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
    context.startActivity(intent.putExtras(extras))
}
