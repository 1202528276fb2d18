/*
 * A no-argument callback that does nothing and returns Unit.
 */
package com.garvarix.passwallet.ui.main

internal object EmptyMigrationAction : Function0<Unit> {
  override fun invoke() = Unit
}
