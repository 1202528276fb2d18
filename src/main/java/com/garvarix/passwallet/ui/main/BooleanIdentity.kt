/*
 * Returns its Boolean argument unchanged, as an identity predicate function.
 */
package com.garvarix.passwallet.ui.main

internal object BooleanIdentity : Function1<Boolean, Boolean> {
  override fun invoke(it: Boolean): Boolean {
    return it
  }
}
