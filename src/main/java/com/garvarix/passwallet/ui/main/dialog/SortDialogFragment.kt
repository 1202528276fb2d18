/*
 * Shows a dialog where the user picks a sort order and a pass category, then hands both to a
 * caller-supplied listener. onViewCreated loads the stored list order into updateSortIcons, builds
 * the category wheel in setupTypes and wires the buttons in setupClickListeners. The sortOrder
 * field is shared state: the three sort rows rewrite it and the OK button reads it. The wheel
 * lists tag titles first and the built-in type titles after them, so a wheel index below the tag
 * count means a tag and any higher index maps back to a built-in type value. setSortScope must be
 * called before the view is created for it to affect which stored category is preselected.
 */
package com.garvarix.passwallet.ui.main.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.analytics.passTypeOption
import com.garvarix.passwallet.analytics.sortOption
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.data.tags.TagsManager
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.sdk.datatype.SortOrder
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import com.garvarix.passwallet.ui.widget.discretescrollview.DSVOrientation
import com.garvarix.passwallet.ui.widget.discretescrollview.DiscreteRecyclerView
import com.garvarix.passwallet.ui.widget.discretescrollview.transform.DiscreteScaleTransformer
import com.garvarix.passwallet.utils.inflate
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import kotterknife.bindView
import app.logging.CrashReporter
import io.reactivex.disposables.Disposable

class SortDialogFragment : BaseDialogFragment() {

    companion object {

        /**
         * Built-in category titles; an entry's index equals its built-in type value 0..5, which
         * setupTypes and the OK handler rely on when adding or subtracting the tag count. The
         * first entry's text also picks the highlight colour in SortAdapter.
         */
        @StringRes
        internal val sideMenuTitleIds = listOf(
            R.string.side_menu_all, R.string.side_menu_boarding, R.string.side_menu_coupon,
            R.string.side_menu_event, R.string.side_menu_generic, R.string.side_menu_store
        )
    }

    private val title: TextView by bindView(R.id.sort_title)
    private val caterotyTitle: TextView by bindView(R.id.category_title)
    private val cancelButton: Button by bindView(R.id.sort_cancel)
    private val okButton: Button by bindView(R.id.sort_ok)
    private val upButton: ImageButton by bindView(R.id.sort_type_up_button)
    private val downButton: ImageButton by bindView(R.id.sort_type_down_button)

    private val ticketDateIcon: ImageView by bindView(R.id.sort_group_rel_newest_icon)
    private val azIcon: ImageView by bindView(R.id.sort_group_az_icon)
    private val importDateIcon: ImageView by bindView(R.id.sort_group_imp_newest_icon)

    private val ticketDateView: View by bindView(R.id.sort_group_rel_newest)
    private val azTitle: TextView by bindView(R.id.sort_group_az_title)
    private val importDateTitle: TextView by bindView(R.id.sort_group_imp_newest_title)
    private val ticketDateTitle: TextView by bindView(R.id.sort_group_rel_newest_title)
    private val azView: View by bindView(R.id.sort_group_az)
    private val importDateView: View by bindView(R.id.sort_group_imp_newest)

    private val typeRecyclerView: DiscreteRecyclerView by bindView(R.id.sort_type_picker)
    private val selectedView: View by bindView(R.id.sort_type_selected)

    /**
     * A value of 1 preselects the stored live type; any other value preselects the stored archive
     * type.
     */
    private var sortScope = 1
    /**
     * Receives the chosen order and either a tag id or a built-in type value; cleared in onCancel.
     */
    private var sortListener: ((SortOrder, Int) -> Unit)? = null

    /**
     * Written only by updateSortIcons and read when OK is pressed.
     */
    private var sortOrder: SortOrder = SortOrder.SORT_ALPHA_ASC
    private var typeAdapter: SortDialogFragment.SortAdapter? = null
    private var pendingHandle: Disposable? = null

    /**
     * Wheel index of the stored category, as computed in setupTypes.
     */
    private var selectedTypeIndex = 0

