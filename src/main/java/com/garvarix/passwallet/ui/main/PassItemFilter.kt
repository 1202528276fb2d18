package com.garvarix.passwallet.ui.main

import com.garvarix.passwallet.ui.list.recycler.ListState
import p7.g_2

object PassItemFilter : g_2<Any> {
  override fun test(it: Any): Boolean {
    return it is ListState
  }
}
