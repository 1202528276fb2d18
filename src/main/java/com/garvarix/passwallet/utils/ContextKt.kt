/*
 * Kotlin shorthands forwarding dp conversion and screen size to DisplayUtils; JvmName keeps the
 * Float extension apart from the same-signature top-level dpToPx.
 */
package com.garvarix.passwallet.utils

import android.content.Context

fun dpToPx(context: Context, dp: Float): Float = DisplayUtils.toPixels(context, dp)

@JvmName("contextDpToPx")
fun Context.dpToPx(dp: Int): Float = DisplayUtils.toPixels(this, dp.toFloat())

@JvmName("contextDpToPxFloat")
fun Context.dpToPx(dp: Float): Float = DisplayUtils.toPixels(this, dp)

fun Context.screenWidth(): Int = DisplayUtils.getScreenWidth(this)

fun Context.screenHeight(): Int = DisplayUtils.getScreenHeight(this)
