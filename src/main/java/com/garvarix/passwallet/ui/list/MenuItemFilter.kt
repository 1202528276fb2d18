package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.ui.main.menu.MenuEvent
import p7.g_2

object MenuItemFilter : g_2<Any> {
    override fun test(it: Any): Boolean = it is MenuEvent
}
