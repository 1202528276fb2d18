/*
 * Tints year items while scrolling, and when a year settles, moves the dialog's shared
 * selectedDate to it and rebuilds the day adapter's list. Unlike the month and day listeners, the
 * year value comes from yearAdapter.getItem at the position, not from the position itself.
 */
package com.garvarix.passwallet.ui.main.dialog

import androidx.recyclerview.widget.RecyclerView
import com.garvarix.passwallet.ui.widget.discretescrollview.DiscreteRecyclerView
import java.util.Calendar

class YearScrollListener(
    private val scrollOutColor: Int,
    private val scrollInColor: Int,
    private val selectedColor: Int,
    private val dialog: BaseChooseFlightDateDialog
) : DiscreteRecyclerView.OnItemScrollListener {

    override fun onItemSelected(currentItemHolder: RecyclerView.ViewHolder, adapterPosition: Int) {
        (currentItemHolder as BaseChooseFlightDateDialog.NumberAdapter.ViewHolder)
            .textView.setTextColor(selectedColor)
        val day = dialog.selectedDate.get(Calendar.DAY_OF_MONTH)
        // Day 1 is set first so a lenient Calendar cannot roll over. For example, 29 February
        // moved to a non-leap year would otherwise become 1 March.
        dialog.selectedDate.set(Calendar.DAY_OF_MONTH, 1)
        dialog.selectedDate.set(Calendar.YEAR, dialog.yearAdapter.getItem(adapterPosition))

        val maxDays = dialog.selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Restores the earlier day, clamped to the month's length: 29 February moved to a non-leap
        // year becomes 28.
        dialog.selectedDate.set(Calendar.DAY_OF_MONTH, minOf(day, maxDays))
        // The day list changes length only for February, where leap years add a 29th day.
        dialog.dayAdapter.items = (1..maxDays).step(1).toList()
    }

    override fun onItemScrollStart(currentItemHolder: RecyclerView.ViewHolder, adapterPosition: Int) {}

    override fun onScrollProgress(
        progress: Float,
        currentPosition: Int,
        newPosition: Int,
        currentHolder: RecyclerView.ViewHolder?,
        newCurrent: RecyclerView.ViewHolder?
    ) {
        (currentHolder as? BaseChooseFlightDateDialog.NumberAdapter.ViewHolder)
            ?.textView?.setTextColor(scrollOutColor)
        (newCurrent as? BaseChooseFlightDateDialog.NumberAdapter.ViewHolder)
            ?.textView?.setTextColor(scrollInColor)
    }
}
