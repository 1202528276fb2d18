/*
 * Lets a RecyclerView run by PassListLayoutManager scroll past its ends and spring back, and feeds
 * the pull distance to a PassSwipeView. layoutDependsOn captures the swipe view. The first
 * onStartNestedScroll captures the layout manager and routes its offset changes to onPull. During
 * a fling, handleOverscroll halts the scroll once the offset passes a threshold scaled by fling
 * speed. onStopNestedScroll triggers refresh and springs the offset back into range, and the
 * spring writes its value back as the scroll offset. The flinging and scrollStopped flags are
 * shared across these callbacks and suppress pull feedback during flings.
 */
package com.garvarix.passwallet.ui.list.recycler

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Provides an over-scroll bounce effect when flinging and reaching the bottom/top of the list
 */
class OverScrollBounceBehavior : CoordinatorLayout.Behavior<RecyclerView> {

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Default divisor until onStartNestedScroll replaces it with the RecyclerView's own
     * maxFlingVelocity.
     */
    private var maxFlingVelocity = 200

    /**
     * Distance in pixels a fling may travel past either end before it is stopped, recomputed on
     * each fling.
     */
    private var overscrollThreshold = 700

    /**
     * Set once handleOverscroll halts a fling and cleared at each new nested scroll; while set,
     * offset changes do not reach onPull.
     */
    private var scrollStopped = false

    /**
     * Property initializers run in order before the init block, so the spring exists when its
     * listeners are added below.
     */
    private val springAnimation = createSpring()

    private var settleCallback: (() -> Unit)? = null

    private var flinging = false

    private var layoutManager: PassListLayoutManager? = null

    private var swipeView: PassSwipeView? = null

    init {
        springAnimation.addEndListener(this::onSpringEnd)
        springAnimation.addUpdateListener(this::onSpringUpdate)
    }

    private fun onSpringEnd(
        animation: DynamicAnimation<out DynamicAnimation<*>>, canceled: Boolean,
        value: Float, velocity: Float
    ) {
        // Clearing through setSettleCallback(null) invokes nothing, so each callback runs at most
        // once.
        settleCallback?.invoke()
        setSettleCallback(null)
        swipeView?.resetPosition()
    }

    private fun onSpringUpdate(
        animation: DynamicAnimation<out DynamicAnimation<*>>, value: Float, velocity: Float
    ) {
        // The spring value is used directly as the scroll offset. Below zero only scroll effects
        // are reapplied, above zero views are refilled, and exactly zero does neither.
        val intValue = value.toInt()
        layoutManager?.let {
            it.scrollOffset = intValue

            when {
                intValue < 0 -> it.applyScrollEffects()
                intValue > 0 -> it.fillVisibleViews(false)
            }
        }
    }

    fun createSpring(): SpringAnimation {
        // FloatValueHolder binds the animation to no view property, so the value is seen only
        // through the update listener. Low stiffness with no bounce eases back without passing the
        // target.
        return SpringAnimation(FloatValueHolder()).apply {
            spring = SpringForce().apply {
                stiffness = SpringForce.STIFFNESS_LOW
                dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            }
        }
    }

    val isOverscrolled: Boolean
        get() = layoutManager?.let {
            val scrollOffset = it.scrollOffset.toFloat()
            val maxScroll = it.maxScroll.toFloat()
            // The && binds tighter than ||, so bottom overscroll counts only when maxScroll is
            // positive. Without a layout manager the result is false.
            scrollOffset < 0 || maxScroll > 0 && scrollOffset > maxScroll
        } ?: false

