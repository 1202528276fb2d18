/*
 * Clears the Gmail sign-in callback first. It then starts sign-in when not authorized, and
 * otherwise loads new messages for any pending import and then clears it.
 */
package com.garvarix.passwallet.ui.main

import com.garvarix.passwallet.data.gmail.GmailManager

internal class GmailScanHandler(
  private val gmail: GmailManager,
  private val activity: MainActivity
) : Function1<Boolean, Unit> {

  override fun invoke(authorized: Boolean) {
    gmail.setSignInCallback(null)
    if (!authorized) {
      gmail.startSignIn(activity)
    } else {
      activity.pendingImport?.let { gmail.loadNewMessages(it) }
      activity.pendingImport = null
    }
  }
}
