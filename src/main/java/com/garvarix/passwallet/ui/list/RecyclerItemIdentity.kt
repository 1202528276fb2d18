package com.garvarix.passwallet.ui.list

import p7.e_2

object RecyclerItemIdentity : e_2<Any, Any> {
    override fun apply(it: Any): Any = it
}
