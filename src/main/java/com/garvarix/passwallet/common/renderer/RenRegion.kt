/*
 * Lays out a horizontal row of child render items inside a rectangle and draws them.
 * layoutChildren tries progressively harder ways to make the row fit: it shrinks label and value
 * font sizes on one line, then on more lines, then widens or caps the largest dictionary item, and
 * finally positions every child. The shared labelSize and valueSize fields carry the current font
 * sizes from setLabelAndValueSize into measureLines, which hands them to dictionary items.
 * shrinkToFit writes its final sizes back into the caller's array, so each stage continues from
 * the previous stage's result or resets it to the original sizes.
 */
package com.garvarix.passwallet.common.renderer

import app.canvas.AndroidBitmap
import app.layout.ViewParams
import com.garvarix.passwallet.platform.RavArrayListSerializable
import logging.Logger
import kotlin.math.max

class RenRegion(private val renderDims: ViewParams) : RenItem() {

    /**
     * Holds only RenItem instances; addItem drops nulls, and other methods cast entries to RenItem
     * or check them against RenDictionaryItem and RenImageItem.
     */
    private val children = RavArrayListSerializable()

    /**
     * Font sizes that the next measureLines pushes into dictionary items that are not yet fixed;
     * only setLabelAndValueSize changes them.
     */
    private var labelSize: Int = 0
    private var valueSize: Int = 0

    init {
        // Both minimum font sizes start at the left margin, so shrinking stops there unless a
        // caller passes other minimums.
        minLabelSize = renderDims.marginLeft
        minValueSize = renderDims.marginLeft
    }

    /**
     * Treats the row as one line of children: widths add up and the tallest child sets the height.
     * For example, children of 40×20 and 60×30 give 100×30. Dictionary items marked
     * fixedCalculationDone keep their earlier measuredRect and are not remeasured.
     */
    override fun measureLines(lines: Int): RenRect {
        measuredRect = RenRect()

        val childCount = children.size
        var totalWidth = 0
        var maxHeight = 0

        for (i in 0 until childCount) {
            val child = children[i] as RenItem
            val childRect = if (child is RenDictionaryItem) {
                if (!child.fixedCalculationDone) {
                    child.setFontSizes(labelSize, valueSize)
                    child.setMinSizes(minLabelSize, minValueSize)
                    child.measureLines(lines)
                } else {
                    child.measuredRect
                }
            } else {
                child.measureLines(lines)
            }

            totalWidth += childRect.width
            maxHeight = max(maxHeight, childRect.height)
        }

        measuredRect.width = totalWidth
        measuredRect.height = maxHeight

        return measuredRect
    }

    /**
     * A null item is logged and ignored, so children never holds null.
     */
    fun addItem(item: RenItem?) {
        if (item != null) {
            children.add(item)
        } else {
            Logger.warn("RenRegion", "attempting to add a null item")
        }
    }

    /**
     * Makes a single-line attempt using the left margin for both minimum sizes rather than this
     * region's minLabelSize and minValueSize.
     */
    fun fitWithinBounds(labelValueSize: IntArray, maxTotalWidth: Int): Boolean {
        val marginLeft = renderDims.marginLeft
        return shrinkToFit(labelValueSize, maxTotalWidth, 1, intArrayOf(marginLeft, marginLeft))
    }

