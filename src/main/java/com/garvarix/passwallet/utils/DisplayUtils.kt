/*
 * Converts dp to pixels with the current display metrics, reads the screen size in pixels and
 * decodes drawable resources; the dpToPx and getBitmap overloads forward to toPixels and
 * loadBitmap.
 */
package com.garvarix.passwallet.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.TypedValue

object DisplayUtils {

    /**
     * For example, 16 dp at a density of 2.0 gives 32 px.
     */
    fun toPixels(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    fun dpToPx(context: Context, dp: Int): Float = toPixels(context, dp.toFloat())

    fun dpToPx(context: Context, dp: Float): Float = toPixels(context, dp)

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun loadBitmap(context: Context, resId: Int): Bitmap = BitmapFactory.decodeResource(context.resources, resId)

    fun getBitmap(context: Context, resId: Int): Bitmap = loadBitmap(context, resId)
}
