/*
 * Snapshot of pass counts per list and per entry, with ready and loading flags.
 */
package state

class MenuState(
    val liveCount: Int,
    val archiveCount: Int,
    val isReady: Boolean,
    val isLoading: Boolean,
    val liveCounts: IntArray,
    val archiveCounts: IntArray,
    val mapCounts: IntArray
)
