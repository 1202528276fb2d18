/*
 * Wraps one ungrouped pass as a list item whose position is always 0 and whose every index returns
 * that same pass.
 */
package com.garvarix.passwallet.ui.list.recycler

import com.garvarix.passwallet.sdk.SdkPass

data class ListPass(
  override val pass: SdkPass,
  override val size: Int = 1,
  override val isGrouped: Boolean = false
) : ListItem {
  override val position: Int
    get() = 0

  override fun get(index: Int): SdkPass = pass
}
