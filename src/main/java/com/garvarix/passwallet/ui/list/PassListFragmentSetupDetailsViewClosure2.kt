/*
 * Slide callback for the details bottom sheet: as slideOffset moves from 0 to 1, it fades in the
 * details list and, while details are requested, scales the selected card and moves it to follow
 * the sheet's top. On a settling slide below 0.7 it closes the detail view through
 * toggleDetailedView instead. List animations are off only when the sheet sits fully open during a
 * requested open, and on in every other case.
 */
package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.ui.list.details.PassBottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior

internal class PassListFragmentSetupDetailsViewClosure2(
    private val height: Float,
    private val fragment: PassListFragment,
    private val bottomSheetBehavior: PassBottomSheetBehavior,
    private val size: Pair<Int, Int>,
    private val minBottomOffset: Float
) : (Float) -> Unit {
    override fun invoke(slideOffset: Float) {
        // Anchor equals height at offset 0 and shrinks to 0 at offset 1, so height 1000 with
        // offset 0.25 gives 750.
        val anchorYOffset = height * (1 - slideOffset)
        // Scale runs from 0.9 at offset 0 up to 1 at offset 1, so offset 0.5 gives 0.95.
        val scale = 1 - (0.1f * (1 - slideOffset))
        (fragment.getDetailsView()?.frontImageView)?.let {
            // The front image shows only at exactly 1f, when the sheet is fully open; any partial
            // offset hides it.
            it.alpha = if (slideOffset == 1f) 1f else 0f
        }
        fragment.detailsRecyclerView.alpha = slideOffset
        if (fragment.detailsOpenRequested) {
            PassListAnimations.animationsEnabled = slideOffset != 1f
            // Scale and move the selected card along with the sheet
            val holder = fragment.getSelectedViewHolder()
            if (holder != null) {
                val viewYOffset = holder.itemView.top
                // Moves the card from its layout top to the anchor, so top 200 with anchor 750
                // gives 550.
                val translation = anchorYOffset - viewYOffset
                holder.itemView.scaleX = scale
                holder.itemView.scaleY = scale
                val selectedPosition = fragment.selectedPosition
                when {
                    // Toggles only when the sheet is settling, the offset is below 0.7 and the
                    // anchor is above size.second minus minBottomOffset; otherwise the card is
                    // moved to the anchor.
                    selectedPosition != null
                    && bottomSheetBehavior.state == BottomSheetBehavior.STATE_SETTLING
                    && anchorYOffset < size.second - minBottomOffset && fragment.detailsOpenRequested
                    && slideOffset < 0.7f -> {
                        fragment.toggleDetailedView(selectedPosition)
                    }
                    else -> holder.itemView.translationY = translation
                }
            }
        } else PassListAnimations.animationsEnabled = true
    }

}
