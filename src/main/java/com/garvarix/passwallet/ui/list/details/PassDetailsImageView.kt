/*
 * Pass image view that highlights changed fields and turns taps into callbacks. Setting pass
 * rebuilds hotRects from the pass's field rects whose keys are in changeKeys. If any exist, it
 * starts a 250 ms fade-in, clears changeKeys and saves the pass's store, so each change is
 * highlighted once. onDraw then paints the accent-tinted circle over each hot rect with rising
 * alpha and invalidates until it is opaque. Taps reach dispatchTap through a GestureDetector,
 * which checks hit rects in a fixed order.
 */
package com.garvarix.passwallet.ui.list.details

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.animation.AlphaAnimation
import android.view.animation.Transformation
import androidx.core.content.res.ResourcesCompat
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.ui.list.PassSeatView
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import kotlin.math.roundToInt

class PassDetailsImageView : PassSeatView {

    private var barcodeRect: Rect? = null

    var pass: Pass? = null
        set(w) {
            field = w
            if (w != null) {
                // Uses the current aspect, so scaleRect should run before pass is set; with the
                // default 0 every highlight collapses to a 100 by 100 square at the origin.
                updateHotRects(w)
            }
            invalidate()

            //check hot rects
            if (!hotRects.isEmpty()) {
                // start() followed by getTransformation fixes the animation's start time at the
                // current moment, so the fade is timed from here.
                fadeAnimation.start()
                fadeAnimation.getTransformation(System.currentTimeMillis(), transformation)
                // Clearing the keys after the rects are built and saving the store means the same
                // changes are not highlighted when the pass is shown again.
                w?.changeKeys?.clear()
                PassStore.getStoreForPass(w).saveToDisk()
            }
        }
    private val changesCircle: NinePatchDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.changes_circle, null) as NinePatchDrawable
    private val transformation: Transformation = Transformation()
    /**
     * Ratio of this view's drawn width to screenWidth, set by scaleRect and used to map pass-space
     * rects into view space.
     */
    var aspect: Float? = 0.0f
    private var hotRects: MutableList<Rect> = ArrayList()
    private var fadeAnimation: AlphaAnimation = AlphaAnimation(0f, 1f)

    var barcodeClicked: (() -> Unit)? = null
    var itemClicked: (() -> Unit)? = null
    var seatClicked: (() -> Unit)? = null
    var eligibleClicked: (() -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?)
            :this (context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle:Int):
            super(context, attrs, defStyle)

        init {
            // SRC_IN keeps the nine-patch's shape but paints it entirely in the theme's accent
            // colour.
            changesCircle.colorFilter = PorterDuffColorFilter(resolveThemeAttributeData(context.theme, R.attr.colorAccent), PorterDuff.Mode.SRC_IN)
            fadeAnimation.duration = 250
        }


    private val gestureDetector = GestureDetector(context, PassDetailsGestureListener(this))

    private fun drawFade(canvas: Canvas) {
        // Maps the animation's 0 to 1 alpha onto 0 to 255, for example 0.5 gives 127.5, which
        // rounds to 128; before the animation starts the alpha is 0.
        val alpha = when {
            fadeAnimation.hasStarted() -> {
                fadeAnimation.getTransformation(System.currentTimeMillis(), transformation)
                255.times(transformation.alpha).roundToInt()
            }
            else -> 0
        }
        drawHotRects(canvas, alpha)
        // Keeps redrawing until the highlight reaches full opacity.
        if (alpha < 255)
            invalidate()
    }

    private fun drawHotRects(canvas: Canvas, alpha: Int) {
        if (hotRects.size > 0) {
            hotRects.forEach { rect ->
                changesCircle.bounds = rect
                changesCircle.alpha = alpha
                changesCircle.draw(canvas)
            }
        }
    }

    /**
     * scaled changes its receiver in place, so each field rect is copied first to keep the pass's
     * rect intact. Example: field rect 100,200,300,260 with aspect 0.5 becomes 50,100,150,130,
     * then padded by 50 to 0,50,200,180.
     */
    private fun updateHotRects(pass: Pass) {
        hotRects.clear()
        if (pass.mFieldRects.size > 0 && pass.changeKeys.size > 0) {
            pass.mFieldRects.forEach { rect ->
                if (pass.changeKeys.contains(rect.key)) {
                    // changed field: scaled bounds grown by a margin for the highlight
                    aspect?.let { Rect(rect.left, rect.top, rect.right, rect.bottom).scaled(it) }
                            ?.apply {
                                top -= 50
                                left -= 50
                                bottom += 50
                                right += 50
                            }
                            ?.let { hotRects.add(it) }
                }
            }
        }
    }

    /**
     * The first hit wins, in this order: barcode, seat, seat icon square, eligible rect; any other
     * tap goes to itemClicked.
     */
    fun dispatchTap(event: MotionEvent):Boolean {
        if (event.pointerCount > 0 ) {
            if (barcodeRect?.contains(event.x.toInt(), event.y.toInt()) == true) {
                barcodeClicked?.invoke()
                return true
            }
            if (seatRect?.contains(event.x.toInt(), event.y.toInt()) == true) {
                seatClicked?.invoke()
                return true
            }
            val drawableRect = contentRect
            // The icon square sits in the top-right corner of contentRect with the icon's height
            // as its side; with no icon the side is 0 and the square is empty.
            val heightRelative = seatIcon?.height ?: 0
            if (drawableRect?.let { Rect(it.right - heightRelative, it.top, it.right, it.top + heightRelative) }?.contains(event.x.toInt(), event.y.toInt()) == true) {
                seatClicked?.invoke()
                return true
            }
            if(eligibleRect?.contains(event.x.toInt(), event.y.toInt()) == true) {
                eligibleClicked?.invoke()
                return true
            }
        }
        // Returns true only when an item callback is set; otherwise the tap counts as unhandled.
        itemClicked?.apply {
            this.invoke()
            return true
        }
        return false
    }

    /**
     * Example: width 540 with screenWidth 1080 gives ratio 0.5. The caller's Rect is scaled in
     * place and becomes barcodeRect.
     */
    fun scaleRect(rect: Rect?, width: Float) {
        val ratio = width / screenWidth
        aspect = ratio
        if (rect != null) {
            barcodeRect = rect.scaled(ratio)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The fade overlay is drawn only until the animation has ended.
        if (!fadeAnimation.hasEnded()) {
            drawFade(canvas)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Events that the detector consumes stop here; the rest go to PassSeatView's handling.
        if (gestureDetector.onTouchEvent(event))
            return true
        return super.onTouchEvent(event)
    }

    companion object {
        /**
         * Each edge is multiplied and truncated toward zero, so a left edge of 101 at scale 0.5
         * becomes 50. A null receiver yields null.
         */
        private fun Rect?.scaled(scale: Float): Rect? {
            if (this != null) {
                set((this.left * scale).toInt(), (this.top * scale).toInt(), (this.right * scale).toInt(), (this.bottom * scale).toInt())
                return this
            }
            return null
        }
    }
}
