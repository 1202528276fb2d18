/*
 * Function object that returns its Boolean argument unchanged, for use as a filter predicate.
 */
package com.garvarix.passwallet.ui.list

internal object BooleanIdentity : (Boolean) -> Boolean {
	override fun invoke(value: Boolean) = value
}