    /**
     * Out-of-range positions are ignored, so the up and down buttons do nothing at the ends of the
     * list; nothing happens either before setupTypes has created the adapter.
     */
    private fun scrollToType(position: Int) {
        typeAdapter?.let { adapter ->
            if (position in 0 until adapter.itemCount) {
                typeRecyclerView.smoothScrollToPosition(position)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun setupClickListeners() {
        okButton.setOnClickListener {
            val currentItem = typeRecyclerView.currentItem
            val tagsSize = TagsManager.getTags().size
            // With 3 tags, index 1 yields the id of the second tag, while index 5 yields built-in
            // type value 5 - 3 = 2.
            val tagId = when {
                currentItem < tagsSize -> TagsManager.getTags()[currentItem].id
                else -> currentItem - tagsSize
            }

            // The listener is invoked before the dialog is cancelled, because onCancel sets it to
            // null.
            sortListener?.invoke(sortOrder, tagId)

            val cSortOption = sortOption(sortOrder)
            val cTagOption = passTypeOption(SdkPass.PassType.fromValue(tagId))
            Analytics.logSortDialog(cSortOption, cTagOption)
            CrashReporter.log("sort/filter applied")

            // Cancelling runs onCancel, which removes scroll listeners and drops the listener.
            dialog?.cancel()
        }
        cancelButton.setOnClickListener {
            dialog?.cancel()
        }
        // From index 0 this asks for -1, which scrollToType rejects.
        upButton.setOnClickListener {
            scrollToType(typeRecyclerView.currentItem - 1)
        }
        downButton.setOnClickListener {
            scrollToType(typeRecyclerView.currentItem + 1)
        }
        // Tapping the row that is already active reverses its direction; tapping any other row
        // switches to that row's ascending or newest order.
        azView.setOnClickListener {
            updateSortIcons(if (sortOrder == SortOrder.SORT_ALPHA_ASC) SortOrder.SORT_ALPHA_DES else SortOrder.SORT_ALPHA_ASC)
        }
        importDateView.setOnClickListener {
            updateSortIcons(if (sortOrder == SortOrder.SORT_IMPORT_NEWEST) SortOrder.SORT_IMPORT_OLDEST else SortOrder.SORT_IMPORT_NEWEST)
        }
        ticketDateView.setOnClickListener {
            updateSortIcons(if (sortOrder == SortOrder.SORT_RELEVANT_NEWEST) SortOrder.SORT_RELEVANT_OLDEST else SortOrder.SORT_RELEVANT_NEWEST)
        }
    }

    fun setSortListener(listener: ((SortOrder, Int) -> Unit)?) {
        sortListener = listener
    }

    fun setSortScope(scope: Int) {
        sortScope = scope
    }

    /**
     * Stores the order and redraws all three rows. A row shows the up icon when its first
     * direction is active, the down icon and reversed title when its second direction is active,
     * and otherwise the disabled icon with its default title. For example, SORT_IMPORT_OLDEST
     * gives the import row a down icon and the oldest title, while the A–Z and ticket-date rows
     * show disabled icons with their default titles.
     */
    private fun updateSortIcons(sort: SortOrder) {
        sortOrder = sort

        @DrawableRes
        var azIconStateResId = if (sort == SortOrder.SORT_ALPHA_ASC) {
            R.drawable.ic_sort_up
        } else {
            R.drawable.ic_sort_disabled
        }

        @StringRes
        val azTitleResId: Int

        // Only the descending order changes the title; all other orders keep the A–Z title.
        if (sort == SortOrder.SORT_ALPHA_DES) {
            azIconStateResId = R.drawable.ic_sort_down
            azTitleResId = R.string.sortby_za
        } else {
            azTitleResId = R.string.sortby_az
        }

        @DrawableRes
        var importIconStateResId = if (sort == SortOrder.SORT_IMPORT_NEWEST) {
            R.drawable.ic_sort_up
        } else {
            R.drawable.ic_sort_disabled
        }
        @StringRes var importTitleResId: Int

        if (sort == SortOrder.SORT_IMPORT_OLDEST) {
            importIconStateResId = R.drawable.ic_sort_down
            importTitleResId = R.string.sortby_imp_oldest
        } else {
            importTitleResId = R.string.sortby_imp_newest
        }

        @DrawableRes
        var ticketDateIconStateResId = if (sort == SortOrder.SORT_RELEVANT_NEWEST) {
            R.drawable.ic_sort_up
        } else {
            R.drawable.ic_sort_disabled
        }
        @StringRes var ticketDateTitleResId: Int

        if (sort == SortOrder.SORT_RELEVANT_OLDEST) {
            ticketDateIconStateResId = R.drawable.ic_sort_down
            ticketDateTitleResId = R.string.sortby_rel_oldest
        } else {
            ticketDateTitleResId = R.string.sortby_rel_newest
        }

        azIcon.setImageResource(azIconStateResId)
        azTitle.setText(azTitleResId)
        importDateTitle.setText(importTitleResId)
        ticketDateTitle.setText(ticketDateTitleResId)

        importDateIcon.setImageResource(importIconStateResId)
        ticketDateIcon.setImageResource(ticketDateIconStateResId)
    }

    /**
     * Works out the wheel index of the stored category, then builds the adapter from tag titles
     * followed by the built-in titles and configures the vertical picker.
     */
    private fun setupTypes() {
        var selectedTypeId = if (sortScope == 1) {
            Settings.getInstance().liveType
        } else {
            Settings.getInstance().archiveType
        }

        val tags = TagsManager.getTags()
        // Built-in pass types 0..5 are listed after the tags; any other value is a tag id
        selectedTypeId = when (selectedTypeId) {
            in 0..5 -> selectedTypeId + tags.size
            else -> {
                // A tag id resolves to that tag's index, and an unknown id falls back to
                // tags.size, the first built-in entry. With tag ids [10, 20]: 20 gives 1, 99 gives
                // 2, and a built-in value of 3 gives 3 + 2 = 5.
                selectedTypeId = tags.indexOfFirst { it.id == selectedTypeId }
                if (selectedTypeId == -1) {
                    selectedTypeId = tags.size
                }

                selectedTypeId
            }
        }
        selectedTypeIndex = selectedTypeId

        val items = sideMenuTitleIds
        // Titles are dropped if the fragment has no context, which would shorten the built-in part
        // of the list.
        val strings = items
                .mapNotNull { resId -> context?.getString(resId) }
                .toMutableList()
        val menuItems =
            tags
                .map { it.title }
                .let {
                    // Tag titles go in front so their indices match the tag list used by
                    // setupTypes and the OK handler.
                    strings.addAll(0, it)
                    strings
                }

        val theme = requireContext().theme
        val colorMostBack = resolveThemeAttributeData(theme, R.attr.sortScrollNewItemColor)
        val colorBack = resolveThemeAttributeData(theme, R.attr.sortScrollNewItemColor)
        val colorFront = resolveThemeAttributeData(theme, R.attr.sortAdapterSelectedItemColor)
        val colorMostFront = resolveThemeAttributeData(theme, R.attr.sortAdapterItemColor)
        val colorAccent = resolveThemeAttributeData(theme, R.attr.colorAccent)

        val sortAdapter = SortAdapter(
            data = menuItems,
            defaultColor = colorMostFront,
            selectedColor = colorFront,
            highlightColor = colorAccent
        ) { position -> scrollToType(position) }

        // The adapter paints this row in the selected colour on its first bind only.
        sortAdapter.setSelectedPosition(selectedTypeId)

        typeAdapter = sortAdapter
        typeRecyclerView.apply {
            // Caps the pool for view type 0, the only type this adapter uses, at six views.
            recycledViewPool.setMaxRecycledViews(0, 6)
            adapter = sortAdapter
            // Posted so the jump to the preselected index happens after the view has been attached
            // and laid out.
            post { scrollToPosition(selectedTypeId) }
            setSlideOnFling(true)
            setOrientation(DSVOrientation.VERTICAL)
            setOverScrollEnabled(false)
            setItemTransitionTimeMillis(150)
            setClampTransformProgressAfter(4)
            setItemTransformer(DiscreteScaleTransformer(0.8f, 4))
            // This item scroll listener is removed again in onCancel through
            // clearItemScrollListeners.
            addOnItemScrollListener(
                ItemColorListener(
                    colorBack,
                    colorMostBack,
                    menuItems,
                    this@SortDialogFragment,
                    colorAccent,
                    colorFront
                )
            )
        }
    }

    /**
     * Stops scroll work and drops callbacks so nothing reaches the caller after the dialog closes.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        typeRecyclerView.run {
            clearItemScrollListeners()
            cancelPendingScroll()
        }
        sortListener = null
        pendingHandle?.dispose()
        pendingHandle = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_sort, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isCancelable = true

        title.setTypeface(null, Typeface.BOLD)
        caterotyTitle.setTypeface(null, Typeface.BOLD)

        // The stored list order is applied before the wheel is built, so the sort rows are correct
        // when the dialog first draws.
        val default = SortOrder.fromValue(Settings.getInstance().listOrder)
        updateSortIcons(default)
        setupTypes()

        styleButton(cancelButton)
        styleButton(okButton)
        setupClickListeners()

        // Accent tinting is skipped when the fragment is not attached to an activity.
        activity?.let { activity ->
            val theme = activity.theme
            val accentColor = resolveThemeAttributeData(theme, R.attr.colorAccent)
            selectedView.background.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)

            ticketDateIcon.imageTintList = ColorStateList.valueOf(accentColor)
            azIcon.imageTintList = ColorStateList.valueOf(accentColor)
            importDateIcon.imageTintList = ColorStateList.valueOf(accentColor)
            upButton.imageTintList = ColorStateList.valueOf(accentColor)
            downButton.imageTintList = ColorStateList.valueOf(accentColor)
        }
    }

    /**
     * Adapter for the category wheel; each row shows one title and reports clicks by position
     * through itemClick.
     */
    class SortAdapter(
        private val data: List<String>,
        private var selectedPosition: Int? = null,
        private val selectedColor: Int = Color.BLACK,
        private val defaultColor: Int = Color.WHITE,
        private val highlightColor: Int = Color.WHITE,
        private val itemClick: (Int) -> Unit
    ) : RecyclerView.Adapter<SortAdapter.SortTypeViewHolder>() {

        class SortTypeViewHolder(val view: ViewGroup) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = view.findViewById(R.id.title)!!
        }

        override fun getItemCount(): Int = data.size

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): SortTypeViewHolder =
                SortTypeViewHolder(parent.inflate(R.layout.item_sort_type) as ViewGroup).apply {
                    // The position is read when the click happens rather than when the holder is
                    // created, so it stays right after rebinding; the dialog scrolls to the
                    // clicked row.
                    view.setOnClickListener { itemClick(adapterPosition) }
                }

        /**
         * The selected position is consumed on the first bind of that row and then reset to null,
         * so later rebinds of the same or a recycled row use the normal colours. Any row whose
         * text equals the first built-in title gets the highlight colour, and all other rows get
         * the default colour.
         */
        override fun onBindViewHolder(holder: SortTypeViewHolder, position: Int) {
            selectedPosition?.let { selectedItemPosition ->
                if (selectedItemPosition == position) {
                    selectedPosition = null
                    holder.titleView.setTextColor(selectedColor)
                } else {
                    // The match is done on displayed text, so a tag titled the same as that
                    // built-in entry would also be highlighted.
                    if (data[position] == holder.view.context.getString(sideMenuTitleIds.first())) {
                        holder.titleView.setTextColor(highlightColor)
                    } else {
                        holder.titleView.setTextColor(defaultColor)
                    }
                }
            } ?: run {
                if (data[position] == holder.view.context.getString(sideMenuTitleIds.first())) {
                    holder.titleView.setTextColor(highlightColor)
                } else {
                    holder.titleView.setTextColor(defaultColor)
                }
            }

            holder.titleView.text = data[position]
        }

        /**
         * Takes effect on the next bind of that position; passing null turns off the one-time
         * selected colour.
         */
        fun setSelectedPosition(position: Int?) {
            selectedPosition = position
        }
    }

}
