package com.garvarix.passwallet.ui.list.recycler

import com.garvarix.passwallet.sdk.SdkPass

/**
 * A row of the pass list: either a single pass or one member of a group.
 */
interface ListItem {
  val size: Int
  val isGrouped: Boolean

  /** The pass this item shows */
  val pass: SdkPass
  /** The index of [pass] within its group, 0 for a single pass */
  val position: Int
  /**
   * Returns a pass of this row's group by index; rows that are not grouped return their own pass.
   */
  operator fun get(index: Int): SdkPass
}
