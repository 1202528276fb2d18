package com.garvarix.passwallet.common.renderer

import android.graphics.Typeface
import app.canvas.AndroidBitmap
import app.layout.ViewParams
import app.text.CurrencyFormat
import com.garvarix.passwallet.common.dataobjects.StandardFieldDictionary

open class RenDictionaryItem : RenItem {

    private var labelText: String? = null
    private var labelFontSize: Int = 0
    private var valueFontSize: Int = 0
    private var labelValuePadding: Int = 0
    private var currencyCode: String? = null
    private var maxLabelLines = 1
    private var maxValueLines = 1
    private var numLabelLines: Int = 0
    private var numValueLines: Int = 0
    private var isFixedCalculationDone = false
    private var labelValueOrder: Boolean = false
    private var drawSeatBoarder = false
    private var allowLargeMultiline: Boolean = false
    private var canResizeText = true
    private var dictionary: StandardFieldDictionary? = null
    private var measuredLabel: RenRect? = null
    private var measuredValue: RenRect? = null
    private val dims: ViewParams


    private var labelFontTypeface = Typeface.DEFAULT_BOLD
    private var valueFontTypeface = Typeface.DEFAULT


    private var valueText: String? = null

    constructor(fieldDictionary: StandardFieldDictionary, labelValueOrder: Boolean, inDims: ViewParams) : super() {
        dictionary = fieldDictionary
        labelText = fieldDictionary.label
        valueText = fieldDictionary.value
        currencyCode = fieldDictionary.currencyCode
        if (currencyCode != null) {
            // The value is formatted once here, so every later measure and draw uses the formatted
            // text.
            valueText = CurrencyFormat.formatCurrency(valueText, currencyCode)
        }
        alignment = parseTextAlignment(fieldDictionary.textAlignment)
        this.labelValueOrder = labelValueOrder
        dims = inDims
        // Both fonts start at the same size taken from dims.
        labelFontSize = inDims.marginBottom
        valueFontSize = inDims.marginBottom
        labelValuePadding = inDims.minHeight
    }

    constructor(text: String, inDims: ViewParams) : super() {
        labelText = null
        valueText = text
        // A 0x0 label rect lets measureContent read measuredLabel even though there is no label
        // text.
        measuredLabel = RenRect(0, 0)
        dims = inDims
        labelFontSize = inDims.marginBottom
        valueFontSize = inDims.marginBottom
        // These minimums bound how far fitFontSizes may shrink either font.
        minLabelSize = dims.marginLeft
        minValueSize = dims.marginLeft
    }

    override fun measureLines(lines: Int): RenRect {
        // Fixed-size items fit their fonts once. measureContent then runs at the fitted sizes.
        if (isFixedHeight || isFixedWidth) {
            if (!isFixedCalculationDone) {
                fitFontSizes(lines)
            }
        }
        return measureContent(false, lines)
    }

    fun updateLabelValuePadding(force: Boolean) {
        // A gap is only meaningful when both label and value exist.
        if (labelText == null || valueText == null) {
            // padding not necessary
        } else if (height > 0) {
            if (!allowLargeMultiline || force) {
                // The padding absorbs whatever height the content leaves, so the item exactly
                // fills height. Example: height 100, measured 80 including padding 10 gives
                // content 70 and new padding 30. It goes negative if the content alone exceeds
                // height.
                labelValuePadding = height - (measuredRect.height - labelValuePadding)
            }
        }
    }