    /**
     * Starting from labelValueSize, lowers the label or value font size by one per pass while that
     * column's summed widths exceed maxTotalWidth and the size is still above its minimum. For
     * example, with sizes 12 and 10, if labels sum to 300 and values to 200 against a limit of
     * 250, only the label size drops to 11. The result is true when the last pass found no column
     * and no total over the limit, or when no pass ran because the first measurement already
     * fitted.
     */
    fun shrinkToFit(labelValueSize: IntArray, maxTotalWidth: Int, lines: Int, minLabelValueSize: IntArray): Boolean {
        var currentLabelSize = labelValueSize[0]
        var currentValueSize = labelValueSize[1]

        setLabelAndValueSize(currentLabelSize, currentValueSize)

        var measured = measureLines(lines)
        var tooBigWidth = measured.width > maxTotalWidth
        // Height only counts as too big when the region has a fixed height.
        var tooBigHeight = measured.height > height && isFixedHeight

        var maxLabelExceeded = false
        var maxValueExceeded = false
        var totalSizeExceeded = false
        var sizeAdjusted = true

        // The loop also stops once neither size can shrink any further, so it ends at the minimums
        // even if the row still overflows.
        while ((tooBigWidth || tooBigHeight) && sizeAdjusted) {
            maxLabelExceeded = false
            maxValueExceeded = false
            totalSizeExceeded = false

            var totalSize = 0
            var maxLabel = 0
            var maxValue = 0

            for (child in children) {
                if (child is RenDictionaryItem) {
                    child.setFontSizes(currentLabelSize, currentValueSize)
                    measured = child.measureLines(lines)

                    totalSize += measured.width
                    // Widths are summed across all dictionary items and compared with the whole
                    // available width, not kept per item.
                    maxLabel += child.getMeasuredLabel()?.width ?: 0
                    maxValue += child.getMeasuredValue()?.width ?: 0
                }
            }

            maxLabelExceeded = maxLabel > maxTotalWidth
            maxValueExceeded = maxValue > maxTotalWidth
            totalSizeExceeded = totalSize > maxTotalWidth

            val shrinkLabel = maxLabelExceeded && currentLabelSize > minLabelValueSize[0]
            val shrinkValue = maxValueExceeded && currentValueSize > minLabelValueSize[1]

            if (shrinkLabel) currentLabelSize--
            if (shrinkValue) currentValueSize--

            sizeAdjusted = shrinkLabel || shrinkValue
            setLabelAndValueSize(currentLabelSize, currentValueSize)
        }

        // The caller's array receives the last sizes tried, whether or not they fit.
        labelValueSize[0] = currentLabelSize
        labelValueSize[1] = currentValueSize

        return !(maxLabelExceeded || maxValueExceeded || totalSizeExceeded)
    }

