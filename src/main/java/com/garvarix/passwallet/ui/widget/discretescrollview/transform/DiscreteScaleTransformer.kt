package com.garvarix.passwallet.ui.widget.discretescrollview.transform

import android.view.View
import kotlin.math.abs
import kotlin.math.min

/**
 * Scales an item down the further it is from the centre: full size at the centre,
 * [minScale] at [range] items away and beyond.
 */
class DiscreteScaleTransformer(private val minScale: Float, private val range: Int) {

    // position: the item's distance from the centre in items (negative before it)
    fun transformItem(item: View, position: Float) {
        val distance = min(abs(position), range.toFloat()) / range
        val scale = 1f - (1f - minScale) * distance
        item.pivotX = item.width / 2f
        item.pivotY = item.height / 2f
        item.scaleX = scale
        item.scaleY = scale
    }
}
