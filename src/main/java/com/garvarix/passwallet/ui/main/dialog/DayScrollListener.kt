/*
 * Colors the day picker's numbers as they scroll and writes the settled day into the dialog's
 * shared selectedDate, which the month and year listeners also read and rewrite. While scrolling,
 * onScrollProgress tints the outgoing and incoming holders, and onItemSelected then gives the
 * settled holder the selected color.
 */
package com.garvarix.passwallet.ui.main.dialog

import androidx.recyclerview.widget.RecyclerView
import com.garvarix.passwallet.ui.widget.discretescrollview.DiscreteRecyclerView
import java.util.Calendar

class DayScrollListener(
    private val scrollOutColor: Int,
    private val scrollInColor: Int,
    private val selectedColor: Int,
    private val dialog: BaseChooseFlightDateDialog
) : DiscreteRecyclerView.OnItemScrollListener {

    /**
     * The non-null cast throws ClassCastException if the picker's adapter ever supplies a holder
     * of another type.
     */
    override fun onItemSelected(currentItemHolder: RecyclerView.ViewHolder, adapterPosition: Int) {
        (currentItemHolder as BaseChooseFlightDateDialog.NumberAdapter.ViewHolder)
            .textView.setTextColor(selectedColor)
        // The adapter position itself is stored as the day of month, not an item looked up from
        // the day adapter.
        dialog.selectedDate.set(Calendar.DAY_OF_MONTH, adapterPosition)
    }

    override fun onItemScrollStart(currentItemHolder: RecyclerView.ViewHolder, adapterPosition: Int) {}

    /**
     * Safe casts make null holders, such as an item scrolled off screen, skip their tint silently.
     */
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
