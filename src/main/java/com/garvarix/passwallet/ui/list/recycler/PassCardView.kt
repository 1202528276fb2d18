/*
 * Draws a pass card whose outline depends on the pass type: a rounded rectangle, a ticket with a
 * curved notch, or a coupon with a scalloped top. All three are filled with a paint taken from the
 * colour passed to setBackgroundColor. The ticket and coupon paths are rebuilt in both configure
 * and onSizeChanged, so they follow the latest flag, type and size. onDraw paints the shape only
 * while no drawable is set.
 */
package com.garvarix.passwallet.ui.list.recycler

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.canvas.HsvColorModel
import com.garvarix.passwallet.common.ArgbColor
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.sdk.SdkPass.PassType
import com.garvarix.passwallet.ui.list.PassSeatView
import com.garvarix.passwallet.ui.list.details.PassDetailsView
import com.garvarix.passwallet.utils.DisplayUtils

class PassCardView(context: Context) : PassSeatView(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * When false, the rounded card fills half the view height and the ticket and coupon a quarter;
   * e.g. height 400 gives 200 and 100.
   */
  private var fullHeight = false
  private var passType = SdkPass.PassType.Undefined
  private val couponPath = Path()
  private val ticketPath = Path()

  init {
    outlineProvider = PassDetailsView.FrontImageOutlineProvider()
    elevation = 8.0f
  }

  private fun drawShape(canvas: Canvas) {
    when (passType) {
      PassType.BoardingPass,
      PassType.Generic,
      PassType.StoreCard -> drawRoundedCard(canvas)
      PassType.EventTicket -> drawEventTicket(canvas)
      PassType.Coupon -> drawCoupon(canvas)
      else -> drawRoundedCard(canvas)
    }
  }

  private fun drawRoundedCard(canvas: Canvas) {
    canvas.drawRoundRect(
        0f, 8f, width.toFloat(), if (fullHeight) height.toFloat() else height / 2f, 40f, 40f, paint
    )
  }

  private fun drawCoupon(canvas: Canvas) {
    canvas.drawPath(couponPath, paint)
  }

  private fun drawEventTicket(canvas: Canvas) {
    canvas.drawPath(ticketPath, paint)
  }

  private fun buildCouponPath(w: Int, h: Int) {
    val wf = w.toFloat()
    val hk = 18f
    var hf = if (fullHeight) h.toFloat() else h / 4f
    // Each arc is sh wide and centred on i*sh. For example, width 520 gives sh 10, so the 53 arcs
    // (i from 0 to 52) span -5 to 525 and overhang each edge by half an arc.
    val sh = wf / 52f
    val shk = sh / 2f
    couponPath.reset()
    couponPath.moveTo(0f, hk)
    // Scalloped top edge made of half circles
    for (i in 0..52) {
      couponPath.addArc(i * sh - shk, hk - shk, (i + 1) * sh - shk, hk + shk, 180f, -180f)
    }
    couponPath.lineTo(wf, hk)
    couponPath.lineTo(wf, hf)
    couponPath.lineTo(0f, hf)
    couponPath.lineTo(0f, hk)
  }

  private fun buildTicketPath(w: Int, h: Int) {
    val wf = w.toFloat()
    val hk = 18f
    var hf = if (fullHeight) h.toFloat() else h / 4f
    val sh = wf * 0.2f
    val shk = sh / 2f

    // The notch takes a fifth of the width, centred; width 500 gives p1 200 and p2 300.
    val p1 = (wf / 2f - shk)
    val p2 = (wf / 2f + shk)
    ticketPath.reset()
    ticketPath.moveTo(0f, hk)
    ticketPath.lineTo(0f, hf)
    ticketPath.lineTo(wf, hf)
    ticketPath.lineTo(wf, hk)
    ticketPath.lineTo(p2, hk)
    // Curved notch in the middle of the top edge
    ticketPath.quadTo(wf / 2f, DisplayUtils.dpToPx(context, 25f) * 1.5f, p1, hk)
    ticketPath.lineTo(0f, hk)
  }

  fun configure(fullHeight: Boolean, passType: PassType) {
    this.fullHeight = fullHeight
    this.passType = passType
    // Before layout, width and height can still be 0; onSizeChanged rebuilds both paths at the
    // real size.
    buildTicketPath(width, height)
    buildCouponPath(width, height)
  }

  override fun onDraw(canvas: Canvas) {
    // The shape is drawn only when there is no drawable. A drawable that is not a bitmap, or whose
    // bitmap is recycled, leads to nothing being drawn.
    if (drawable == null) drawShape(canvas)
    val current: Drawable? = drawable
    if (current is BitmapDrawable && !current.bitmap.isRecycled) super.onDraw(canvas)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    buildTicketPath(w, h)
    buildCouponPath(w, h)
  }

  override fun setBackgroundColor(color: Int) {
    // The superclass is not called, so the colour only sets the shape paint, adjusted through
    // HsvColorModel.
    val argbColor: ArgbColor = HsvColorModel(color)
    argbColor.adjustLightness(1.4f)
    paint.color = argbColor.argb
    paint.style = Paint.Style.FILL_AND_STROKE
    paint.strokeJoin = Paint.Join.ROUND
    paint.strokeWidth = 4f
  }

  companion object
}
