/*
 * RxJava mapper that returns each input object unchanged, as Any.
 */
package com.garvarix.passwallet.ui.list.details

import io.reactivex.functions.Function

object IdentityMapper : Function<Any, Any> {
    override fun apply(it: Any): Any {
        return it
    }
}
