package com.garvarix.passwallet.ui.main

import p7.e_2

object IdentityMapper : e_2<Any, Any> {
  override fun apply(it: Any): Any {
    return it
  }
}
