/*
 * Rx predicate that keeps only MenuEvent objects and rejects everything else.
 */
package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.ui.main.menu.MenuEvent
import io.reactivex.functions.Predicate

object MenuItemFilter : Predicate<Any> {
    override fun test(it: Any): Boolean = it is MenuEvent
}
