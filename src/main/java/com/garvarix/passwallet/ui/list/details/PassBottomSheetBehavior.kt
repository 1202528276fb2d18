/*
 * Bottom sheet behavior for a RecyclerView sheet that starts expanded, can't be hidden, and
 * forwards slide offsets and state changes to optional lambdas. A private lock flag gates the
 * touch, fling and nested scroll overrides: while it is set they return false or skip the
 * superclass, so the sheet ignores drags, and any drag that still starts is reset to expanded.
 * bindNestedScrollView uses reflection to put a NestedScrollView into the superclass's private
 * nestedScrollingChildRef field. onStartNestedScroll rebinds that view at the start of each nested
 * scroll.
 */
package com.garvarix.passwallet.ui.list.details

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.lang.ref.WeakReference

class PassBottomSheetBehavior(context: Context?, attrs: AttributeSet?) : BottomSheetBehavior<RecyclerView>(context!!, attrs) {

    /**
     * Receives every new state except a drag start that the lock cancels.
     */
    var stateListener : ((Int) -> Unit)? = null
    var slideListener : ((Float) -> Unit)? = null

    private var nestedScrollView: NestedScrollView? = null

    /**
     * While true, the overrides below block the sheet's own touch and nested scroll handling.
     */
    private var locked = false

    init {
        isHideable = false
        state = BottomSheetBehavior.STATE_EXPANDED
        setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(view: View, slideOffset: Float) {
                slideListener?.invoke(slideOffset)
            }

            override fun onStateChanged(view: View, newState: Int) {
                when {
                    // A locked sheet answers a drag start by snapping back to expanded, and
                    // stateListener is not told about that drag.
                    newState == BottomSheetBehavior.STATE_DRAGGING && locked -> state = BottomSheetBehavior.STATE_EXPANDED
                    else -> stateListener?.invoke(newState)
                }
            }
        })
    }

    //тот редкий случай, когда приходится использовать рефлексию, чтобы обратиться к закрытым сущностям 
    fun bindNestedScrollView(scrollView: NestedScrollView?) {
        // The view is stored even when null, so onStartNestedScroll can rebind the last one given;
        // a null view returns before the superclass field is touched.
        nestedScrollView = scrollView
        if (scrollView == null) return
        try {
            // getDeclaredField finds only fields declared on that exact class, here the direct
            // superclass, BottomSheetBehavior.
            this.javaClass.superclass
                .getDeclaredField("nestedScrollingChildRef")
                .apply {
                    isAccessible = true
                }
                .set(this, WeakReference(scrollView))
        } catch (e: NoSuchFieldException) {
            // Failures are only printed, and the superclass keeps whatever scrolling child it had
            // found itself.
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Returning false while locked lets touches go to the sheet's children instead of starting a
     * drag.
     */
    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: RecyclerView, event: MotionEvent): Boolean =
        if (!locked) super.onInterceptTouchEvent(parent, child, event) else false

   override fun onNestedPreFling(
        coordinatorLayout: CoordinatorLayout,
        child: RecyclerView,
        target: View,
        velocityX: Float,
        velocityY: Float
    ): Boolean =
        if (!locked) super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY) else false

   override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: RecyclerView,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray
    ) {
        if (!locked) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed)
        }
    }

   override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: RecyclerView,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        // Re-applies the stored scroll view before delegating, so the superclass's reference
        // points at it whenever a nested scroll begins. A null stored view leaves the field as it
        // is.
        bindNestedScrollView(nestedScrollView)
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)
    }

   override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: RecyclerView, target: View) {
        if (!locked) {
            super.onStopNestedScroll(coordinatorLayout, child, target)
        }
    }

    /**
     * A locked sheet consumes no touches. An unlocked one delegates, and an IllegalAccessException
     * from the superclass is reported as handled.
     */
    override fun onTouchEvent(parent: CoordinatorLayout, child: RecyclerView, event: MotionEvent): Boolean =
        if (!locked) {
            try {
                super.onTouchEvent(parent, child, event)
            } catch (e: IllegalAccessException) {
                true
            }
        } else {
            false
        }
}
