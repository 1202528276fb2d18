/*
 * Confirm-dialog callback that applies a push setting change with the captured enabled value.
 */
package com.garvarix.passwallet.ui.settings

import app.dialog2.ConfirmDialogFragment
import app.push.PassPushManager

internal class SettingsFragmentSetListenersClosure1x3(private val fragment: SettingsFragment,
                                   private val enabled: Boolean) :
    Function1<ConfirmDialogFragment, Unit> {

    override fun invoke(dialog: ConfirmDialogFragment) {
        confirmChange(dialog)
    }

    private fun confirmChange(dialog: ConfirmDialogFragment) {
        dialog.dismiss()

        // The checkbox is set only here, after confirmation, and the same value then goes to
        // PassPushManager, so the two stay in step.
        fragment.getPushCheckboxOf().isChecked = enabled
        PassPushManager.applyPushEnabled(enabled)
    }
}
