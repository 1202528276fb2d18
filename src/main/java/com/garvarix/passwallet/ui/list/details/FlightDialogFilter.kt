/*
 * RxJava predicate that passes only CheckFlightDialogFragment.SeatmapTarget instances and drops
 * every other object.
 */
package com.garvarix.passwallet.ui.list.details

import com.garvarix.passwallet.ui.seatmap.CheckFlightDialogFragment
import io.reactivex.functions.Predicate

object FlightDialogFilter : Predicate<Any> {
  override fun test(it: Any): Boolean {
      return it is CheckFlightDialogFragment.SeatmapTarget
  }
}
