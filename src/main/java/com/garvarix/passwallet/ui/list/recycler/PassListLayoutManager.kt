/*
 * Lays out a vertical stack of overlapping pass cards. computeItemRects turns each adapter item's
 * grouping into a content-space rectangle, and onLayoutChildren, scrollVerticallyBy and
 * fillVisibleViews use those rectangles and the shared scrollOffset to place, recycle and add
 * child views. Cards scrolled past the top are pinned there, shrunk and faded. Pulling past the
 * bottom spreads the cards apart, and pulling above the top shifts each section by a parallax
 * amount. A layout pass must run before the scroll and fill methods, because they read itemRects
 * and the stored recycler. Callers can queue an action for the next idle scroll state or for the
 * end of the next layout.
 */
package com.garvarix.passwallet.ui.list.recycler

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.PointF
import android.graphics.Rect
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.util.SparseIntArray
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.garvarix.passwallet.utils.PassAnimatorListener
import kotlin.math.max
import kotlin.math.min

/**
 * itemSize is the card width and full card height. collapsedItemHeight and expandedItemHeight are
 * not card heights but how much of a card the next card covers, so each card shows itemSize.second
 * minus that amount before the next one begins.
 */
internal class PassListLayoutManager(
    private val itemSize: Pair<Int, Int>,
    private val collapsedItemHeight: Int,
    private val expandedItemHeight: Int
) : RecyclerView.LayoutManager(), RecyclerView.SmoothScroller.ScrollVectorProvider {
    /**
     * Used as the overscroll allowance past maxScroll and as the extra band above the viewport in
     * fillVisibleViews.
     */
    private val defaultHeight: Int = collapsedItemHeight
    private var lastDy = 0

    private var adapter: RecyclerView.Adapter<*>? = null

    /** All item rectangles in content coordinate system. */
    private val itemRects = SparseArray<Rect>()
    /**
     * Maps each item index to a section number, advanced whenever an item's position is 0;
     * applyParallaxOffset multiplies its shift by section + 1.
     */
    private val sectionIndexes = SparseIntArray()

    /**
     * Content offset from [0;0] position in pixels.
     */
    var scrollOffset = 0

    /**
     * Maximum allowed content offset.
     *
     * This value is calculated based on the size of the views in list.
     */
    var maxScroll = -1

    /**
     * Stored by onLayoutChildren; animateSnapBack and fillVisibleViews dereference it with !!, so
     * they need a layout pass to have run first.
     */
    private var recycler: RecyclerView.Recycler? = null

    /**
     * True for an index once its view has been added and laid out; the fill loops stop at a
     * laid-out index so a view is not added twice.
     */
    private val laidOutFlags = SparseBooleanArray()

    private var verticalScrollEnabled = true

    private var isAnimating = false

    /**
     * Multiplied into the parallax shift in applyParallaxOffset.
     */
    private var heightRange = 0

    /**
     * Mirrors the RecyclerView scroll state, and is also set to SETTLING during the snap-back
     * animation.
     */
    private var scrollState = RecyclerView.SCROLL_STATE_IDLE

    private var pendingAfterScroll: (() -> Unit)? = null
    private var pendingLayoutAction: (() -> Unit)? = null

    var onScrollOffsetChanged: ((Int) -> Unit)? = null

    fun setHeightRange(heightRange: Int) {
        this.heightRange = heightRange
    }

    /**
     * Runs post at once and clears it when the list is idle. Otherwise it is kept for
     * onScrollStateChanged to run on the next idle state with an in-range offset. Passing null
     * clears any pending action.
     */
    fun setPendingAfterScroll(post: (() -> Unit)?) {
        pendingAfterScroll = post
        if (post != null && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            post()
            pendingAfterScroll = null
        }
    }

    /**
     * Runs action at once when every adapter item already has a rectangle; otherwise
     * addVisibleViews runs it at the end of the next layout.
     */
    fun setPendingLayoutAction(action: () -> Unit) {
        pendingLayoutAction = action
        if (itemRects.size() == itemCount) {
            action()
            pendingLayoutAction = null
        }
    }

    override fun canScrollHorizontally(): Boolean {
        return false
    }

    override fun canScrollVertically(): Boolean {
        return verticalScrollEnabled
    }

    /**
     * Points up when the target is above the first attached child and down otherwise; returns null
     * when there are no children.
     */
    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
        if (childCount == 0) {
            return null
        }
        val firstChild = getChildAt(0) ?: return null
        val firstChildPos = getPosition(firstChild)
        val direction = if (targetPosition < firstChildPos) -1f else 1f
        return PointF(0f, direction)
    }

    /**
     * currentMaxScroll is the last card's bottom minus the viewport height, less the part of the
     * last card beyond its collapsed overlap. Example: bottom 3000, height 1000, itemSize 500,
     * collapsed 430 gives 1930. The animator is built from currentMaxScroll to scrollOffset and
     * then reversed, so it plays from the current offset down to currentMaxScroll and refills
     * views on each frame.
     */
    fun animateSnapBack() {
        // Removes the last item view and animates the scroll offset back within bounds.

        // Maximum scroll offset once the last item is removed
        val currentMaxScroll = itemRects.get(itemRects.size() - 1).bottom - height -
                (itemSize.second - collapsedItemHeight)

        // getChildAt takes a child index, here the last item's position; when no child sits at
        // that index nothing is removed.
        val lastView = getChildAt(itemRects.size() - 1)
        if (lastView != null) {
            removeAndRecycleView(lastView, recycler!!)
        }

        // Animation happens only when the offset is positive and at or beyond the new maximum.
        // Otherwise maxScroll is set to -1, which makes onLayoutChildren skip its bounds check and
        // recompute maxScroll.
        if (scrollOffset >= currentMaxScroll && scrollOffset > 0) {
            // Animates back to actual scroll position
            scrollState = RecyclerView.SCROLL_STATE_SETTLING
            val animator = ValueAnimator.ofInt(currentMaxScroll, scrollOffset)

            animator.duration = 300
            // Read by layoutItemAt, which measures the last card's shrink ratio differently while
            // this is set.
            isAnimating = true
            animator.addUpdateListener { valueAnimator ->
                scrollOffset = valueAnimator.animatedValue as Int
                fillVisibleViews()
            }
            animator.addListener(object : PassAnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    isAnimating = false
                    scrollState = RecyclerView.SCROLL_STATE_IDLE
                    // The final layout rebuilds itemRects and maxScroll with the offset back in
                    // range.
                    requestLayout()
                }
            })

            animator.reverse()
        } else {
            // Set maxScroll to be recalculated on next layout
            maxScroll = -1
            requestLayout()
        }
    }

    /**
     * Returns the lowest index whose rectangle meets the viewport and whose view is laid out, or 0
     * if none does.
     */
    fun findFirstVisibleItemPosition(): Int {
        val itemsCount = itemRects.size()

        val screenY = Rect(0, scrollOffset, width, scrollOffset + height)
        var firstItem = 0

        for (i in 0 until itemsCount) {
            val viewRect = itemRects.get(i)
            if (Rect.intersects(screenY, viewRect) && laidOutFlags.get(i)) {
                firstItem = i
                break
            }
        }

        return firstItem
    }

    /**
     * Returns how much of the next card overlaps this one, not a view height. A grouped item gets
     * expandedItemHeight unless it is a ListPassGroup that is last in its group. Every other case
     * gets collapsedItemHeight, including when there is no adapter or the position is out of
     * range.
     */
    fun getItemHeight(position: Int): Int {
        val ad = this.adapter

        if (ad == null || ad.itemCount <= position) {
            return collapsedItemHeight
        }

        val item = (ad as PassListAdapter).getItems()[position]

        return if (item.isGrouped && !(item is ListPassGroup && item.isLastInGroup)) {
            expandedItemHeight
        } else {
            collapsedItemHeight
        }
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.WRAP_CONTENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Calculates sizes of all list elements and put this data to [itemRects]
     */
    private fun computeItemRects() {
        itemRects.clear()
        laidOutFlags.clear()
        sectionIndexes.clear()
        // Rectangles start below the top padding and follow each other with no gaps.
        var offset = paddingTop
        var index = 0

        val count = itemCount

        var currentSection = -1

        for (i in 0 until count) {
            val isLast = i == count - 1
            // The last card keeps the full itemSize.second because nothing overlaps it. Example
            // with itemSize.second 500: an ungrouped item spans 500 - 430 = 70 px and a grouped
            // one spans 500 - 496 = 4 px.
            val heightDiff = if (!isLast) getItemHeight(i) else 0
            val actualItemHeight = itemSize.second - heightDiff

            val rect = Rect()
            // Centres the card horizontally within the RecyclerView width.
            val leftRightMargin = (width - itemSize.first) / 2f
            rect.left = leftRightMargin.toInt()
            rect.top = offset
            rect.right = (width - leftRightMargin).toInt()
            rect.bottom = rect.top + actualItemHeight

            // Each item with position 0 opens a new section, so the first section is 0 when the
            // first item has position 0.
            if ((adapter as PassListAdapter).getItems()[i].position == 0) {
                currentSection++
            }

            sectionIndexes.put(index, currentSection)
            index++

            itemRects.put(i, rect)
            laidOutFlags.put(i, false)

            offset += actualItemHeight
        }
        // With no items, maxScroll becomes 0 instead of staying -1.
        if (count == 0) {
            maxScroll = 0
        } else {
            updateMaxScroll()
        }
    }

    /**
     * The offset at which the last card's bottom meets the viewport bottom, floored at 0 when the
     * content is shorter than the viewport; it needs at least one rectangle.
     */
    fun updateMaxScroll() {
        maxScroll = itemRects.get(itemRects.size() - 1).bottom - height

        if (maxScroll < 0) {
            maxScroll = 0
        }
    }

    fun getPendingAfterScroll(): (() -> Unit)? {
        return pendingAfterScroll
    }

    fun getScrollState(): Int {
        return scrollState
    }

    fun countVisibleItems(): Int {
        val itemsCount = itemRects.size()
        val screenY = Rect(0, scrollOffset, width, scrollOffset + height)
        var visibleItemsCount = 0

        for (i in 0 until itemsCount) {
            val viewRect = itemRects.get(i)
            if (Rect.intersects(screenY, viewRect) && laidOutFlags.get(i)) {
                visibleItemsCount++
            }
        }

        return visibleItemsCount
    }

    /**
     * The range is inclusive at both ends, so it also covers the index just after the last visible
     * one.
     */
    fun isItemVisible(position: Int): Boolean {
        val firstItem = findFirstVisibleItemPosition()
        val itemsOnScreen = countVisibleItems()
        return position in firstItem..(firstItem + itemsOnScreen)
    }

    /**
     * Keeps a reference to the current adapter.
     */
    override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
        super.onAdapterChanged(oldAdapter, newAdapter)
        adapter = newAdapter
    }

    /**
     * Called by RecyclerView when it starts a layout pass.
     * This is where we add and lay out views.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Kept for use outside layout passes, by fillVisibleViews, addAndLayoutItem and
        // animateSnapBack.
        this.recycler = recycler

        // While scrolling is disabled, layout is skipped and the attached views stay where they
        // are.
        if (state.isPreLayout || !verticalScrollEnabled) {
            return
        }

        // A maxScroll of -1 means it has not been computed yet, so the bounds check is skipped and
        // layout proceeds.
        if (maxScroll != -1 && (scrollOffset > maxScroll || scrollOffset < 0)) {
            // Don't lay out while the scroll offset is out of bounds.
            return
        }

        // Offsets of all items in dataset
        computeItemRects()

        //Temporarily detach all views.
        detachAndScrapAttachedViews(recycler)

        //Add views that currently appear on screen
        addVisibleViews(recycler)
    }

    override fun onScrollStateChanged(newState: Int) {
        // Recorded before the check below, so getScrollState reports the new state even when the
        // pending action is held back.
        scrollState = newState
        super.onScrollStateChanged(newState)
        val maxOffset = maxScroll
        val offset = scrollOffset

        // An idle state reached while overscrolled keeps the pending action waiting; it runs only
        // when the offset is in 0..maxScroll.
        if (offset < 0 || offset > maxOffset) {
            return
        }

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            pendingAfterScroll?.let {
                it()
                setPendingAfterScroll(null)
            }
        }
    }

    private fun layoutChild(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        layoutDecoratedWithMargins(view, left, top, right, bottom)
    }

    /**
     * Lays out an item; items scrolled past the top shrink and fade out.
     */
    private fun layoutItemAt(view: View, position: Int, rect: Rect, isUserScrolling: Boolean = true) {
        val top = rect.top
        val originalHeight = rect.bottom - rect.top
        // deltaScale is zero within bounds. Past maxScroll it is the overscroll divided by 1.2,
        // since defaultHeight cancels out: 60 px past maxScroll gives 50, which pushes the card
        // back down.
        val deltaScale = if (isUserScrolling) {
            0
        } else {
            (((scrollOffset - maxScroll).toFloat()) * (defaultHeight.toFloat() / 1.2f)).div(
                defaultHeight
            ).toInt()
        }
        // How far the card's top has moved above the viewport top; while this lies in 0..height +
        // originalHeight, the card counts as scrolled past.
        var actualTop = scrollOffset - top - deltaScale
        var actualBottom = originalHeight
        val animating = isAnimating
        val lastItemPosition = itemCount - 1
        val heightDiff = getItemHeight(position)

        // The last card is never shrunk during bottom overscroll. This branch places the card at
        // its normal viewport position at full scale and opacity.
        if (actualTop !in 0..(height + originalHeight) ||
            (!isUserScrolling && position == lastItemPosition)
        ) {
            actualTop = rect.top - scrollOffset + max(0, deltaScale)
            actualBottom = rect.bottom - scrollOffset + deltaScale
            view.scaleX = 1f
            view.scaleY = 1f
            view.alpha = 1f

        } else {
            // ratio is the fraction of the card's own step scrolled past. Example: a 70 px step
            // scrolled 35 px gives ratio 0.5, scale 1 - 0.25/3 ≈ 0.92 and alpha 0.75. Alpha
            // reaches 0 at ratio 1, and scale reaches 0 at about 1.73.
            var ratio = actualTop.toFloat() / originalHeight.toFloat()
            if (isAnimating && position == itemCount - 1) {
                ratio = actualTop.toFloat() / (originalHeight - heightDiff).toFloat()
            }

            val easingParam = 1f

            val scale = max(0f, 1 - (easingParam * ratio * ratio) / 3)
            val alphaRatio = max(0f, 1 - (easingParam * ratio * ratio))

            view.scaleX = scale
            view.scaleY = scale
            view.alpha = alphaRatio
            // The shrinking card is pinned to the viewport top, and its top-centre pivot makes it
            // shrink toward that edge.
            actualTop = 0
        }


        val rectItemHeight = itemSize.second
        // When the overlap value is smaller than the laid-out span, as for the last card whose
        // rectangle holds the full item height, the bottom is reset so the view spans exactly
        // itemSize.second.
        if (actualTop - actualBottom + heightDiff < 0) {
            actualBottom = actualTop + rectItemHeight - heightDiff
        }

        // Adding heightDiff extends the view past its own rectangle into the next card's, which is
        // what makes the cards overlap.
        layoutChild(view, rect.left, actualTop, rect.right, actualBottom + heightDiff)
    }


    /**
     * Add and lay out visible views
     */
    private fun addVisibleViews(recycler: RecyclerView.Recycler) {
        // Screen bounds in content coordinate system
        val screenY = Rect(0, scrollOffset - height, width, scrollOffset + height + height)
        // screenY reaches one viewport above to two viewports below the visible area, so views are
        // created ahead of scrolling.
        val count = itemCount

        for (i in 0 until count) {
            val viewRect = itemRects.get(i)

            if (Rect.intersects(screenY, viewRect)) {
                val view = recycler.getViewForPosition(i)
                addView(view)
                measureChildWithMargins(view, 0, 0)

                val position = getPosition(view)
                layoutItemAt(view, position, viewRect)

                laidOutFlags.put(i, true)
                // A top-centre pivot makes the scale applied in layoutItemAt shrink the card
                // toward its top edge.
                view.pivotY = 0f
                view.pivotX = view.measuredWidth / 2f

                // Stops once a card's top lies more than a viewport below the visible top, even
                // though the band reaches further.
                if (viewRect.top - scrollOffset > height) break
            }
        }

        // Runs after all views are placed, so the queued action sees the finished layout.
        pendingLayoutAction?.let {
            it()
        }
        pendingLayoutAction = null
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val count = itemCount

        if (count == 0 || dy == 0) {
            return 0
        }

        var consumed = dy

        // Scrolling above the top is allowed down to -height, and a step that would pass that
        // limit is refused entirely rather than clamped. At the bottom, the offset is clamped to
        // maxScroll + defaultHeight. Example: maxScroll 1930, defaultHeight 430, offset 2300, dy
        // 100 gives consumed 60.
        if (scrollOffset + dy < -height) {
            // Overscrolled to the upper bound.
            consumed = 0
        } else if (scrollOffset + dy > maxScroll + defaultHeight) {
            // Overscrolled to the bottom. Change scroll to the maximum allowed value
            consumed = maxScroll + defaultHeight - scrollOffset
        }

        scrollOffset += consumed
        lastDy = dy

        if (state != null && state.isPreLayout) {
            return consumed
        }

        // A negative offset uses the parallax layout. Otherwise views are refilled, with
        // bottom-overscroll spreading switched on once the offset reaches maxScroll.
        if (childCount > 0) {
            if (scrollOffset < 0) {
                applyScrollEffects()
            } else {
                fillVisibleViews(scrollOffset < maxScroll)
            }

        }

        return consumed
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val sc = object : LinearSmoothScroller(recyclerView.context) {
            // Aligns the target item with the top, without going past the maximum scroll offset
            override fun calculateDyToMakeVisible(view: View, snapPreference: Int): Int {
                // Returns scrollOffset minus the target's top; LinearSmoothScroller scrolls by the
                // negative of this, so the target's top lands at the viewport top. When snapping
                // to end would pass maxScroll, the overflow is added so the scroll stops at
                // maxScroll. Example: offset 200, top 900, maxScroll 700 returns -500 and ends at
                // 700. valueAt matches get because the keys are 0..count-1.
                val pos = targetPosition
                val viewTop = itemRects.valueAt(pos).top
                val scrollDiff = scrollOffset - viewTop
                val expectedOffset = scrollOffset - scrollDiff

                return if (snapPreference == SNAP_TO_END && expectedOffset > maxScroll) {
                    val overflow = expectedOffset - maxScroll
                    scrollDiff + overflow
                } else {
                    scrollDiff
                }
            }
        }.apply {
            targetPosition = position
        }

        super.startSmoothScroll(sc)
    }

    /**
     * Add views for current scroll offset and update their positions
     */
    fun fillVisibleViews(isUserScrolling: Boolean = true) {
        // The band runs from defaultHeight above the viewport to its bottom edge, narrower than in
        // addVisibleViews, so views outside it are recycled here.
        val screenY = Rect(0, scrollOffset - defaultHeight, width, scrollOffset + height)

        var leastIndex = -1
        var topMostIndex = -1
        // Walks children from last to first. The first on-band child met sets topMostIndex, and
        // leastIndex tracks the lowest on-band position.
        var i = childCount - 1

        while (i > -1) {
            val child = getChildAt(i)
            if (child == null) {
                i--
                continue
            }
            val position = getPosition(child)
            // A child whose position has no rectangle stops the whole refill.
            val rect = itemRects.get(position) ?: return

            if (!Rect.intersects(screenY, rect)) {
                // Item is out of screen
                removeAndRecycleView(child, recycler!!)
                laidOutFlags.put(position, false)
            } else {
                // Item is on screen, update its position
                if (topMostIndex < 0) {
                    topMostIndex = position
                }
                if (leastIndex < 0) {
                    leastIndex = position
                } else {
                    leastIndex = min(leastIndex, position)
                }
                layoutItemAt(child, position, rect, isUserScrolling)
            }
            i--
        }

        // Prepends missing cards above, at child index 0, until it meets an off-band or already
        // laid-out index.
        if (leastIndex > 0) {
            for (i in leastIndex - 1 downTo 0) {
                val rect = itemRects.get(i) ?: break
                if (!Rect.intersects(screenY, rect) || laidOutFlags.get(i)) {
                    break
                }

                addAndLayoutItem(i, true)
            }
        }

        val itemCount = itemCount

        // Appends cards after topMostIndex; with no child on the band, topMostIndex is -1 and the
        // search starts at item 0.
        for (i in topMostIndex + 1 until itemCount) {
            val rect = itemRects.get(i) ?: break
            if (!Rect.intersects(screenY, rect) || laidOutFlags.get(i)) {
                break
            }

            addAndLayoutItem(i, false)
        }
    }

    fun setScrollEnabled(scrollEnabled: Boolean) {
        this.verticalScrollEnabled = scrollEnabled
    }

    /**
     * Lays out the children with a parallax offset while scrolled above the top.
     */
    fun applyScrollEffects() {
        // Notifies the listener with the current offset, then repositions every attached child
        // through applyParallaxOffset without adding or removing views.
        onScrollOffsetChanged?.invoke(scrollOffset)

        var firstIndex = -1
        var leastIndex = -1
        var i = childCount - 1

        while (i > -1) {
            val view = getChildAt(i)

            if (view == null) {
                i--
                continue
            }
            val index = getPosition(view)

            if (firstIndex < 0) {
                firstIndex = index
            }

            if (leastIndex < 0) {
                leastIndex = index
            } else {
                leastIndex = min(leastIndex, index)
            }

            val rect = itemRects.get(index)
            if (rect != null) {
                applyParallaxOffset(view, index, rect)
            }

            i--
        }
    }

    private fun applyParallaxOffset(child: View, index: Int, rect: Rect) {
        // Children are placed at their content coordinates without subtracting scrollOffset,
        // shifted down by one eighth of (section + 1) × parallaxOffset. Example: scrollOffset
        // -100, heightRange 430 and height 1000 give parallaxOffset 43, so section 0 moves 5 px
        // and section 2 moves 16 px.
        val parallaxOffset = (-scrollOffset * heightRange) / height
        val parallaxSectionOffset = (sectionIndexes.get(index) + 1) * parallaxOffset
        val top = rect.top + (parallaxSectionOffset.toFloat() / 8f).toInt()
        val bottom = rect.bottom + (parallaxSectionOffset.toFloat() / 8f).toInt()

        // Clears any shrink and fade left from layoutItemAt.
        child.scaleX = 1f
        child.scaleY = 1f
        child.alpha = 1f

        val heightDiff = getItemHeight(index)

        layoutChild(child, rect.left, top, rect.right, bottom + heightDiff)
    }

    /**
     * Clears the offset, state, attached views and rectangles; the next layout pass rebuilds the
     * rectangles from offset 0.
     */
    fun reset() {
        scrollOffset = 0
        scrollState = RecyclerView.SCROLL_STATE_IDLE
        removeAllViews()
        itemRects.clear()
    }

    /**
     * Add and lay out a single item.
     */
    private fun addAndLayoutItem(position: Int, first: Boolean) {
        // Needs the recycler stored by onLayoutChildren; without it nothing is added.
        val view = recycler?.getViewForPosition(position) ?: return

        measureChildWithMargins(view, 0, 0)
        view.pivotY = 0f
        view.pivotX = view.measuredWidth / 2 * 1f

        // Inserting at child index 0 keeps child order ascending by position, which the reverse
        // walk in fillVisibleViews relies on.
        if (first) {
            addView(view, 0)
        } else {
            addView(view)
        }

        val rect = itemRects.get(position)

        layoutItemAt(view, position, rect)
        laidOutFlags.put(position, true)
    }
}
