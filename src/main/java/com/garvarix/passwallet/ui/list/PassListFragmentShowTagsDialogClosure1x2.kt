package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.data.tags.TagsManager
import com.garvarix.passwallet.platform.RavArrayListSerializable
import com.garvarix.passwallet.sdk.SdkPass

internal class PassListFragmentShowTagsDialogClosure1x2(private val pass: SdkPass, private val fragment: PassListFragment) : (List<TagsManager.Tag>) -> Unit {
	override fun invoke(selectedTags: List<TagsManager.Tag>) {
		// Store the ids of the selected tags on the pass, then refresh the stores and the open details view
		pass.setLocations(RavArrayListSerializable().apply { addAll(selectedTags.map { it.id }) })
		// Both stores 1 and 2 are reloaded so each one picks up the new tag ids.
		PassStore.getStore(1).reloadStore()
		PassStore.getStore(2).reloadStore()
		// Does nothing when no details view is open.
		fragment.getDetailsView()?.bindPass(pass, fragment.requestManager)
	}
}
