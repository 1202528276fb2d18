/*
 * Renders a bitmap as a layout item surrounded by an optional border of uniform thickness. The
 * init block sizes the item to the image. measure adds the border to both sides of each dimension.
 * draw paints the outer border fills, then the image offset by the border, then the inner edge
 * fill. Call setBorderStyle before measure, because drawOuterBorder takes its size from
 * measuredRect.
 */
package com.garvarix.passwallet.common.renderer

import app.canvas.AndroidBitmap

class RenImageItem(private val image: AndroidBitmap) : RenItem() {
    private var borderColour: Int = 0
    private var borderInnerEdgeCol: Int = 0
    private var borderOuterEdgeCol: Int = 0
    private var border: Int = 0

    init {
        width = image.width
        height = image.height2
    }

    override fun measureLines(lines: Int): RenRect {
        return measure()
    }

    override fun measure(): RenRect {
        // Example: a 100x40 image with border 3 measures 106x46, since the border counts on both
        // sides.
        measuredRect = RenRect(image.width + 2 * border, image.height2 + 2 * border)
        return measuredRect
    }


    /**
     * Sizes come from measuredRect, so a stale measure gives stale fills; a zero border draws
     * nothing.
     */
    fun drawOuterBorder(targetBitmap: AndroidBitmap) {
        if (border > 0) {
            // Extra border
            targetBitmap.fillRect(left + 1, top + 1, measuredRect.width - 2, measuredRect.height - 2, borderColour, 2)
            targetBitmap.fillRect(left, top, measuredRect.width, measuredRect.height, borderOuterEdgeCol, 1)
        }
    }

    /**
     * Covers exactly the image area at the same border offset that draw uses for the bitmap.
     */
    fun drawInnerBorder(targetBitmap: AndroidBitmap) {
        if (border > 0) {
            // Inner border
            targetBitmap.fillRect(left + border, top + border, image.width, image.height2, borderInnerEdgeCol, 1)
        }
    }

    fun releaseImage() {
        image.recycle()
    }

    /**
     * drawDebugRect has an empty body in RenRect, so the debug call draws nothing.
     */
    override fun draw(targetBitmap: AndroidBitmap, unconstrained: Boolean) {
        drawDebugRect(targetBitmap, RenRect(left - 1, top - 1, right + 1, bottom + 1), 0x7FFF0000)

        drawOuterBorder(targetBitmap)
        targetBitmap.drawBitmapAt(image, left + border, top + border)
        drawInnerBorder(targetBitmap)
    }

    fun setBorderStyle(inBorder: Int, inBorderColour: Int, inBorderInnerEdgeCol: Int, inBorderOuterEdgeCol: Int) {
        border = inBorder
        borderColour = inBorderColour
        borderInnerEdgeCol = inBorderInnerEdgeCol
        borderOuterEdgeCol = inBorderOuterEdgeCol
    }

}