    /**
     * Tries four fitting stages in order and skips the rest once one succeeds. The stages are one
     * line; then 2 up to renderDims.color lines; then widening the largest dictionary item; then
     * repeatedly capping it. After that it sets this region's size if unset and places the
     * children left to right, or right to left when alignment flag 2 is set.
     */
    fun layoutChildren(rect: RenRect) {
        var measured = measure()
        val originalLabelSize = labelSize
        val originalValueSize = valueSize

        val labelValueSize = intArrayOf(labelSize, valueSize)
        val minLabelValueSize = intArrayOf(minLabelSize, minValueSize)
        var fitWithinBounds = false

        var totalImageWidth = 0
        var dictionaryItemCount = 0

        for (child in children) {
            if (child is RenDictionaryItem) {
                dictionaryItemCount++
            } else if (child is RenImageItem) {
                totalImageWidth += child.width
            }
        }

        // Width left for text after image items and the gaps between children. For example, a
        // 300-wide rect with 50 of images, 3 children and radius 10 leaves 300 − 50 − 2×10 = 230.
        val maxAvailableWidth = rect.width - totalImageWidth - (children.size - 1) * renderDims.radius
        var targetTotalWidth = if (maxAvailableWidth >= 0) maxAvailableWidth else 0

        fitWithinBounds = shrinkToFit(labelValueSize, targetTotalWidth, 1, minLabelValueSize)
        if (fitWithinBounds) {
            setLabelAndValueSize(labelValueSize[0], labelValueSize[1])
            measured = measureLines(1)
        } else {
            // A failed attempt restores the original sizes, so the next stage starts from them
            // rather than from the shrunken ones.
            labelValueSize[0] = originalLabelSize
            labelValueSize[1] = originalValueSize
        }

        // Even share of the text width per dictionary item, for example 230 / 2 = 115. With no
        // dictionary items the whole width is used.
        val maxWidthPerDictionaryItem = if (dictionaryItemCount > 0) targetTotalWidth / dictionaryItemCount else targetTotalWidth

        if (!fitWithinBounds) {
            // renderDims.color is used here as the highest line count tried.
            for (lines in 2..renderDims.color) {
                if (fitWithinBounds) break
                fitWithinBounds = shrinkToFit(labelValueSize, targetTotalWidth, lines, minLabelValueSize)
                if (fitWithinBounds) {
                    setLabelAndValueSize(labelValueSize[0], labelValueSize[1])
                    measured = measureLines(lines)
                } else {
                    labelValueSize[0] = originalLabelSize
                    labelValueSize[1] = originalValueSize
                }
            }
        }

        if (!fitWithinBounds) {
            // This call measures at the maximum line count, so the measuredWidth values summed
            // below reflect that layout.
            shrinkToFit(labelValueSize, targetTotalWidth, renderDims.color, minLabelValueSize)
            val largestItem = findLargestDictionaryItem()

            var totalWidthExcludingLargest = 0
            for (child in children) {
                if (child != largestItem) {
                    totalWidthExcludingLargest += (child as RenItem).measuredWidth
                }
            }

            val widthDifference = targetTotalWidth - totalWidthExcludingLargest
            // The largest item is only widened to fill the leftover space when that space is more
            // than one even share.
            if (widthDifference > maxWidthPerDictionaryItem && largestItem != null) {
                largestItem.width = widthDifference
            }

            fitWithinBounds = shrinkToFit(labelValueSize, targetTotalWidth, renderDims.color, minLabelValueSize)
            if (fitWithinBounds) {
                setLabelAndValueSize(labelValueSize[0], labelValueSize[1])
                measured = measureLines(renderDims.color)
            } else {
                labelValueSize[0] = originalLabelSize
                labelValueSize[1] = originalValueSize
            }
        }

        if (!fitWithinBounds) {
            var index = 0
            while (index < children.size && !fitWithinBounds) {
                // Each pass shrinks the largest item by the current overflow when that keeps it
                // above the per-item share; otherwise it caps the item at the share. For example,
                // with the largest at 150, a share of 115 and an overflow of 20, the width becomes
                // 130; with an overflow of 50 it becomes 115.
                val overflowWidth = measured.width - targetTotalWidth
                // With no dictionary item the method returns here and places nothing.
                val largestItem = findLargestDictionaryItem() ?: return

                if (largestItem.measuredWidth >= maxWidthPerDictionaryItem) {
                    val adjustedWidth = if (overflowWidth < largestItem.measuredWidth - maxWidthPerDictionaryItem) {
                        largestItem.measuredWidth - overflowWidth
                    } else {
                        maxWidthPerDictionaryItem
                    }
                    largestItem.width = adjustedWidth
                }

                fitWithinBounds = this.fitWithinBounds(labelValueSize, targetTotalWidth)
                if (fitWithinBounds) {
                    setLabelAndValueSize(labelValueSize[0], labelValueSize[1])
                    measured = measure()
                } else {
                    labelValueSize[0] = originalLabelSize
                    labelValueSize[1] = originalValueSize
                }
                index++
            }
        }

        if (fitWithinBounds) {
            // Freezes multi-line dictionary items so later measureLines calls reuse their
            // measurement.
            finalizeDictionaryItems()
        }

        if (width == 0) width = measured.width
        if (height == 0) height = measured.height

        var currentX = left

        // Flag 2: items are laid out from the right edge
        if (hasAlignmentFlag(2)) {
            currentX = rect.left + rect.width
        }

        if (children.size == 1) {
            val item = children[0] as RenItem
            applyItemSize(item, item.measuredRect)
            currentX = placeItem(item, currentX, top, 0)
        } else if (children.size >= 2) {
            // Leftover width is spread evenly between the children. For example, a 300-wide rect,
            // a 240-wide row and 3 children give a gap of 30; a negative gap is clamped to 0.
            val spacing = (rect.width - measured.width) / (children.size - 1)
            val resolvedSpacing = if (spacing >= 0) spacing else 0

            for (child in children) {
                val item = child as RenItem
                // Sizes each child from its own measurement unless it already has a fixed width or
                // height.
                applyItemSize(item, item.measuredRect)

                var itemX = currentX
                if (hasAlignmentFlag(2)) {
                    itemX = currentX - item.width
                }

                // Items in the left half get alignment 1, the others 2
                val alignment = if (itemX <= rect.left + rect.width / 2) 1 else 2
                item.alignment = alignment
                currentX = placeItem(item, currentX, top, resolvedSpacing)
            }
        }
    }

