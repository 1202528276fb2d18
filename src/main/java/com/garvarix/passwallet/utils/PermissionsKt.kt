package com.garvarix.passwallet.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

@JvmName("contextHasPermission")
fun Context.hasPermission(permission: String): Boolean = hasPermission(this, permission)

fun requestPermissions(context: Context, activity: Activity, permissions: Array<String>, requestCode: Int) =
    requestPermissionsThen(context, activity, permissions, requestCode, null)

// Runs the action at once when every permission is held; otherwise asks for them.
fun requestPermissionsThen(
    context: Context,
    activity: Activity,
    permissions: Array<String>,
    requestCode: Int,
    onGranted: (() -> Unit)?
) {
    if (permissions.all { hasPermission(context, it) }) {
        onGranted?.invoke()
    } else {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
}

fun allGranted(grantResults: IntArray): Boolean =
    grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

fun storagePermissions(): Array<String> = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

// Runs the action at once when every permission is held; otherwise asks for them (the answer comes to
// the fragment's onRequestPermissionsResult with the request code).
fun Fragment.checkPermissions(permissions: Array<String>, requestCode: Int, onGranted: () -> Unit) {
    val context = context ?: return
    if (permissions.all { hasPermission(context, it) }) {
        onGranted()
    } else {
        requestPermissions(permissions, requestCode)
    }
}

fun Fragment.shouldShowRationale(permissions: Array<String>): Boolean =
    permissions.any { shouldShowRequestPermissionRationale(it) }
