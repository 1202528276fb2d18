/*
 * Small view and context helpers: show and hide set alpha together with visibility, and
 * snapshotDone is one process-wide flag changed only through setSnapshotDone.
 */
package com.garvarix.passwallet.utils

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment

fun Context.getScreenWidth(): Int = DisplayUtils.getScreenWidth(this)

fun View.show() {
    alpha = 1.0f
    visibility = View.VISIBLE
}

fun View.hide() {
    alpha = 0.0f
    visibility = View.GONE
}

fun Context?.isConnected(): Boolean = ConnectionUtilsKt.isNetworkAvailable(this)

var snapshotDone: Boolean = false
    private set

fun Fragment.setSnapshotDone(done: Boolean) {
    snapshotDone = done
}
