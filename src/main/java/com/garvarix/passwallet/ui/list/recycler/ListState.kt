/*
 * Describes the pass list's states. Loading, Empty and Selected extend ListState, while Counter
 * and Range are nested but do not.
 */
package com.garvarix.passwallet.ui.list.recycler

sealed class ListState {
  class Loading(
    val isLoading: Boolean
  ) : ListState()

  class Counter(
    /** Total number of items */
    val count: Int,
    val selected: Boolean = false
  )

  object Empty : ListState()

  class Range(
    val index: Int,
    val timestamp: Long
  )

  object Selected : ListState()
}
