/*
 * Pull-to-refresh indicator drawn as a circular progress spinner on an elevated round background.
 * Callers feed raw pull distances to onPull, which damps them and then moves, trims and rotates
 * the spinner. triggerRefresh fires onRefresh once the view sits at or past the trigger distance,
 * and resetPosition animates it back when a pull is released short. The trigger and maximum
 * distances follow the view's width and are set in onSizeChanged.
 */
package com.garvarix.passwallet.ui.list.recycler

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.garvarix.passwallet.R
import com.garvarix.passwallet.utils.HapticUtils
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class PassSwipeView(context: Context, attrs: AttributeSet) : ImageView(context, attrs) {
  companion object

  private var spinner: CircularProgressDrawable? = null
  private var isResetting = false
  private var isRefreshing = false

  var onRefresh: (() -> Unit)? = null

  /**
   * Defaults that apply until the first layout, after which onSizeChanged replaces both.
   */
  private var triggerDistance = 200f
  private var maxPullDistance = 400f
  private var hapticReady = true

  // Distance past the trigger point over which the pull tension eases out
  private var spinnerOffset: Int

  private val spinnerPadding: Float

  /**
   * Offsets and padding are given in dp and scaled by density so that they match across screens.
   */
  init {
    val density = resources.displayMetrics.density
    spinnerOffset = (64f * density).toInt()
    spinnerPadding = 16f * density

    spinner = CircularProgressDrawable(context).apply {
      setColorSchemeColors(context.theme.resolveThemeAttributeData(R.attr.colorAccent))
      setStyle(CircularProgressDrawable.DEFAULT)
      setArrowEnabled(true)
    }
    setImageDrawable(spinner)

    val backgroundCircle = ShapeDrawable(OvalShape()).apply {
      ViewCompat.setElevation(this@PassSwipeView, density * 4f)
      paint.color = context.theme.resolveThemeAttributeData(R.attr.sideMenuBackground)
      ViewCompat.setBackground(this@PassSwipeView, this)
    }
  }

  /**
   * Scale is reset first because startSpinner shrinks the view to zero. The haptic fires once per
   * pull, when the spinner first passes the trigger, and resetPosition and resetSpinner rearm it.
   */
  private fun moveSpinner(distanceDownOffsetByPadding: Float) {
    val spinner = spinner ?: return
    if (scaleX != 1f) scaleX = 1f
    if (scaleY != 1f) scaleY = 1f
    val distanceDown = distanceDownOffsetByPadding

    if (distanceDown > triggerDistance && hapticReady) {
      hapticReady = false
      HapticUtils.performHaptic(context)
    }

    spinner.setArrowEnabled(true)
    val originalDragPercent = distanceDown / triggerDistance
    val dragPercent = min(1f, abs(originalDragPercent))

    // Only the part of the drag beyond 40% counts, stretched back to 0..1,
    // e.g. a dragPercent of 0.6 yields (0.6 - 0.4) * 5 / 3 = 0.333...
    val adjustedPercent = max(dragPercent - 0.4, 0.0).toFloat() * 5 / 3
    // For example, with spinnerOffset 192 and 96 px past the trigger, the slingshot percent is 0.5
    // and tensionPercent is (0.125 - 0.015625) * 2 = 0.21875. The percent is capped at 2 once the
    // pull is 384 px past the trigger.
    val extraOS = abs(distanceDown) - triggerDistance
    val slingshotDist = spinnerOffset.toFloat()
    val tensionSlingshotPercent = max(0f, min(extraOS, slingshotDist * 2) / slingshotDist)

    // Eased tension past the trigger point: (x / 4 - (x / 4)^2) * 2
    val tensionPercent = (tensionSlingshotPercent / 4 - (tensionSlingshotPercent / 4).toDouble().pow(2.0)).toFloat() * 2

    // The arc grows with the drag up to 80% of the circle.
    spinner.setStartEndTrim(0f, min(0.8f, adjustedPercent * 0.8f))

    val rotatePercent = (-0.25f + adjustedPercent * .4f + tensionPercent * 2f) * 0.5f
    // Beyond maxPullDistance the view is pinned there and its rotation stops updating.
    if (distanceDown > maxPullDistance) {
      translationY = maxPullDistance
      return
    }
    spinner.progressRotation = rotatePercent
    translationY = distanceDown
  }

  /**
   * Does nothing while refreshing, disabled or already animating back. The end action clears the
   * flags and restores the scale.
   */
  fun resetPosition() {
    hapticReady = true
    if (translationY != 0f && !isResetting && isEnabled && !isRefreshing) {
      isResetting = true
      animate().cancel()
      animate().setStartDelay(0)
        .translationY(0f)
        .withEndAction {
          isRefreshing = false
          spinner?.stop()
          isResetting = false
          scaleX = 1f
          scaleY = 1f
        }
    }
  }

  /**
   * Disabling the view makes onPull and resetPosition ignore input. No method in this class
   * enables it again, so that must happen from outside before the next pull.
   */
  fun triggerRefresh() {
    if (translationY >= triggerDistance && isEnabled) {
      isEnabled = false
      snapToTrigger()
      onRefresh?.invoke()
    }
  }

  /**
   * The spinner turns for 500 ms and then shrinks to nothing, after which resetSpinner puts it
   * back at rest.
   */
  private fun startSpinner() {
    spinner?.start()
    animate().setStartDelay(500L).scaleY(0f).scaleX(0f).withEndAction { resetSpinner() }
  }
  private fun snapToTrigger() {
    isRefreshing = true
    if (translationY > triggerDistance) {
      // when we've pulled it past the trigger position, we want to meet it at trigger pos
      animate()
        .setStartDelay(0)
        .translationY(triggerDistance)
        .withEndAction { startSpinner() }
    } else {
      startSpinner()
    }
  }

  private fun resetSpinner() {
    hapticReady = true
    spinner?.stop()
    translationY = 0f
    scaleX = 1f
    scaleY = 1f
    isRefreshing = false
  }

  fun onPull(pullOffset: Float) {
    if (!isEnabled || isRefreshing) return
    // The pull distance ignores direction and is damped to a fifth, so a 600 px pull moves the
    // spinner 120 px.
    moveSpinner(abs(pullOffset) / 5f)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // For example, a 120 px wide view at density 3 triggers at 120 + 48 = 168 px and stops at 336
    // px.
    triggerDistance = (w + spinnerPadding)
    maxPullDistance = triggerDistance * 2f
  }
}
