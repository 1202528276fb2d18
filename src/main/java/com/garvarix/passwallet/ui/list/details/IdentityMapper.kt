package com.garvarix.passwallet.ui.list.details

import p7.e_2

object IdentityMapper : e_2<Any, Any> {
    override fun apply(it: Any): Any {
        return it
    }
}
