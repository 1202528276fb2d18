/*
 * Shows a dialog where the user picks a flight date on three vertical snapping wheels for year,
 * month and day, next to the airline, flight number and route read from a pass's barcode. Callers
 * must call bindPass before the view is created: it sets the pass, the decoded barcode fields and
 * selectedDate, and setupDatePickers reads all of these in onViewCreated. Each wheel uses a
 * NumberAdapter whose item clicks, like the up and down buttons, go through the bounds-checked
 * scroll methods. Cancelling removes the wheels' scroll listeners, and subclasses decide what OK
 * does through onConfirm.
 */
package com.garvarix.passwallet.ui.main.dialog

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvarix.passwallet.R
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import com.garvarix.passwallet.ui.widget.discretescrollview.DSVOrientation
import com.garvarix.passwallet.ui.widget.discretescrollview.DiscreteRecyclerView
import com.garvarix.passwallet.ui.widget.discretescrollview.transform.DiscreteScaleTransformer
import com.garvarix.passwallet.utils.ViewUtils
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import kotterknife.bindView
import io.reactivex.disposables.Disposable
import barcode.BarcodeEncoder
import barcode.BarcodeEncoder.BarcodeResult
import java.util.Calendar

/**
 * Twelve month positions, 0 to 11, matching the 0-based Calendar.MONTH used to pick the month
 * wheel's item.
 */
private const val MONTHS = 12
/**
 * The most days any month has, used only to size the day wheel's recycled view pool.
 */
private const val DAYS_IN_MONTH = 31

/**
 * Subclasses supply onConfirm and must call bindPass before the dialog's view is created.
 */
abstract class BaseChooseFlightDateDialog : BaseDialogFragment() {
    /**
     * Each of these views is looked up lazily in the fragment's view on first access, so they can
     * only be used once onCreateView has returned.
     */
    val title by bindView<TextView>(R.id.eligibility_title)
    val airline by bindView<TextView>(R.id.eligibility_booking_code)
    val flightNumber by bindView<TextView>(R.id.eligibility_flight_number)
    val departure by bindView<TextView>(R.id.eligibility_departure)
    val arrival by bindView<TextView>(R.id.eligibility_arrival)

    val cancelButton by bindView<Button>(R.id.eligibility_cancel)
    val okButton by bindView<Button>(R.id.eligibility_ok)

    val yearUpButton by bindView<ImageButton>(R.id.eligibility_year_up_button)
    val yearDownButton by bindView<ImageButton>(R.id.eligibility_year_down_button)

    val monthUpButton by bindView<ImageButton>(R.id.eligibility_month_up_button)
    val monthDownButton by bindView<ImageButton>(R.id.eligibility_month_down_button)

    val dayUpButton by bindView<ImageButton>(R.id.eligibility_day_up_button)
    val dayDownButton by bindView<ImageButton>(R.id.eligibility_day_down_button)

    val yearRecyclerView by bindView<DiscreteRecyclerView>(R.id.eligibility_year_picker)
    val monthRecyclerView by bindView<DiscreteRecyclerView>(R.id.eligibility_month_picker)
    val dayRecyclerView by bindView<DiscreteRecyclerView>(R.id.eligibility_day_picker)

    val yearView by bindView<View>(R.id.year_view)
    val monthView by bindView<View>(R.id.month_view)
    val dayView by bindView<View>(R.id.day_view)

    /**
     * yearAdapter is built once and kept if the view is recreated, while the month and day
     * adapters are rebuilt on every setupDatePickers call.
     */
    internal lateinit var yearAdapter: NumberAdapter
    private lateinit var monthAdapter: NumberAdapter
    internal lateinit var dayAdapter: NumberAdapter

    protected lateinit var pass: SdkPass

    private var subscription: Disposable? = null

    protected var barcodeResult: BarcodeResult? = null
    /**
     * Must be set by bindPass before onViewCreated runs; it picks each wheel's starting item and
     * the day wheel's length.
     */
    internal lateinit var selectedDate: Calendar

    fun bindPass(pass: SdkPass) {
        this.pass = pass
        // Decodes the pass's barcode message so its flight fields and day can fill the dialog.
        BarcodeEncoder(pass.pass.barcodeMessage, 2048).run {
            // Starts from the stored eligibility time; this value stays if encoding throws.
            selectedDate = Calendar.getInstance().also { it.timeInMillis = pass.eligibilityDateLong }

            try {
                encode()
                barcodeResult = result

                // A stored time of zero means there is no saved date, so the barcode's day in the
                // current year is used, or the current moment when the barcode has no day or
                // calendarFor returns null.
                if (pass.eligibilityDateLong == 0L) {
                    selectedDate = barcodeResult?.day?.let {
                        BarcodeEncoder.calendarFor(barcodeResult?.day!!, Calendar.getInstance().get(Calendar.YEAR)) ?: Calendar.getInstance()
                    } ?: Calendar.getInstance()
                }
            } catch (error: Exception) {
                // The error is printed and swallowed, so barcodeResult keeps whatever value it had
                // before this call.
                error.printStackTrace()
            }
        }
    }

