package com.garvarix.passwallet.common.renderer

import app.canvas.AndroidBitmap

/**
 * An item is itself a rect: position and size are its layout box, and measuredRect is the content
 * size.
 */
abstract class RenItem : RenRect() {

    /**
     * Only setFixedWidth and setFixedHeight turn these on, and nothing turns them off.
     */
    var isFixedHeight = false
        private set
    var isFixedWidth = false
        private set
    var minLabelSize = 0
    var minValueSize = 0
    var alignment = 1 // left by default
    var measuredRect = RenRect()
        get() = field
        set(aMeasuredRect) {
            field = aMeasuredRect
        }

    val measuredHeight: Int
        get() = measuredRect.height

    val measuredWidth: Int
        get() = measuredRect.width

    /**
     * Measure the content and set the measured width and
     * height that this item is likely to occupy.
     * @return the calculated width and height
     */
    abstract fun measureLines(lines: Int): RenRect

    abstract fun draw(targetBitmap: AndroidBitmap, unconstrained: Boolean)

    open fun measure(): RenRect {
        // By default an item measures as a single line.
        return measureLines(1)
    }

    fun hasAlignmentFlag(inFlag: Int): Boolean {
        // Infix and binds tighter than !=, so this tests (inFlag and alignment) != 0.
        return inFlag and alignment != 0
    }

    fun setFixedWidth(wid: Int) {
        isFixedWidth = true
        width = wid
    }

    fun setFixedHeight(hi: Int) {
        isFixedHeight = true
        height = hi
    }

    open fun setMinSizes(inMinLabelSize: Int, inMinValueSize: Int) {
        minLabelSize = inMinLabelSize
        minValueSize = inMinValueSize
    }

    companion object
}