    /*
     * Work out best font sizes for this item, taking into account
     * the requested size (isFixedHeight & width) and line limits
     * (maxValueLines and maxLabelLines)
     */
    fun fitFontSizes(inLines: Int) {
        // measure content while calculating required size
        val contentSize = measureContent(true, inLines)

        // the label and value sizes measured here start the loop and are refreshed on each pass
        var label = measuredLabel ?: return
        var value = measuredValue ?: return

        // is the measured content size over the item's given size?
        var widthOver = contentSize.width > width
        // The first check counts height only when allowLargeMultiline is set. Later passes check
        // height unconditionally.
        var heightOver = contentSize.height > height && allowLargeMultiline

        // Loop, reducing size of fonts until the string fits.
        var breakOut = false
        // Each pass shrinks the chosen fonts by one point. The loop ends when the content fits,
        // when no font can shrink further, or when resizing is disabled.
        while ((widthOver || heightOver) && !breakOut && canResizeText) {
            setFontSizes(labelFontSize, valueFontSize) // Apply current font sizes to calculation
            var decreaseLabel = false
            var decreaseValue = false
            // A text wider than the item shrinks its own font, but never below its minimum size.
            if (label.width > width && labelFontSize > minLabelSize) {
                decreaseLabel = true
            }
            if (value.width > width && valueFontSize > minValueSize) {
                decreaseValue = true
            }

            // Always reduce the size of the bigger font
            if (isFixedHeight && label.height + value.height + labelValuePadding > height) {
                if (valueFontSize >= labelFontSize && valueFontSize > minValueSize) {
                    decreaseValue = true
                } else if (labelFontSize >= valueFontSize && labelFontSize > minLabelSize) {
                    decreaseLabel = true
                }
            }

            if (decreaseLabel) {
                labelFontSize--
            }
            if (decreaseValue) {
                valueFontSize--
            }
            val newSize = measureContent(true, inLines)
            label = measuredLabel ?: label
            value = measuredValue ?: value

            widthOver = newSize.width > width
            heightOver = newSize.height > height
            // No font changed this pass, meaning both have hit their minimums, so the loop stops
            // rather than spinning.
            breakOut = !(decreaseLabel || decreaseValue) // nothing changing so give up
            if ((widthOver || heightOver) && !breakOut) {
                // While the content still overflows, the label/value gap is dropped to reclaim
                // space before the next pass.
                labelValuePadding = 0
            }
        }

        // make sure labelvalue padding is in bounds
        if (allowLargeMultiline && numValueLines > 1) {
            // Forcing the update lets the padding fill the leftover height even when
            // allowLargeMultiline would otherwise block it.
            updateLabelValuePadding(true)
        }
        // measureLines and draw skip refitting until setFontSizes changes a size.
        isFixedCalculationDone = true
    }

    /**
     * Turns the field's alignment name into a bit. Any other name becomes 4.
     */
    fun parseTextAlignment(alignment: String): Int {
        return when (alignment) {
            "PKTextAlignmentLeft" -> 1
            "PKTextAlignmentRight" -> 2
            "PKTextAlignmentCenter" -> 16
            else -> 4
        }
    }

    /**
     * Converts alignment bits to draw flags: left gives 0, center 16, right 32, and 4 gives 0.
     * Left is checked first, so it wins when bits are combined.
     */
    fun getAlignmentFlags(): Int {
        var flags = 0
        if (!hasAlignmentFlag(1)) {
            if (hasAlignmentFlag(16)) {
                flags = 16
            } else if (hasAlignmentFlag(2)) {
                flags = 32
            }
        }
        return flags
    }

    fun getDictionary(): StandardFieldDictionary? {
        return dictionary
    }

    fun getMeasuredLabel(): RenRect? {
        return measuredLabel
    }

    fun getMeasuredValue(): RenRect? {
        return measuredValue
    }

    /**
     * True only when extra value lines are allowed and the value actually wraps onto them.
     */
    val isMultiLineValue: Boolean
        get() = maxValueLines > 1 && numValueLines > 1

    val fixedCalculationDone: Boolean
        get() = isFixedCalculationDone

    /**
     * Measure the label and value at the current font sizes
     * @return measured size (height and width of this item at the desired font sizes)
     */
    fun measureContent(unconstrained: Boolean, inLines: Int): RenRect {
        // Word wrap the label and value
        if (labelText != null) {
            // The line count is capped by both the item's limit and the caller's.
            measuredLabel = measureText(labelFontSize, labelText!!, unconstrained, minOf(maxLabelLines, inLines), labelFontTypeface)
        }

        measuredValue = measureText(valueFontSize, valueText, unconstrained, minOf(maxValueLines, inLines), valueFontTypeface)


        // we're laying out the label the same width as the value
        val actualWidth = maxOf(measuredLabel!!.width, measuredValue!!.width)
        numValueLines = AndroidBitmap.countLines(valueFontSize, valueText, actualWidth)
        numLabelLines = if (labelText == null) 0 else AndroidBitmap.countLines(labelFontSize, labelText, actualWidth)

        // This reads measuredRect from the previous measurement, because measuredRect is only
        // replaced below.
        updateLabelValuePadding(false)

        // minimum of maxLabelLines and numLabelLines
        val num3LabelLines = minOf(maxLabelLines, numLabelLines)
        val num3ValueLines = minOf(maxValueLines, numValueLines)

        // get an "empty" string height for the label and value using the same font size
        val emptyhl = if (labelText == null) 0 else
            measureText(labelFontSize, "", unconstrained, minOf(maxLabelLines, inLines), labelFontTypeface).height
        val emptyhv = if (valueText == null) 0 else
            measureText(valueFontSize, "", unconstrained, minOf(maxValueLines, inLines), valueFontTypeface).height

        // work out approximate total height of label and value
        measuredLabel?.height = emptyhl * num3LabelLines
        measuredValue?.height = emptyhv * num3ValueLines

        val totalHeight = measuredLabel!!.height + measuredValue!!.height + labelValuePadding

        measuredRect = RenRect(actualWidth, totalHeight)
        return measuredRect
    }