    fun scrollYear(position: Int) {
        // The year wheel always holds exactly three years, so only positions 0 to 2 are scrolled
        // to.
        if (position >= 0 && position < 3) {
            yearRecyclerView.smoothScrollToPosition(position)
        }
    }

    internal fun scrollMonth(position: Int) {
        if (position >= 0 && position < MONTHS) {
            monthRecyclerView.smoothScrollToPosition(position)
        }
    }

    internal fun scrollDay(position: Int) {
        // The limit is the length of selectedDate's month, e.g. 30 for April allows positions 0 to
        // 29, matching how dayAdapter was built.
        if (position >= 0 && position < selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            dayRecyclerView.smoothScrollToPosition(position)
        }
    }

    private fun setupClickListeners() {
        okButton.setOnClickListener {
            onConfirm()
        }

        cancelButton.setOnClickListener {
            dialog?.cancel()
        }

        // Up means the previous item; at position 0 the target is -1, which the scroll method
        // ignores, so the press does nothing.
        yearUpButton.setOnClickListener {
            scrollYear(yearRecyclerView.currentItem - 1)
        }
        yearDownButton.setOnClickListener {
            scrollYear(yearRecyclerView.currentItem + 1)
        }

        monthUpButton.setOnClickListener {
            scrollMonth(monthRecyclerView.currentItem - 1)
        }
        monthDownButton.setOnClickListener {
            scrollMonth(monthRecyclerView.currentItem + 1)
        }

        dayUpButton.setOnClickListener {
            scrollDay(dayRecyclerView.currentItem - 1)
        }
        dayDownButton.setOnClickListener {
            scrollDay(dayRecyclerView.currentItem + 1)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Removing listeners and pending scrolls stops the wheels from calling back into the
        // dialog after it has been cancelled.
        with(yearRecyclerView) { clearItemScrollListeners(); cancelPendingScroll() }
        with(monthRecyclerView) { clearItemScrollListeners(); cancelPendingScroll() }
        with(dayRecyclerView) { clearItemScrollListeners(); cancelPendingScroll() }
        subscription?.dispose()
        subscription = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.dialog_eligibility, container,false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isCancelable = true
        title.setTypeface(null, Typeface.BOLD)

        // The wheels and adapters are set up before the click listeners that scroll them.
        setupDatePickers()
        setupClickListeners()

        styleButton(cancelButton)
        styleButton(okButton)

        // Without a context, the wheel backgrounds and arrow buttons keep their layout colors.
        context?.theme?.let { theme ->
            val colorStateList = ColorStateList.valueOf(theme.resolveThemeAttributeData(R.attr.colorAccent))
            yearView.backgroundTintList = colorStateList
            monthView.backgroundTintList = colorStateList
            dayView.backgroundTintList = colorStateList

            yearUpButton.imageTintList = colorStateList
            dayUpButton.imageTintList = colorStateList
            monthUpButton.imageTintList = colorStateList

            yearDownButton.imageTintList = colorStateList
            dayDownButton.imageTintList = colorStateList
            monthDownButton.imageTintList = colorStateList
        }
    }

    private fun setupDatePickers() {
        barcodeResult?.let {
            airline.text = it.airline
            flightNumber.text = it.flightNumber
            departure.text = it.origin
            arrival.text = it.destination
        }

        val currentDate = Calendar.getInstance()

        // The year list is fixed the first time this runs, e.g. [Y-2, Y-1, Y] for current year Y.
        if (!::yearAdapter.isInitialized) {
            yearAdapter = NumberAdapter(
                listOf(
                    currentDate[Calendar.YEAR] - 2,
                    currentDate[Calendar.YEAR] - 1,
                    currentDate[Calendar.YEAR]
                )
            ) {
                scrollYear(it)
            }

        }

        // A selected year outside the list gives -1, which falls back to the last item, the
        // current year; e.g. a year five years back selects position 2.
        val yearPosition = yearAdapter.items.indexOf(selectedDate[Calendar.YEAR])
            .takeIf { it >= 0 } ?: (yearAdapter.itemCount - 1)
        yearAdapter.selectedItem = yearPosition

        monthAdapter = NumberAdapter((1..MONTHS).toList()) {
            scrollMonth(it)
        }.also {
            it.format = "%02d"
            // Calendar.MONTH is 0-based, so March gives 2, which is the position of item 3, shown
            // as "03".
            it.selectedItem = (selectedDate[Calendar.MONTH])
        }

        // The day list has the length of selectedDate's month, e.g. 28 items for February in a
        // non-leap year.
        dayAdapter = NumberAdapter((1..selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH)).toList()) {
            scrollDay(it)
        }.also {
            it.format = "%02d"
            // Day 1 sits at position 0, so the day of the month is shifted down by one.
            it.selectedItem = (selectedDate[Calendar.DAY_OF_MONTH] - 1)
        }


        with(yearRecyclerView) {
            // NumberAdapter uses only the default view type 0, so this caps the pool for its rows
            // at the list size.
            recycledViewPool.setMaxRecycledViews(0, 3)
            adapter = (yearAdapter)
            // Posting defers the jump to the view's message queue, so it runs after this method
            // has finished setting up the wheel.
            post { scrollToPosition(yearPosition) }
            setSlideOnFling(true)
            setOrientation(DSVOrientation.VERTICAL)
            setOverScrollEnabled(false)
            setItemTransitionTimeMillis(150)
            setClampTransformProgressAfter(3)
            setItemTransformer(DiscreteScaleTransformer(0.8f, 3))
        }

        with(monthRecyclerView) {
            recycledViewPool.setMaxRecycledViews(0, MONTHS)
            adapter = monthAdapter
            post { scrollToPosition(selectedDate[Calendar.MONTH]) }
            setSlideOnFling(true)
            setOrientation(DSVOrientation.VERTICAL)
            setOverScrollEnabled(false)
            setItemTransitionTimeMillis(150)
            setClampTransformProgressAfter(3)
            setItemTransformer(DiscreteScaleTransformer(0.8f, 3))
        }

        with(dayRecyclerView) {
            recycledViewPool.setMaxRecycledViews(0, DAYS_IN_MONTH)
            adapter = dayAdapter
            post { scrollToPosition(selectedDate[Calendar.DAY_OF_MONTH] - 1) }
            setSlideOnFling(true)
            setOrientation(DSVOrientation.VERTICAL)
            setOverScrollEnabled(false)
            setItemTransitionTimeMillis(150)
            setClampTransformProgressAfter(3)
            setItemTransformer(DiscreteScaleTransformer(0.8f, 3))
        }

        requireContext().theme.let { theme ->
            val defaultColor = theme.resolveThemeAttributeData(R.attr.sortScrollNewItemColor)
            val highlightedColor = theme.resolveThemeAttributeData(R.attr.sortScrollNewItemColor)
            val selectedColor = theme.resolveThemeAttributeData(R.attr.sortAdapterSelectedItemColor)

            // Each listener gets the three colors and a reference to this dialog.
            yearRecyclerView.addOnItemScrollListener(
                YearScrollListener(
                    highlightedColor,
                    defaultColor,
                    selectedColor,
                    this
                )
            )
            monthRecyclerView.addOnItemScrollListener(
                MonthScrollListener(
                    highlightedColor,
                    defaultColor,
                    selectedColor,
                    this
                )
            )
            dayRecyclerView.addOnItemScrollListener(
                DayScrollListener(
                    highlightedColor,
                    defaultColor,
                    selectedColor,
                    this
                )
            )
        }
    }