    override fun layoutDependsOn(parent: CoordinatorLayout, child: RecyclerView, dependency: View): Boolean {
        if (dependency is PassSwipeView) {
            swipeView = dependency
        }
        // The sibling is recorded as a side effect, and the base result is still returned.
        return super.layoutDependsOn(parent, child, dependency)
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: RecyclerView,
                                       ev: MotionEvent): Boolean {
        // Any touch cancels a running spring so the finger takes over. Before a layout manager is
        // captured, this method always returns false.
        springAnimation.cancel()

        if (ev.action == MotionEvent.ACTION_UP) {
            swipeView?.resetPosition()
        }

        return layoutManager?.let {
            val scrollOffset = it.scrollOffset
            val maxScroll = it.maxScroll
            when {
                // Lifting the finger while out of range intercepts the event instead of passing it
                // to the list.
                ev.action == MotionEvent.ACTION_UP &&
                        (scrollOffset < 0 || scrollOffset > maxScroll) ->
                    return true
                else -> super.onInterceptTouchEvent(parent, child, ev)
            }
        } ?: false
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: RecyclerView, target: View,
                                  velocityX: Float, velocityY: Float): Boolean {
        // Example: with maxFlingVelocity 8000, a fling at 4000 gives 700 * 4000 / 8000 = 350 px,
        // and a full-speed fling gives 700.
        overscrollThreshold = (700 * abs(velocityY) / maxFlingVelocity).toInt()
        flinging = true
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: RecyclerView,
                                   target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        layoutManager?.let { layoutManager ->
            val scrollOffset = layoutManager.scrollOffset
            // A positive offset resets the swipe view, and only fling (non-touch) scrolling is
            // checked against the threshold.
            if (scrollOffset > 0) {
                swipeView?.resetPosition()
            }
            if (type == ViewCompat.TYPE_NON_TOUCH) {
                handleOverscroll(scrollOffset, child, dy, consumed)
            }
        }
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: RecyclerView, directTargetChild: View,
                                     target: View, axes: Int, type: Int): Boolean {
        scrollStopped = false

        if (layoutManager == null) {
            // Captured only once. Any other layout manager type makes this cast throw.
            layoutManager = child.layoutManager as PassListLayoutManager
            layoutManager?.onScrollOffsetChanged = {
                if (!flinging && !scrollStopped) {
                    swipeView?.onPull(it.toFloat())
                }
            }

            maxFlingVelocity = child.maxFlingVelocity
        }

        // Accepts every nested scroll on any axis, so the callbacks below see all scrolling.
        return true
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: RecyclerView, target: View,
                                    type: Int) {
        // A touch stop while a fling is pending is ignored, so spring-back waits for the fling's
        // own non-touch stop, which clears flinging.
        if (flinging && type == ViewCompat.TYPE_TOUCH) {
            return
        }

        swipeView?.triggerRefresh()

        if (type == ViewCompat.TYPE_NON_TOUCH) {
            flinging = false
        }

        layoutManager?.let { lm ->
            val currentScroll = lm.scrollOffset.toFloat()
            val end = lm.maxScroll.toFloat()
            when {
                // Example: an offset of -120 springs from -120 to 0, and an offset past maxScroll
                // springs back to maxScroll.
                currentScroll < 0 -> springTo(currentScroll, 0f)
                currentScroll > end -> springTo(currentScroll, end)
            }
        }
    }

    fun setSettleCallback(callback: (() -> Unit)?) {
        settleCallback = callback
        // With no spring running, the callback fires at once; otherwise it is deferred to
        // onSpringEnd.
        if (!springAnimation.isRunning) {
            settleCallback?.invoke()
            settleCallback = null
        }
    }

    fun springTo(startValue: Float, finalPosition: Float) {
        // Any running spring is finished and cancelled before restarting from startValue.
        springAnimation.skipToEnd()
        springAnimation.cancel()

        springAnimation.setStartValue(startValue)
        springAnimation.animateToFinalPosition(finalPosition)
    }

    fun stopSpring() {
        springAnimation.skipToEnd()
        springAnimation.cancel()
    }

    fun handleOverscroll(scrollOffset: Int, child: RecyclerView, dy: Int, consumed: IntArray) {
        layoutManager?.let { layoutManager ->
            val maxScroll = layoutManager.maxScroll
            // Example: with a threshold of 350 and maxScroll 2000, the fling stops once the offset
            // is at or below -350, or at or above 2350.
            if (scrollOffset <= -overscrollThreshold ||
                scrollOffset >= maxScroll + overscrollThreshold) {
                // Both the nested fling and the RecyclerView's own scroll are stopped.
                // scrollStopped then keeps onPull quiet until the next nested scroll starts.
                ViewCompat.stopNestedScroll(child, ViewCompat.TYPE_NON_TOUCH)
                swipeView?.resetPosition()
                scrollStopped = true
                child.stopScroll()
                // Consume the remaining scroll
                consumed[0] = dy
                consumed[1] = dy
            }
        }
    }

    companion object
}
