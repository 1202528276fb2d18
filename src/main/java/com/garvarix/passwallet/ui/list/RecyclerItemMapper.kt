package com.garvarix.passwallet.ui.list

import io.reactivex.functions.Function

/**
 * Identity mapping: each item is returned as is, with no conversion.
 */
object RecyclerItemMapper : Function<Any, Any> {
    override fun apply(it: Any): Any = it
}