    abstract fun onConfirm()

    /**
     * Shows a list of integers as rows, optionally formatted, and reports clicked positions
     * through itemClick; items can be replaced, which refreshes every row.
     */
    class NumberAdapter(
        data: List<Int>,
        selectedItem: Int? = null,
        private val itemClick: (Int) -> Unit
    ) : RecyclerView.Adapter<NumberAdapter.ViewHolder>() {

        var format: String? = null
        var items = data
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        var selectedItem: Int? = selectedItem

        private var selectedColor = Color.BLACK
        private var defaultColor = Color.WHITE

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The pending selection is highlighted only once, on its first bind
            when (selectedItem) {
                // Once selectedItem is null, no position matches, so every row is drawn in
                // defaultColor.
                position -> {
                    selectedItem = null
                    holder.textView.setTextColor(selectedColor)
                }
                else -> {
                    holder.textView.setTextColor(defaultColor)
                }
            }

            // With format "%02d", the value 7 is shown as "07"; with no format it is shown as
            // plain "7".
            holder.textView.text = format
                ?.let { String.format(it, items[position]) }
                ?: items[position].toString()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val viewHolder =
                ViewHolder(ViewUtils.inflate(parent, R.layout.item_sort_type) as ViewGroup)

            with(viewHolder) {
                container.setOnClickListener {
                    // If the position isn't known yet, adapterPosition is -1, which the dialog's
                    // scroll methods ignore.
                    itemClick(adapterPosition)
                }
            }

            // Both colors come from the theme each time a row is created, which happens before any
            // bind, so the Color.BLACK and Color.WHITE defaults never reach a row.
            selectedColor = parent.context.theme.resolveThemeAttributeData(R.attr.sortAdapterSelectedItemColor)
            defaultColor = parent.context.theme.resolveThemeAttributeData(R.attr.sortAdapterItemColor)

            return viewHolder
        }

        override fun getItemCount() = items.size

        fun getItem(position: Int) = items[position]

        class ViewHolder(val container: ViewGroup) : RecyclerView.ViewHolder(container) {
            /**
             * The row layout's first child must be a TextView, or this cast throws when the holder
             * is created.
             */
            val textView = container.getChildAt(0) as TextView
        }
    }

    companion object {
    }
}
