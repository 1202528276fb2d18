/*
 * List item for one pass inside a group that carries the whole group's list so siblings can be
 * read by index. Its position is the pass's index in passes, or -1 if the pass is absent.
 */
package com.garvarix.passwallet.ui.list.recycler

import com.garvarix.passwallet.sdk.SdkPass

data class ListPassGroup(
  /// The current pass
  override val pass: SdkPass,
  /// All passes of the group
  val passes: List<SdkPass>,
  val isLastInGroup: Boolean,
  override val size: Int = passes.size,
  override val isGrouped: Boolean = true
) : ListItem {
  override val position: Int
    get() = passes.indexOf(pass)

  override fun get(index: Int): SdkPass {
    // 0 = last pass
    val i = size - index - 1
    // Indexes from the end. With size 3, index 0 reads passes[2] and index 2 reads passes[0]. Any
    // index outside passes falls back to pass.
    return if (i in 0 until passes.size) passes[size - index - 1] else pass
  }
}
