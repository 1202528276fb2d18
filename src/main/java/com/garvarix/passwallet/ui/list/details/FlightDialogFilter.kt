package com.garvarix.passwallet.ui.list.details

import com.garvarix.passwallet.ui.seatmap.CheckFlightDialogFragment
import p7.g_2

object FlightDialogFilter : g_2<Any> {
  override fun test(it: Any): Boolean {
      return it is CheckFlightDialogFragment.SeatmapTarget
  }
}
