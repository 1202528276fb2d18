package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.ui.list.recycler.ListState
import p7.g_2

object ItemBFilter : g_2<Any> {
    override fun test(it: Any): Boolean = it is ListState.Counter
}
