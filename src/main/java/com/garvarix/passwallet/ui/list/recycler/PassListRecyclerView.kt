/*
 * Extends RecyclerView with a custom layout manager and a lazily created overscroll bounce
 * behavior that CoordinatorLayout attaches through getBehavior. setupLayoutManager stores the
 * layout manager in a field, and afterScroll, isBounceAllowed and resetList read that field, so
 * until setup runs they do nothing or report false. afterScroll chains two stages: the layout
 * manager's pending after-scroll hook, then the bounce behavior's settle callback.
 */
package com.garvarix.passwallet.ui.list.recycler

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.list.PassListAnimations

class PassListRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs),
    CoordinatorLayout.AttachedBehavior {

    /**
     * Creates the behavior only on first call, so CoordinatorLayout and this view share one
     * instance.
     */
    override fun getBehavior(): OverScrollBounceBehavior {
        if (bounceBehavior == null) {
            bounceBehavior = OverScrollBounceBehavior()
        }
        return bounceBehavior!!
    }

    private var bounceBehavior: OverScrollBounceBehavior? = null

    var disableListTap = false

    private var adapter: PassListAdapter? = null

    private var layoutManager: PassListLayoutManager? = null

    val content: List<ListItem>? get() = (getAdapter() as? PassListAdapter)?.getItems()

    override fun onFinishInflate() {
        super.onFinishInflate()
        setItemViewCacheSize(30)
        // Reading behavior goes through getBehavior, so the field is non-null once inflation
        // finishes.
        bounceBehavior = behavior
    }

    fun setRecyclerViewMargin(hasBottomMenu: Boolean) {
        val params = layoutParams as ViewGroup.MarginLayoutParams
        val menuHeight = resources.getDimensionPixelSize(R.dimen.bottom_menu_height)
        params.bottomMargin = if (hasBottomMenu) menuHeight else 0
        layoutParams = params
    }

    fun setupLayoutManager(itemSize: Pair<Int, Int>) {
        setItemViewCacheSize(30)
        PassListAnimations.setItemSize(itemSize)

        // For an item height of 200, collapsed is 172 and expanded is 198, because toInt truncates
        // 198.6.
        val collapsedItemHeight = (itemSize.second * 0.86f).toInt()
        val expandedItemHeight = (itemSize.second * 0.993f).toInt()

        val lm = PassListLayoutManager(itemSize, collapsedItemHeight, expandedItemHeight)

        lm.setHeightRange(collapsedItemHeight)
        layoutManager = lm

        setLayoutManager(lm)
    }

    fun afterScroll(action: () -> Unit) {
        // Only one action can be queued, so a call made while another is pending is dropped.
        if (layoutManager?.getPendingAfterScroll() != null) {
            // An after-scroll action is already pending
            return
        }

        layoutManager?.let { lm ->
            lm.setPendingAfterScroll {
                itemAnimator = null
                bounceBehavior?.let {
                    it.setSettleCallback {
                        action()
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the behavior exists, is not overscrolled, and a layout manager exists
     * and is idle.
     */
    fun isBounceAllowed(): Boolean {
        return bounceBehavior?.let {
            !it.isOverscrolled && !(layoutManager?.let { lm ->
                lm.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
            } ?: run {
                true
            })
        } ?: false
    }

    fun resetList(isInBackground: Boolean = false) {
        bounceBehavior?.let {
            it.stopSpring()
        }
        // Halts the spring, then scrolling, before the layout manager resets.
        stopScroll()
        stopNestedScroll()
        layoutManager?.let { it.reset() }
    }

}