    /*
     * Measure a piece of text honouring the allowed number of lines
     * and the item's width
     */
    fun measureText(fontSize: Int, text: String?, unconstrained: Boolean, maxLines: Int, typeface: Typeface): RenRect {
        var measureSize = RenRect()
        // Large multi-line items with a fixed height are measured against the item's own size
        if (allowLargeMultiline && isFixedHeight && isFixedHeight) {
            // If we only allow one line then no need to check multiline
            if (maxLines == 1) {
                measureSize = AndroidBitmap.measureTextRect(fontSize, text, RenRect(width, height), maxLines)
            } else {
                measureSize = measureMultiLines(fontSize, text, maxLines, typeface)
            }
        } else {
            var availWidth = 0
            // When maxLines is below 1, availWidth stays 0 and the result is 0x0.
            if (maxLines == 1) {
                // required size for 1 line of text at this font size
                availWidth = AndroidBitmap.measureTextWidth(fontSize, text, typeface)
                // get height difference between one line and two lines
                val h1 = AndroidBitmap.measureTextHeight(fontSize, " ", availWidth, typeface)
                val h2 = AndroidBitmap.measureTextHeight(fontSize, " \n ", availWidth, typeface)
                // add a single line height to difference (line height but taking line spacing into account)
                val totalHeight = maxLines * h1
                // With maxLines of 1, the second term is zero, so the height equals h1.
                measureSize.height = totalHeight + (maxLines - 1) * (h2 - 2 * h1)
            } else if (maxLines > 1) { // 2 or more lines
                measureSize = measureMultiLines(fontSize, text, maxLines, typeface)
                availWidth = measureSize.width
            }

            // If we have been supplied a specific width then use it.
            // If we have been supplied an "unconstrained" size then use our actual one regardless
            measureSize.width = if (width != 0 && width < availWidth && !unconstrained)
                width
            else
                availWidth
        }
        return measureSize
    }

    /**
     * Measure how many lines are required for this item that fit into the maxWidth available
     * @param maxWidth the maximum width allowable for this item
     * @return the measured rect for the item
     */
    fun measureFittingLines(maxWidth: Int): RenRect? {
        // Tries 1 line, then 2, and so on, returning the first result within maxWidth or the last
        // attempt regardless. It returns null only when both line limits are below 1.
        val linesAllowed = maxOf(maxLabelLines, maxValueLines)
        val calcdLines = 1 // try with 1 line first
        for (l in calcdLines..linesAllowed) {
            val measureSize = measureLines(l)
            if (measureSize.width <= maxWidth || l == linesAllowed) {
                return measureSize
            }
        }
        return null
    }

    /*
     * Binary search to find the best fitting width for the required number of lines
     */
    fun measureMultiLines(fontSize: Int, text: String?, linesRequired: Int, typeface: Typeface): RenRect {
        // Searches for a wrap width that yields linesRequired lines. It starts at half the natural
        // width, and the step halves on each pass. Too many lines widens the width and too few
        // narrows it. It stops after 10 passes or once the step reaches 0. Example: natural width
        // 400 tries 200 first, then 300 or 100 with a step of 50.
        var wid = AndroidBitmap.measureTextWidth(fontSize, text, typeface)  // natural width
        wid = wid / 2       // initial biggest chop
        var valtochop = wid // value to measure from
        var nlines = 0
        var niterations = 0
        val maxniterations = 10
        var bestwid = 0
        do {
            // text must be non-null here; a null value fails on this line.
            val measuredSize = AndroidBitmap.wrapTextSize(fontSize, text!!, valtochop, typeface)
            nlines = measuredSize[0]
            // bestwid is the width from the last wrap tried, which may not give exactly
            // linesRequired lines.
            bestwid = measuredSize[1]
            wid /= 2
            if (nlines == linesRequired) {
                break
            } else if (nlines > linesRequired) {
                valtochop += wid
            } else if (nlines < linesRequired) {
                valtochop -= wid
            }
            niterations++
        } while (wid > 0 && niterations < maxniterations)

        // The final size is taken at the last tried width, with the line count capped at
        // linesRequired.
        val size = AndroidBitmap.measureTextRect(fontSize, text, RenRect(bestwid, 65535), linesRequired)
        return size
    }

