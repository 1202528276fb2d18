/*
 * Opens the details view for the selected pass while the fragment is still attached: it sets up
 * the details adapter, hides the card, loads the details image, prepares the recycler and
 * schedules the scroll. It then runs the panorama and partner checks, and shows the eligibility
 * dialog only on an animated open.
 */
package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.list.recycler.PassListViewHolder

internal class PassListFragmentShowDetailsViewClosure1x2(
    private val fragment: PassListFragment,
    private val viewHolder: PassListViewHolder,
    private val selectedPass: SdkPass
) : () -> Unit {
    override fun invoke() {
        // Does nothing if the fragment is not added or is detached, so a late callback touches no
        // views.
        if (fragment.isAdded && fragment.isDetached.not()) {
            fragment.setupDetailsAdapter()
            viewHolder.itemView.alpha = 0f
            val requestManager = fragment.requestManager
            PassListAnimations.loadDetailsImage(requestManager, fragment.currentPage)
            PassListAnimations.prepareRecycler(fragment.recyclerView)
            fragment.scheduleDetailsScroll()
            fragment.checkPanorama(selectedPass)
            fragment.checkPartner(selectedPass)
            if (fragment.openPassAnimated) {
                fragment.showEligibilityDialog(selectedPass)
                // Clearing the flag after the dialog means it appears once per animated open.
                fragment.openPassAnimated = false
            }
        }
    }
}
