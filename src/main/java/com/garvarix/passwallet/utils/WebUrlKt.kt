package com.garvarix.passwallet.utils

import android.util.Patterns

inline val String.isValidUrl: Boolean
    get() = Patterns.WEB_URL.matcher(this).matches()
