/*
 * Runs a private LinearLayoutManager and a swappable snap helper. onLayout pads both ends, each
 * scroll step rescales children through the transformer and reports progress toward the neighbour,
 * and when scrolling stops the child nearest the centre becomes currentItem. Only scrollToPosition
 * and onScrollEnd write currentItem, and the start and progress callbacks look up its holder, so
 * they are skipped while it is not laid out. The listener list is copied before each dispatch, so
 * a callback may add or clear listeners.
 */
package com.garvarix.passwallet.ui.widget.discretescrollview

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.garvarix.passwallet.ui.widget.discretescrollview.transform.DiscreteScaleTransformer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A wheel picker: a list whose centred item is the current one. Items snap to the centre,
 * shrink with their distance from it, and listeners follow the scroll from item to item.
 */
class DiscreteRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    /**
     * onItemScrollStart fires on each change to dragging or settling, so a flung drag reports
     * twice; onItemSelected fires on every idle, even when the item did not change.
     */
    interface OnItemScrollListener {
        fun onItemSelected(currentItemHolder: ViewHolder, adapterPosition: Int)

        fun onItemScrollStart(currentItemHolder: ViewHolder, adapterPosition: Int)

        fun onScrollProgress(
            progress: Float,
            currentPosition: Int,
            newPosition: Int,
            currentHolder: ViewHolder?,
            newCurrent: ViewHolder?
        )
    }

    /**
     * Starts vertical, and every size and centre calculation below reads this manager's
     * orientation.
     */
    private val linearLayoutManager = LinearLayoutManager(context, VERTICAL, false)
    private var snapHelper: SnapHelper = LinearSnapHelper()
    private val scrollListeners = mutableListOf<OnItemScrollListener>()
    private var transformer: DiscreteScaleTransformer? = null
    /**
     * Transform positions are clamped to plus or minus this many items, never fewer than 1.
     */
    private var clampTransformProgressAfter = 1
    /**
     * Time in milliseconds that smoothScrollToPosition takes to cover one item's length.
     */
    private var itemTransitionTimeMillis = 150

    var currentItem: Int = 0
        private set

    init {
        layoutManager = linearLayoutManager
        clipToPadding = false
        snapHelper.attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) {
                    onScrollEnd()
                } else if (newState == SCROLL_STATE_DRAGGING || newState == SCROLL_STATE_SETTLING) {
                    // Both drag and settle report the item that was current before the motion.
                    findViewHolderForAdapterPosition(currentItem)?.let { holder ->
                        scrollListeners.toList().forEach { it.onItemScrollStart(holder, currentItem) }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                applyTransformations()
                notifyScrollProgress()
            }
        })
    }

    fun setOrientation(orientation: DSVOrientation) {
        linearLayoutManager.orientation = orientation.value
    }

    // true: a fling slides over several items; false: one item per fling
    fun setSlideOnFling(slideOnFling: Boolean) {
        // The old helper must be detached first, because attaching a helper while another fling
        // listener is set throws IllegalStateException.
        snapHelper.attachToRecyclerView(null)
        snapHelper = if (slideOnFling) LinearSnapHelper() else PagerSnapHelper()
        snapHelper.attachToRecyclerView(this)
    }

    fun setOverScrollEnabled(enabled: Boolean) {
        overScrollMode = if (enabled) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
    }

    fun setItemTransitionTimeMillis(millis: Int) {
        itemTransitionTimeMillis = millis
    }

    fun setClampTransformProgressAfter(itemCount: Int) {
        // For example, 0 or a negative count becomes 1.
        clampTransformProgressAfter = max(1, itemCount)
    }

    fun setItemTransformer(transformer: DiscreteScaleTransformer) {
        this.transformer = transformer
        applyTransformations()
    }

    fun addOnItemScrollListener(listener: OnItemScrollListener) {
        scrollListeners.add(listener)
    }

    fun clearItemScrollListeners() {
        scrollListeners.clear()
    }

    fun cancelPendingScroll() {
        stopScroll()
    }

    override fun scrollToPosition(position: Int) {
        // currentItem is set here because this jump does not pass through the scroll states that
        // update it in onScrollEnd.
        currentItem = position
        linearLayoutManager.scrollToPositionWithOffset(position, 0)
        post { applyTransformations() }
    }

    override fun smoothScrollToPosition(position: Int) {
        val scroller = object : LinearSmoothScroller(context) {
            // Aims the target's centre at the box centre: a box of 0..1000 and a view of
            // 1200..1400 give 500 - 1300 = -800.
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int =
                (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)

            // Returns milliseconds per pixel so that one item takes itemTransitionTimeMillis: 150
            // ms over a 300 px item is 0.5 ms per pixel. Size is at least 1 when no child is
            // attached.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                val itemSize = max(1, itemSize())
                return itemTransitionTimeMillis.toFloat() / itemSize
            }
        }
        scroller.targetPosition = position
        linearLayoutManager.startSmoothScroll(scroller)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Pad the ends so that the first and the last item can reach the centre
        val size = itemSize()
        if (size > 0) {
            val vertical = linearLayoutManager.orientation == VERTICAL
            // With height 1000 and item 200, the padding is 400 at each end, so a centred item
            // spans 400..600.
            val padding = max(0, ((if (vertical) height else width) - size) / 2)
            val current = if (vertical) paddingTop else paddingLeft
            // Padding is reset only when it changes, because setPadding requests another layout;
            // the posted scroll re-centres currentItem under the new padding, and the cross axis
            // is set to 0.
            if (padding != current) {
                if (vertical) setPadding(0, padding, 0, padding) else setPadding(padding, 0, padding, 0)
                post { scrollToPosition(currentItem) }
            }
        }
        applyTransformations()
    }

    /**
     * Every calculation treats all items as the size of the first attached child, and returns 0
     * when none is attached.
     */
    private fun itemSize(): Int {
        val child = getChildAt(0) ?: return 0
        return if (linearLayoutManager.orientation == VERTICAL) child.height else child.width
    }

    private fun centre(): Float =
        if (linearLayoutManager.orientation == VERTICAL) height / 2f else width / 2f

    private fun childCentre(child: View): Float =
        if (linearLayoutManager.orientation == VERTICAL) (child.top + child.bottom) / 2f
        else (child.left + child.right) / 2f

    // The item's distance from the centre, in items
    private fun positionOf(child: View): Float {
        // With a 200 px item, a child centre of 700 and a view centre of 500 give 1.0, one item
        // past the centre.
        val size = max(1, itemSize())
        return (childCentre(child) - centre()) / size
    }

    private fun closestChild(): View? {
        var closest: View? = null
        var best = Float.MAX_VALUE
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val distance = abs(childCentre(child) - centre())
            // Only a strictly smaller distance replaces the best, so on a tie the lower child
            // index wins.
            if (distance < best) {
                best = distance
                closest = child
            }
        }
        return closest
    }

    private fun applyTransformations() {
        val transformer = transformer ?: return
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val position = positionOf(child)
            // With a clamp of 1, a position of 2.5 becomes 1.0, so every item beyond one step gets
            // the end transform.
            transformer.transformItem(
                child,
                max(-clampTransformProgressAfter.toFloat(), min(clampTransformProgressAfter.toFloat(), position))
            )
        }
    }

    private fun notifyScrollProgress() {
        if (scrollListeners.isEmpty()) return
        val current = findViewHolderForAdapterPosition(currentItem)?.itemView ?: return
        val offset = positionOf(current)
        // A positive offset means the current item has moved toward the end, so the item before it
        // is coming in; an offset of exactly 0 picks the next item.
        val newPosition = if (offset > 0) currentItem - 1 else currentItem + 1
        val itemCount = adapter?.itemCount ?: 0
        // Nothing is reported at the list ends, where that side has no neighbour.
        if (newPosition < 0 || newPosition >= itemCount) return
        // Progress is capped at 1 once the old item is a full item away, before onScrollEnd moves
        // currentItem.
        val progress = min(1f, abs(offset))
        val currentHolder = findViewHolderForAdapterPosition(currentItem)
        val newHolder = findViewHolderForAdapterPosition(newPosition)
        scrollListeners.toList().forEach {
            it.onScrollProgress(progress, currentItem, newPosition, currentHolder, newHolder)
        }
    }

    private fun onScrollEnd() {
        val child = closestChild() ?: return
        val holder = getChildViewHolder(child) ?: return
        val position = holder.adapterPosition
        // A child whose adapter position is pending leaves currentItem and the listeners
        // untouched.
        if (position == NO_POSITION) return
        currentItem = position
        scrollListeners.toList().forEach { it.onItemSelected(holder, position) }
    }
}
