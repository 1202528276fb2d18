/*
 * An RxJava predicate that passes only values that are ListState instances.
 */
package com.garvarix.passwallet.ui.main

import com.garvarix.passwallet.ui.list.recycler.ListState
import io.reactivex.functions.Predicate

object PassItemFilter : Predicate<Any> {
  override fun test(it: Any): Boolean {
    return it is ListState
  }
}
