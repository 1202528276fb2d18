/*
 * Rx predicate that lets through only ListState.Counter values from a stream of Any.
 */
package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.ui.list.recycler.ListState
import io.reactivex.functions.Predicate

object ItemBFilter : Predicate<Any> {
    override fun test(it: Any): Boolean = it is ListState.Counter
}
