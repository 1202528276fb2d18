/*
 * Feeds a RecyclerView of pass cards. The raw SdkPass list is kept in passes, grouped off the main
 * thread by PassGrouper into ListItem rows held in items, and the difference from the previous
 * rows is dispatched to the view. insertPass and updatePass edit passes and then rerun that
 * grouping through update, while removePass regroups at once and redraws every row. A Glide-loaded
 * drawable for the last pass is kept as placeholderDrawable and passed to holders bound near the
 * end of the list. An optional empty listener is told after each regroup or removal whether any
 * rows remain.
 */
package com.garvarix.passwallet.ui.list.recycler

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.list.PassListAnimations
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import app.text.LocalFile
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PassListAdapter(
        private val requestManager: RequestManager,
        private val imageSize: Pair<Int, Int>,
        private val itemClicked: (Int) -> Unit
): RecyclerView.Adapter<PassListViewHolder>() {
    /**
     * Raw passes in caller order. items is derived from this list and is replaced only when
     * grouping finishes, so the two can differ for a while.
     */
    private var passes: MutableList<SdkPass> =
            mutableListOf()
    private var items = listOf<ListItem>()
    private var emptyListener: ((Boolean) -> Unit)? = null
    private var filterEnabled: Boolean = false
    private var placeholderDrawable: Drawable? = null
    private val itemLayoutParams = ViewGroup.LayoutParams(imageSize.first, imageSize.second)
    /**
     * Read once at construction and refreshed only by settingChanged, so a changed setting is used
     * at the first regroup after that call.
     */
    private var cachedSetting = Settings.getInstance().isGroupPasses()
    /**
     * Set by setAttachCallback. The callback fires once, when a holder whose adapter position
     * equals attachPosition is attached, and is then cleared.
     */
    private var attachCallback: (() -> Unit)? = null
    private var attachPosition: Int? = null

    /**
     * Rows are compared by their pass alone, so two rows with equal passes count as the same item
     * with unchanged content.
     */
    class DiffCallback (
        private val oldList : List<ListItem>,
        private val newList : List<ListItem>
    ) : DiffUtil.Callback() {
        override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
            return oldList[oldPosition].pass == newList[newPosition].pass
        }

        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size
        override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
            oldList[oldPosition].pass == newList[newPosition].pass
    }

    init {
        setHasStableIds(false)
    }

    fun updatePasses(newContent: List<SdkPass>, onUpdated: () -> Unit) {
        mapContent(newContent, onUpdated)
    }

    /**
     * Rows are matched by typeCode, and the new time is written into that row's pass in place
     * before the row is rebound.
     */
    fun updateItemValue(typeCode: Int, updateTime: Long) {
        val index = items.indexOfFirst { it.pass.typeCode == typeCode }
        if (index != -1) {
            items[index].pass.updateTime = updateTime
        }
        notifyItemChanged(index)
    }

    /**
     * Only removing the pass in the last row clears the tail placeholder and informs
     * PassListAnimations. Here the row is only rebound and stays in items.
     */
    fun notifyPassRemoved(pass: SdkPass) {
        val position =  items.indexOfFirst { it.pass.typeCode == pass.typeCode }
        if (position != -1) {
            if (position == items.size - 1) {
                PassListAnimations.removePass(pass)
                placeholderDrawable = null
            }
            notifyItemChanged(position)
        }
    }

    fun setAttachCallback(position: Int, onViewAttached: () -> Unit) {
        attachCallback = onViewAttached
        attachPosition = position
    }

    /**
     * Must run before setItems replaces items, because the diff needs the rows the view shows now.
     */
    private fun dispatchDiff(oldList: List<ListItem>, newList: List<ListItem>) {
        DiffUtil.calculateDiff(DiffCallback(oldList, newList)).dispatchUpdatesTo(this)
    }

    fun clear() {
        placeholderDrawable = null
        passes.clear()
        items = emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PassListViewHolder, position: Int) {
        val isLastPosition = position == itemCount - 1
        // Holders at the second-to-last position, or just before the last row's span as given by
        // its size, are told to refresh the placeholder. With 10 rows and a last size of 3,
        // positions 8 and 6 qualify.
        val shouldUpdatePlaceholder = position == itemCount - 2 || position == itemCount - items[itemCount - 1].size - 1

        holder.bind(items[position],
                isLastPosition,
                shouldUpdatePlaceholder,
                placeholderDrawable)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PassListViewHolder {
        val view = PassCardView(parent.context)
        view.layoutParams = itemLayoutParams
        return PassListViewHolder(view, imageSize, requestManager, itemClicked)
    }

    override fun onViewAttachedToWindow(holder: PassListViewHolder) {
        super.onViewAttachedToWindow(holder)
        attachPosition?.let {
            if (it == holder.adapterPosition) {
                attachCallback?.invoke()
                attachCallback = null
            }
        }
    }

    fun getPassCount(): Int = passes.size

    fun getItems(): List<ListItem> = items

    fun getEmptyListener() = emptyListener

    fun hasNoPasses(): Boolean = passes.none { it.pass == null }

    fun isEmpty(): Boolean = items.isEmpty()

    fun insertPass(position: Int, pass: SdkPass, onUpdated: () -> Unit = {}) {
        // Positions 0 through passes.size are accepted, so passing the size appends. Any other
        // position is ignored, and no regroup runs.
        if (position <= passes.size && position >= 0) {
            passes.add(position, pass)
            update(onUpdated)
        }
    }

    /**
     * Adopts the current setting and reports whether it differed, so a second call returns false
     * until the setting changes again.
     */
    fun settingChanged(): Boolean {
        val currentSetting = Settings.getInstance().isGroupPasses()
        val changed = currentSetting != cachedSetting
        cachedSetting = currentSetting
        return changed
    }

    fun loadImage(position: Int = 0) {
        // always reset here
        placeholderDrawable = null
        // Reverse index for list
        if (items.isEmpty() || items.size == 1) {
            return
        }
        // Counts from the end of passes. Position 0 picks the last pass, and with 5 passes,
        // position 2 gives index 2.
        val index = passes.size - 1 - position
        if (index < 0) {
            return
        }
        val item = passes[index]
        // The image is requested only if its file exists; otherwise the placeholder stays null.
        // The cache signature is built from serial number and revision, so a new revision does not
        // reuse an older cached image.
        if (LocalFile(item.imageKey).exists()) {
            requestManager.load(item.imageKey)
                    .override(imageSize.first, imageSize.second)
                    .signature(ObjectKey(item.serialNumber + item.pass.extraRevision))
                    .into(object: SimpleTarget<Drawable>(){
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            placeholderDrawable = resource
                        }
                    })
        }
    }

    @SuppressLint("CheckResult")
    fun mapContent(newContent: List<SdkPass>, onUpdated: () -> Unit) {
        // Grouping runs on the io scheduler. The result is applied on the main thread in this
        // order: passes, diff, items, placeholder load, then callbacks.
        Observable.fromCallable { PassGrouper.group(newContent, cachedSetting, filterEnabled) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { newItems ->
                    passes = newContent.toMutableList()
                    dispatchDiff(getItems(), newItems)
                    setItems(newItems)
                    // Comes after setItems because loadImage returns early when items holds one
                    // row or none.
                    loadImage()
                    onUpdated()
                    emptyListener?.invoke(getItems().isEmpty())
                }
    }

    fun removePass(pass: SdkPass) {
        // Matches by typeCode and then looks up that exact element. If nothing matches, nothing is
        // removed, but the empty listener is still called.
        val toRemove = passes.firstOrNull { it.typeCode == pass.typeCode }
        val index = passes.indexOfFirst { it == toRemove }
        if (index != -1) {
            passes.removeAt(index)
            // Unlike mapContent, this step groups on the calling thread and redraws every row
            // instead of diffing.
            val newItems = PassGrouper.group(passes, cachedSetting)
            setItems(newItems)
            notifyDataSetChanged()
        }
        emptyListener?.invoke(getItems().isEmpty())
    }

    /** Replaces the shown copy of an updated pass. */
    fun updatePass(pass: SdkPass) {
        val index = passes.indexOfFirst { it.typeCode == pass.typeCode }
        if (index != -1) {
            passes[index] = pass
            update()
        }
    }

    /** Rebinds the last [count] items, or all of them. */
    fun forceRangeChanged(count: Int? = null) {
        if (count == null) {
            notifyItemRangeChanged(0, itemCount)
        } else {
            // With 10 rows and count 3, rows 7 to 9 are rebound. The start is clamped at 0.
            notifyItemRangeChanged(maxOf(0, itemCount - count), count)
        }
    }

    fun setFilterEnabled(enabled: Boolean) {
        filterEnabled = enabled
    }

    fun setItems(newItems: List<ListItem>) {
        items = newItems
    }

    fun setEmptyListener(listener: ((Boolean) -> Unit)?) {
        emptyListener = listener
    }

    /**
     * Regroups the current passes through the same asynchronous path as updatePasses.
     */
    fun update(onUpdated: () -> Unit = {}) = updatePasses(passes, onUpdated)
}
