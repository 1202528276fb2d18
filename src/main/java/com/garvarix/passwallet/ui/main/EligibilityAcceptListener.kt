/*
 * On accept, stores the activity's eligibilityChecked value through setShowEligibilityAlert in the
 * shared settings, then dismisses the confirm dialog.
 */
package com.garvarix.passwallet.ui.main

import app.dialog2.ConfirmDialogFragment
import com.garvarix.passwallet.common.Settings

internal class EligibilityAcceptListener(private val activity: MainActivity) :
    Function1<ConfirmDialogFragment, Unit> {

  override fun invoke(dialog: ConfirmDialogFragment) {
    Settings.getInstance().setShowEligibilityAlert(activity.eligibilityChecked)
    dialog.dismiss()
  }
}
