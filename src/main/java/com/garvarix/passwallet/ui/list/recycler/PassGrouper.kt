/*
 * Flattens a pass list, whose entries may be loose passes or nested RavArrayList groups, into list
 * items. Each loose pass becomes a ListPass, and each pass in a group becomes a ListPassGroup that
 * shares that group's whole list. When a reload is requested and not skipped, the SDK loads into
 * the working list first, and the flattening then reads the result.
 */
package com.garvarix.passwallet.ui.list.recycler

import com.garvarix.passwallet.sdk.PassWalletSdk
import com.garvarix.passwallet.sdk.SdkPass
import uk.co.obvetia.ravlib.platform.porting.RavArrayList

object PassGrouper {
  fun group(passes: List<SdkPass>, reload: Boolean, skipLoad: Boolean = false): List<ListItem> {
    // Typed as Any so it can hold both single passes and nested group lists.
    val rawSortedPasses: MutableList<Any> = RavArrayList()
    rawSortedPasses.addAll(passes)

    // force reload of bindings if required
    if (reload && !skipLoad) {
      // loadPasses receives this same list, so whatever it leaves there is what the loop below
      // reads.
      PassWalletSdk.getInstance()
        ?.loadPasses(rawSortedPasses as RavArrayList?)
    }

    val sortedPasses = mutableListOf<ListItem>()
    for (item in rawSortedPasses) {
      if (item is SdkPass) {
        sortedPasses.add(ListPass(item))
      }
      // Only the group's final element is flagged isLastInGroup, and elements that are not SdkPass
      // produce no item.
      if (item is RavArrayList) {
        @Suppress("UNCHECKED_CAST")
        val group = item as List<SdkPass>
        item.forEachIndexed { index, pass ->
          if (pass is SdkPass) {
            sortedPasses.add(
              ListPassGroup(
                pass,
                group,
                isLastInGroup = index == (item.size - 1)
              )
            )
          }
        }
      }
    }
    return sortedPasses
  }
}
