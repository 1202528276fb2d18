/*
 * Resolves a theme attribute to either its resource id or its raw data. The object wrapper exposes
 * the data form as a color value.
 */
package com.garvarix.passwallet.utils

import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.AttrRes

fun Resources.Theme.resolveThemeAttributeResourceId(@AttrRes attrRes: Int) : Int {
    return TypedValue()
        .let {
            // With resolveRefs true, references are followed to the final value. The boolean
            // result is ignored.
            resolveAttribute(attrRes, it, true)
            it.resourceId
        }
}

fun Resources.Theme.resolveThemeAttributeData(@AttrRes attrRes: Int) : Int {
    return TypedValue()
        .let {
            resolveAttribute(attrRes, it, true)
            it.data
        }
}

object ThemeKt {
    fun getColorFromAttr(theme: Resources.Theme, @AttrRes attr: Int): Int = theme.resolveThemeAttributeData(attr)
}
