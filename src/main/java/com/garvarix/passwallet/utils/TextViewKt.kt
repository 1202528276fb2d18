/*
 * Tints a TextView's start compound drawable and wraps a String as an Editable.
 */
package com.garvarix.passwallet.utils

import android.content.res.ColorStateList
import android.text.Editable
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat

fun TextView.setStartDrawableTint(tint: ColorStateList) {
    compoundDrawablesRelative.firstOrNull()?.let { drawable ->
        val wrappedDrawable = DrawableCompat.wrap(drawable)
        // Mutating first keeps the tint from reaching drawables that share this one's state.
        val mutateDrawable = wrappedDrawable.mutate()
        DrawableCompat.setTintList(mutateDrawable, tint)
        mutateDrawable.invalidateSelf()
        // Passing null for the other three slots removes any top, end or bottom drawable.
        setCompoundDrawablesRelative(mutateDrawable, null, null, null)
    }
}

val String.editable: Editable
    get() = Editable.Factory.getInstance().newEditable(this)