    fun getChildren(): RavArrayListSerializable = children

    /**
     * Returns null when there is no dictionary item. On equal widths the earlier child wins,
     * because only a strictly wider item replaces the current choice.
     */
    fun findLargestDictionaryItem(): RenDictionaryItem? {
        var largestItem: RenDictionaryItem? = null
        for (i in 0 until children.size) {
            val item = children[i] as RenItem
            if (item is RenDictionaryItem) {
                if (largestItem == null || largestItem.measuredWidth < item.measuredWidth) {
                    largestItem = item
                }
            }
        }
        return largestItem
    }

    fun finalizeDictionaryItems() {
        for (item in children) {
            if (item is RenDictionaryItem) {
                if (item.isMultiLineValue) {
                    item.setFixedCalculationDone(true)
                }
            }
        }
    }

    /**
     * Calls releaseImage on each image item and leaves the other children untouched.
     */
    fun prepareImageItems() {
        for (item in children) {
            if (item is RenImageItem) {
                item.releaseImage()
            }
        }
    }

    /**
     * A semi-transparent debug rectangle around the union of all children is drawn first. After
     * it, only dictionary and image children are drawn.
     */
    override fun draw(targetBitmap: AndroidBitmap, isInvalidated: Boolean) {
        drawDebugRect(targetBitmap, RenRect.unionOf(children), 0x7F00FF00)

        for (child in children) {
            if (child is RenDictionaryItem) {
                child.draw(targetBitmap, isInvalidated)
            } else if (child is RenImageItem) {
                child.draw(targetBitmap, isInvalidated)
            }
        }
    }

    /**
     * Forwards the flag unchanged to setCanResizeText on every dictionary item.
     */
    fun setDictionaryItemsHidden(isHidden: Boolean) {
        for (item in children) {
            if (item is RenDictionaryItem) {
                item.setCanResizeText(isHidden)
            }
        }
    }

    /**
     * Positions one item and returns the x where the next item starts. With flag 2 the item is
     * placed to the left of x and the next x moves left by at most renderDims.radius. With flag 1
     * it moves right by the item width plus at most the radius. With flag 4 it moves right by the
     * item width plus the full extra space. With no flag the returned x equals the item's own x.
     */
    fun placeItem(item: RenItem, x: Int, y: Int, extraSpace: Int): Int {
        var localX = x
        val textOffset: Int = when {
            hasAlignmentFlag(2) -> {
                localX -= item.width
                if (extraSpace > renderDims.radius) -renderDims.radius else -extraSpace
            }
            hasAlignmentFlag(1) -> {
                if (extraSpace < renderDims.radius) extraSpace + item.width else renderDims.radius + item.width
            }
            hasAlignmentFlag(4) -> {
                extraSpace + item.width
            }
            else -> 0
        }

        // Flag 8 on the region or the item centres the item vertically
        val localY = if (hasAlignmentFlag(8) || item.hasAlignmentFlag(8)) {
            // For example, a region 40 high and an item 20 high give top + 10.
            top + (height - item.height) / 2
        } else {
            y
        }

        item.setPosition(localX, localY)
        return localX + textOffset
    }

    /**
     * Already fixed dimensions are kept, so explicit sizes win over measured ones.
     */
    fun applyItemSize(item: RenItem, measured: RenRect) {
        if (!item.isFixedWidth) item.setFixedWidth(measured.width)
        if (!item.isFixedHeight) item.setFixedHeight(measured.height)
    }

    fun setLabelAndValueSize(labelSize: Int, valueSize: Int) {
        this.labelSize = labelSize
        this.valueSize = valueSize
    }
}
