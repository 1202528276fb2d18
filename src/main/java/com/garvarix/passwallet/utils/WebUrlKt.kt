/*
 * True only when the whole string matches Android's WEB_URL pattern.
 */
package com.garvarix.passwallet.utils

import android.util.Patterns

inline fun String.isValidUrl(): Boolean =
    Patterns.WEB_URL.matcher(this).matches()
