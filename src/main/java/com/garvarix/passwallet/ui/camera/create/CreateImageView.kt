/*
 * Darkens the whole view with a translucent shade and then clears a rounded, card-shaped window at
 * the top of the padded area. onDraw paints the shade first, then lets ImageView draw its image,
 * and finally draws the frame with a transparent SRC_IN paint, so the window cuts through both the
 * shade and the image.
 */
package com.garvarix.passwallet.ui.camera.create

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.widget.ImageView
import com.garvarix.passwallet.utils.dpToPx

class CreateImageView(context: Context, attrs: AttributeSet?, defStyle: Int) : ImageView(context, attrs, defStyle) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowColor = Color.parseColor("#59000000")
    private var cornerRadius = 0f

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        cornerRadius = context.dpToPx(10)
        // The hardware layer gives the view its own buffer, so the transfer mode clears only this
        // view's pixels.
        setLayerType(LAYER_TYPE_HARDWARE, paint)
        initPaint()
    }

    // Clears a rounded, card-shaped area out of the dimmed overlay
    private fun drawRoundedFrame(canvas: Canvas) {
        val w = width - paddingStart - paddingEnd
        // Height follows the padded width: for w = 1000 px it is 630.84 px plus half the corner
        // radius.
        val h = w * 0.63084114f + cornerRadius / 2
        canvas.drawRoundRect(
                paddingStart.toFloat(),
                paddingTop.toFloat(),
                paddingStart.toFloat() + w.toFloat(),
                paddingTop.toFloat() + h,
                cornerRadius, cornerRadius, paint)
    }

    private fun initPaint() {
        paint.color = Color.TRANSPARENT
        paint.style = Paint.Style.FILL
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(shadowColor)
        super.onDraw(canvas)
        drawRoundedFrame(canvas)
    }

}
