/*
 * Confirm-dialog callback that closes the dialog and opens the system notification settings screen
 * for this app's package.
 */
package com.garvarix.passwallet.ui.settings

import android.content.Intent
import android.provider.Settings
import app.dialog2.ConfirmDialogFragment

internal class SettingsFragmentSetListenersClosure1x1(private val fragment: SettingsFragment) :
    Function1<ConfirmDialogFragment, Unit> {

    override fun invoke(dialog: ConfirmDialogFragment) {
        openNotificationSettings(dialog)
    }

    private fun openNotificationSettings(dialog: ConfirmDialogFragment) {
        dialog.dismiss()

        // The notification settings action reads the target package from EXTRA_APP_PACKAGE.
        // requireContext throws if the fragment is no longer attached.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(Settings.EXTRA_APP_PACKAGE, fragment.requireContext().packageName)
        fragment.startActivity(intent)
    }
}
