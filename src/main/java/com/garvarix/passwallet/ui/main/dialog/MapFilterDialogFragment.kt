/*
 * Shows the map clusters from the shared MapRepository as a checkable list and saves the chosen
 * set when OK is pressed. The first list row acts as a select-all row that stays in sync with the
 * other rows. `checkedItems` holds one flag per row, in the same order as the clusters. The list
 * view and the array are updated together on every tap. On OK the dismiss callback runs once, the
 * flags are written back to the repository, and the dialog is cancelled.
 */
package com.garvarix.passwallet.ui.main.dialog

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.data.pass.MapRepository
import com.garvarix.passwallet.ui.base.BaseDialogFragment

import kotterknife.bindView

class MapFilterDialogFragment : BaseDialogFragment() {

    private val titleBinding = bindView<TextView>(R.id.filter_title)
    private val okButtonBinding = bindView<Button>(R.id.filter_ok)
    private val listViewBinding = bindView<ListView>(R.id.filter_list)

    private val title by titleBinding
    private val okButton by okButtonBinding
    private val listView by listViewBinding

    /**
     * One flag per list row, in cluster order. It stays empty until setupList fills it.
     */
    private var checkedItems = booleanArrayOf()
    private val mapRepository: MapRepository by lazy { PassWalletApplication.instance.mapRepository }
    private var onDismissListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title.setTypeface(null, Typeface.BOLD)

        setupList()

        isCancelable = true

        styleButton(okButton)
    }

    fun setOnDismissListener(listener: (() -> Unit)?) {
        this.onDismissListener = listener
    }

    private fun setupList() {

        // The OK button is wired before the early return on a missing context, so it works even
        // when the list was never filled.
        okButton.setOnClickListener(::onOkClicked)

        val context = context ?: return

        val clusters = mapRepository.getClusters()

        // A cluster with no name is shown with the select-all label. Row positions match cluster
        // indices.
        val itemNames = clusters
            .map { it.name ?: getString(R.string.map_checklist_selectall) }
            .toTypedArray()

        val listItemLayoutId = R.layout.dialog_filter_list_item
        listView.adapter = ArrayAdapter(context, listItemLayoutId, itemNames)

        // Each cluster's saved checked flag is copied so the array and the list view start out the
        // same.
        checkedItems = clusters
            .map { it.checked }
            .toBooleanArray()

        checkedItems.forEachIndexed { index, item ->
            listView.setItemChecked(index, item)
        }

        listView.setOnItemClickListener(::onItemClicked)
    }

    private fun onItemClicked(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // In a ListView with a choice mode, the row is already toggled when this listener runs, so
        // this reads the new state.
        val newValue = listView.isItemChecked(position)
        checkedItems.applyCheckState(position, newValue)
    }

    private fun onOkClicked(view: View) {
        onDismissListener?.invoke()
        // The callback is cleared after it runs, so a later OK tap cannot call it again.
        onDismissListener = null
        mapRepository.setCheckedClusters(checkedItems)
        dialog?.cancel()
    }

    /**
     * Example with rows [all, a, b, c] all checked: unchecking a gives [false, false, true, true].
     * Checking a again makes drop(1) all true, so row 0 becomes true again.
     */
    private fun BooleanArray.applyCheckState(position: Int, checked: Boolean) {
        if (position == 0) {
            // The first item is combined
            fill(checked)
            // Every row's visible check state is set so the list matches the array that was just
            // filled.
            this.indices.forEach { index ->
                listView.setItemChecked(index, checked)
            }
        } else {
            // Individual item
            this[position] = checked

            // The combined first item is checked only when all other items are checked
            val anyAllChecked = drop(1).all { it }
            this[0] = anyAllChecked

            listView.setItemChecked(0, anyAllChecked)
        }
    }
}
