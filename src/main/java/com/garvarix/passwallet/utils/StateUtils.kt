/*
 * Pairs a saved Bundle with a typed value so the two can be passed around as one object.
 */
package com.garvarix.passwallet.utils

import android.os.Bundle

object StateUtils {
    class SavedStateWrapper<T>(val state: Bundle, val data: T)
}
