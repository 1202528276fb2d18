/*
 * Dismisses the given confirm dialog and, when built with finishActivity set, then finishes the
 * main activity as well.
 */
package com.garvarix.passwallet.ui.main

import app.dialog2.ConfirmDialogFragment

internal class DialogDismissAction(
  private val finishActivity: Boolean,
  private val activity: MainActivity
) : Function1<ConfirmDialogFragment, Unit> {

  override fun invoke(dialog: ConfirmDialogFragment) {
    dialog.dismiss()
    if (finishActivity) activity.finish()
  }
}
