/*
 * An RxJava mapping function that returns each value it gets unchanged.
 */
package com.garvarix.passwallet.ui.main

import io.reactivex.functions.Function

object IdentityMapper : Function<Any, Any> {
  override fun apply(it: Any): Any {
    return it
  }
}
