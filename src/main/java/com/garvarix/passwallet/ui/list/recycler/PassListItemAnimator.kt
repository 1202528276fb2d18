/*
 * Animates the pass list: changes are not animated and removals take no time, while added and
 * moved pass holders slide vertically back to their resting place. An addition waits until its
 * holder reports it has loaded, then slides up from one card height below and calls the optional
 * end callback.
 */
package com.garvarix.passwallet.ui.list.recycler

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class PassListItemAnimator (
        private var onAnimationEnd: (() -> Unit)?
): DefaultItemAnimator() {

    init {
        supportsChangeAnimations = false
        removeDuration = 0L
    }

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        if (holder is PassListViewHolder) {
            dispatchAddStarting(holder)
            // Starts one view height lower, so the card rises into place.
            holder.itemView.translationY = holder.itemView.height.toFloat()
            holder.runWhenLoaded {
                holder.itemView.animate()
                        .translationY(0f)
                        .withEndAction {
                            onAnimationEnd?.invoke()
                            dispatchAddFinished(holder)
                        }
            }
            return true
        }
        // Holders of other types finish at once, with no animation.
        dispatchAddFinished(holder)
        return false
    }

    override fun animateMove(holder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        val yDelta = toY - fromY
        // A move with no vertical change finishes at once, so purely horizontal moves are not
        // animated.
        return if (holder is PassListViewHolder && yDelta != 0) {
            dispatchMoveStarting(holder)
            // Shifting the view by the negative delta keeps it where it was on screen, and
            // animating to 0 then slides it to its new place.
            holder.itemView.translationY = (-yDelta).toFloat()
            holder.itemView.animate()
                    .translationY(0f)
                    .withEndAction {
                        dispatchMoveFinished(holder)
                    }
            true
        } else {
            dispatchMoveFinished(holder)
            false
        }
    }
}
