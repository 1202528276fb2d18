/*
 * Exposes a theme attribute lookup as a top-level function that takes the theme as its first
 * argument.
 */
package com.garvarix.passwallet.utils

import android.content.res.Resources
import androidx.annotation.AttrRes

fun resolveThemeAttributeData(theme: Resources.Theme, @AttrRes attrRes: Int): Int = theme.resolveThemeAttributeData(attrRes)
