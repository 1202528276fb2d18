/*
 * Callback that takes a selected pass's front image, which may be null, and opens the pass's
 * details. It sets the image on the row's view holder, runs the details-appear animation on the
 * fragment's list, then binds the details menu and animates it in.
 */
package com.garvarix.passwallet.ui.list

import android.graphics.drawable.Drawable
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.list.details.PassDetailsView
import com.garvarix.passwallet.ui.list.recycler.PassListViewHolder

internal class PassListFragmentShowDetailsViewClosure(
	private val viewHolder: PassListViewHolder,
	private val fragment: PassListFragment,
	private val position: Int,
	private val paddingBottom: Int,
	private val endAction: (() -> Unit)?,
	private val selectedPass: SdkPass,
	private val exists: Boolean

) : (Drawable?) -> Unit {
	override fun invoke(frontImage: Drawable?) {
		if (frontImage != null) viewHolder.setImage(frontImage)
		// With no image the outline provider is cleared, and the holder keeps whatever image it
		// already had.
		viewHolder.imageView.outlineProvider = if (frontImage == null) null else PassDetailsView.FrontImageOutlineProvider()

		// An end action passed in by the caller replaces the default closure built from the
		// fragment, holder and pass.
		PassListAnimations.animate(
			fragment.recyclerView, fragment.requestManager, position, PassListAnimations.AnimDirection.PASS_DETAILS_APPEAR,
			paddingBottom, fragment.compactLayout,
			endAction ?: PassListFragmentShowDetailsViewClosure1x2(fragment, viewHolder, selectedPass)
		)

		fragment.detailsMenuView.bindPass(selectedPass, false, !exists)
		fragment.animateDetailsMenu(true)
	}
}
