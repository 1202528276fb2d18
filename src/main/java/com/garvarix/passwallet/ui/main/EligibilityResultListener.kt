/*
 * Passes the inverted eligibility result to the activity's updateEligibility method.
 */
package com.garvarix.passwallet.ui.main

internal class EligibilityResultListener(private val activity: MainActivity) :
    Function1<Boolean, Unit> {
  override fun invoke(isEligible: Boolean) {
    activity.updateEligibility(!isEligible)
  }
}
