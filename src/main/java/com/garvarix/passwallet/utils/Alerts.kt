/*
 * Shows one-button error alerts with fixed messages on a BaseActivity, and each public method
 * passes its string resource to show.
 */
package com.garvarix.passwallet.utils

import androidx.appcompat.app.AlertDialog
import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.base.BaseActivity

object Alerts {

    fun showScanError(activity: BaseActivity) = show(activity, R.string.scan_error)

    fun showCropFailed(activity: BaseActivity) = show(activity, R.string.crop_failed)

    fun showOpenFileFailed(activity: BaseActivity) = show(activity, R.string.open_file_failed)

    private fun show(activity: BaseActivity, message: Int) {
        // Nothing is shown for a finishing activity, whose window can no longer host a dialog.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