    override fun draw(targetBitmap: AndroidBitmap, unconstrained: Boolean) {
        if (this.isFixedHeight || this.isFixedWidth) {
            if (!isFixedCalculationDone) {
                fitFontSizes(numValueLines)
            }
        }

        // Nothing is drawn until a measure has produced both rects.
        if (measuredValue == null) {
            // need to call measure first
            return
        }

        // we are painting the rectangles for label and value
        // as the full width of the available area and top justified.
        // They are internally left and right centre justified or possibly
        // a different value have been set above
        if (measuredLabel == null) {
            // need to call measure first
            return
        }

        val startx = left
        val flags = getAlignmentFlags()
        val rectangle = RenRect()

        // True draws the label on top with the value below the padding; false reverses them. Both
        // rects span the full item width.
        if (labelValueOrder) {
            if (labelText != null) {
                rectangle.setSize(width, measuredLabel!!.height)
                rectangle.setPosition(startx, top)
                drawDebugRect(targetBitmap, rectangle)
                targetBitmap.drawText(labelText, dims.radius, labelFontSize, 0, flags, rectangle, maxLabelLines, false, unconstrained, true, false)
            }

            if (valueText != null) {
                rectangle.setSize(width, measuredValue!!.height)
                rectangle.setPosition(startx, top + measuredLabel!!.height + labelValuePadding)
                drawDebugRect(targetBitmap, rectangle)
                // The seat border flag applies only to whichever text is drawn second.
                targetBitmap.drawText(valueText, dims.strokeWidth, valueFontSize, 2, flags, rectangle, maxValueLines, false, unconstrained, false, drawSeatBoarder)
            }
        } else {
            if (valueText != null) {
                rectangle.setSize(width, measuredValue!!.height)
                rectangle.setPosition(startx, top)
                drawDebugRect(targetBitmap, rectangle)
                targetBitmap.drawText(valueText, dims.strokeWidth, valueFontSize, 0, flags, rectangle, maxValueLines, false, unconstrained, false, false)
            }

            if (labelText != null) {
                rectangle.setSize(width, measuredLabel!!.height)
                rectangle.setPosition(startx, top + measuredValue!!.height + labelValuePadding)
                drawDebugRect(targetBitmap, rectangle)
                targetBitmap.drawText(labelText, dims.radius, labelFontSize, 2, flags, rectangle, maxLabelLines, false, unconstrained, true, drawSeatBoarder)
            }
        }
    }

    fun setAllowLargeMultiline(multi: Boolean) {
        allowLargeMultiline = multi
    }

    fun setFixedCalculationDone(fixedCalculationDone: Boolean) {
        this.isFixedCalculationDone = fixedCalculationDone
    }

    fun setLabelValuePadding(labelValuePadding: Int) {
        this.labelValuePadding = labelValuePadding
    }

    fun setCanResizeText(canResizeText: Boolean) {
        this.canResizeText = canResizeText
    }

    fun setDrawSeatBoarder(sb: Boolean) {
        drawSeatBoarder = sb
    }

    /**
     * Changing either size invalidates the fit, so the next measure or draw refits.
     */
    fun setFontSizes(inLabelFontSize: Int, inValueFontSize: Int) {
        if (inLabelFontSize != labelFontSize || inValueFontSize != valueFontSize) {
            // Font size changed so re-calculate fit
            isFixedCalculationDone = false
        }
        labelFontSize = inLabelFontSize
        valueFontSize = inValueFontSize
    }

    /**
     * Limits below 1 make measureText return an empty size.
     */
    fun setMaxLines(inMaxLabelLines: Int, inMaxValueLines: Int) {
        maxLabelLines = inMaxLabelLines
        maxValueLines = inMaxValueLines
    }

}
