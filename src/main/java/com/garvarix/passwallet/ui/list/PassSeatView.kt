/*
 * Image view that draws a pass image from its top-left corner. On top it draws a tinted seat icon
 * at the top-right of a content rect, and a red corner shape when eligible. Rects measured against
 * the image's original width are scaled in place by originalWidth / screenWidth before they are
 * stored.
 */
package com.garvarix.passwallet.ui.list

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView
import com.garvarix.passwallet.R
import com.garvarix.passwallet.utils.DisplayUtils

open class PassSeatView : ImageView {
	var contentRect: Rect? = null
	var seatRect: Rect? = null
	var eligibleRect: Rect? = null
	var eligible = false
		set(value) {
			field = value
			eligibleRect = if (value) Rect(0, 0, 100, 100) else null
		}
	constructor(context: Context) : super(context) { scaleType = ImageView.ScaleType.FIT_START }
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { scaleType = ImageView.ScaleType.FIT_START }
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { scaleType = ImageView.ScaleType.FIT_START }

	internal val screenWidth = DisplayUtils.getScreenWidth(context)
	fun setScaledSeatRect(rect: Rect?, originalWidth: Float) {
		// This changes the caller's rect in place. For example, with originalWidth 540 and a 1080
		// px screen the factor is 0.5, so (100, 40, 300, 80) becomes (50, 20, 150, 40).
		seatRect = scaleRect(rect, originalWidth / screenWidth)
	}

	val seatIcon = DisplayUtils.getBitmap(context, R.drawable.ic_seat)
	private val passPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	fun setPassBackgroundColor(color: Int) {
		// SRC_ATOP recolours only the icon's opaque pixels, and until this is called the icon is
		// drawn untinted.
		passPaint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
	}

	fun setScaledContentRect(rect: Rect?, originalWidth: Float) {
		contentRect = scaleRect(rect, originalWidth / screenWidth)
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		val contentRect = contentRect
		val seatIcon = seatIcon
		if (contentRect != null && seatIcon != null) {
			// The icon's right edge lines up with contentRect.right and its top with
			// contentRect.top.
			canvas.drawBitmap(seatIcon, contentRect.right.toFloat() - seatIcon.width, contentRect.top.toFloat(), passPaint)
		}
		if (eligible) drawOutline(canvas)
	}

	private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val outlineBounds = RectF(0f, 12.5f, 100f, 100f)
	/**
	 * The path uses fixed pixels. It starts at (0, 100), rises to (0, 52.5), curves through
	 * control point (0, 12.5) to (40, 12.5), runs across to (100, 12.5), then closes diagonally
	 * back to (0, 100).
	 */
	private fun drawOutline(canvas: Canvas) {
		val fillPath = Path()
		val rect = outlineBounds

		fillPath.moveTo(rect.left, rect.bottom)
		fillPath.lineTo(rect.left, rect.top + 40)
		fillPath.quadTo(rect.left, rect.top, rect.left + 40, rect.top)
		fillPath.lineTo(rect.right, rect.top)
		fillPath.close()
		outlinePaint.color = Color.RED
		canvas.drawPath(fillPath, outlinePaint)
	}

	companion object {
		/**
		 * A null rect returns null, and each scaled coordinate is truncated by toInt.
		 */
		fun scaleRect(rect: Rect?, scaleX: Float) = rect?.let {
			it.set(
				(it.left * scaleX).toInt(), (it.top * scaleX).toInt(),
				(it.right * scaleX).toInt(), (it.bottom * scaleX).toInt()
			)
			it
		}
	}
}
