/*
 * Dialog for editing three colors at once (foreground, label and background), kept in one array
 * indexed by the FOREGROUND, LABEL and BACKGROUND constants. The Builder packs its options into
 * the fragment arguments and sets the listener directly. onViewCreated reads the arguments, copies
 * the starting colors and wires up the target radio group, preset swatches, hex field and alpha
 * slider. Every edit goes through setColor, which writes the selected slot, refreshes the inputs
 * and preview, and reports all three colors. Cancel restores and reports the starting colors
 * before dismissing.
 */
package dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.os.bundleOf
import colorpicker.ColorPicker
import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import com.garvarix.passwallet.utils.dpToPx
import com.garvarix.passwallet.utils.setVisible
import kotterknife.bindView

class ColorPickerDialog : BaseDialogFragment() {

    /**
     * Collects the options. Button texts left unset fall back to the OK and Cancel strings when
     * build runs.
     */
    class Builder(private val context: Context) {
        private var backgroundColor = Color.WHITE
        private var foregroundColor = Color.BLACK
        private var labelColor = Color.BLACK
        /**
         * Chooses which slot is selected first, by matching this value against the three colors.
         * It does not set any color itself. With the defaults it equals the white background, so
         * the background slot is selected.
         */
        private var initialColor = Color.WHITE
        private var showAlphaSlider = false
        private var showPresets = true
        private var positiveText: String? = null
        private var negativeText: String? = null
        private var showPreview = true
        private var showHexInput = true
        private var accentColor = Color.BLACK
        private var cancelable = true
        private var listener: ColorPicker.ChangeListener? = null

        fun backgroundColor(color: Int) = apply { backgroundColor = color }
        fun foregroundColor(color: Int) = apply { foregroundColor = color }
        fun labelColor(color: Int) = apply { labelColor = color }
        fun initialColor(color: Int) = apply { initialColor = color }
        fun showAlphaSlider(show: Boolean) = apply { showAlphaSlider = show }
        fun showPresets(show: Boolean) = apply { showPresets = show }
        fun positiveText(text: String) = apply { positiveText = text }
        fun negativeText(text: String) = apply { negativeText = text }
        fun showPreview(show: Boolean) = apply { showPreview = show }
        fun showHexInput(show: Boolean) = apply { showHexInput = show }
        fun accentColor(color: Int) = apply { accentColor = color }
        fun cancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun listener(listener: ColorPicker.ChangeListener) = apply { this.listener = listener }

        fun build(): ColorPickerDialog = ColorPickerDialog().apply {
            // Colors are stored in foreground, label, background order, matching the index
            // constants used when they are read back.
            arguments = bundleOf(
                KEY_COLORS to intArrayOf(foregroundColor, labelColor, backgroundColor),
                KEY_INITIAL to initialColor,
                KEY_ALPHA to showAlphaSlider,
                KEY_PRESETS to showPresets,
                KEY_PREVIEW to showPreview,
                KEY_HEX to showHexInput,
                KEY_POSITIVE to (positiveText ?: this@Builder.context.getString(R.string.option_ok)),
                KEY_NEGATIVE to (negativeText ?: this@Builder.context.getString(R.string.option_cancel)),
                KEY_ACCENT to accentColor
            )
            isCancelable = cancelable
            // Set on the instance rather than in the arguments, so the listener does not survive
            // the fragment being recreated from its arguments.
            listener = this@Builder.listener
        }
    }

    var listener: ColorPicker.ChangeListener? = null

    private val previewView: View by bindView(R.id.color_picker_preview)
    private val previewLabel: TextView by bindView(R.id.color_picker_preview_label)
    private val previewValue: TextView by bindView(R.id.color_picker_preview_value)
    private val targetGroup: RadioGroup by bindView(R.id.color_picker_target)
    private val presetsGrid: GridLayout by bindView(R.id.color_picker_presets)
    private val hexInput: EditText by bindView(R.id.color_picker_hex)
    private val alphaSlider: SeekBar by bindView(R.id.color_picker_alpha)
    private val negativeButton: Button by bindView(R.id.color_picker_negative)
    private val positiveButton: Button by bindView(R.id.color_picker_positive)

    // foreground, label, background
    private lateinit var initialColors: IntArray
    /**
     * Working copy edited in place. initialColors stays unchanged so Cancel can restore it.
     */
    private lateinit var colors: IntArray
    /**
     * Index of the slot being edited, 0 to 2. It is also the position in TARGET_IDS.
     */
    private var target = BACKGROUND

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_color_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDialog()
        val args = requireArguments()
        // Requires the arguments written by the Builder. A dialog created without them fails here.
        initialColors = args.getIntArray(KEY_COLORS)!!
        // A copy, so edits never reach initialColors.
        colors = initialColors.copyOf()
        // Selects the first slot whose color equals the initial value, or background if none does.
        // For example, colors black, black, white with initial black select slot 0, the
        // foreground.
        target = colors.indexOf(args.getInt(KEY_INITIAL)).let { if (it < 0) BACKGROUND else it }

        previewView.setVisible(args.getBoolean(KEY_PREVIEW))
        presetsGrid.setVisible(args.getBoolean(KEY_PRESETS))
        hexInput.setVisible(args.getBoolean(KEY_HEX))
        alphaSlider.setVisible(args.getBoolean(KEY_ALPHA))
        positiveButton.text = args.getString(KEY_POSITIVE)
        negativeButton.text = args.getString(KEY_NEGATIVE)
        positiveButton.setTextColor(args.getInt(KEY_ACCENT))
        negativeButton.setTextColor(args.getInt(KEY_ACCENT))

        // The check happens before the listener is attached, so this initial selection fires no
        // callback. showCurrent runs once at the end instead.
        targetGroup.check(TARGET_IDS[target])
        // Maps the checked button back to a slot through TARGET_IDS, so the button order must
        // match the slot constants.
        targetGroup.setOnCheckedChangeListener { _, checkedId ->
            target = TARGET_IDS.indexOf(checkedId)
            showCurrent()
        }

        // Swatch size and spacing are converted from dp so they scale with screen density.
        val size = requireContext().dpToPx(36).toInt()
        val margin = requireContext().dpToPx(4).toInt()
        // Adds one round swatch per preset. Tapping a swatch applies its color to the selected
        // slot.
        PRESETS.forEach { preset ->
            val swatch = View(context)
            swatch.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(preset)
                setStroke(1, Color.GRAY)
            }
            swatch.layoutParams = GridLayout.LayoutParams().apply {
                width = size
                height = size
                setMargins(margin, margin, margin, margin)
            }
            swatch.setOnClickListener { setColor(preset) }
            presetsGrid.addView(swatch)
        }

        hexInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Ignores changes made while the field lacks focus. Those are the ones showCurrent
                // makes, so programmatic updates do not loop back into setColor.
                if (!hexInput.hasFocus()) return
                val color = try {
                    // Accepts text with or without a leading #. Six digits parse as opaque RGB and
                    // eight as ARGB, so FF0000 gives 0xFFFF0000. Typing six digits therefore
                    // resets any alpha set with the slider.
                    Color.parseColor("#" + s.toString().removePrefix("#"))
                } catch (e: IllegalArgumentException) {
                    // Text that does not parse, such as FF00 part way through typing, is ignored
                    // until it does.
                    return
                }
                // A value equal to the current color is skipped, so the listener is not notified
                // again.
                if (color != colors[target]) setColor(color)
            }
        })
        // The slider value is the alpha byte, from 0 to 255.
        alphaSlider.max = 255
        alphaSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags change the color, because showCurrent also sets the progress.
                // The value replaces the top byte, so 0xFF336699 with progress 128 becomes
                // 0x80336699.
                if (fromUser) setColor((colors[target] and 0x00FFFFFF) or (progress shl 24))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        negativeButton.setOnClickListener {
            // Restores and reports the starting colors, undoing changes the listener already
            // received, then dismisses.
            colors = initialColors.copyOf()
            notifyChanged()
            dismiss()
        }
        // OK only dismisses, because setColor already reported every change.
        positiveButton.setOnClickListener { dismiss() }

        // Fills the inputs and the preview for the initial slot. The listener is not called until
        // a color changes.
        showCurrent()
        updatePreview()
    }

    /**
     * Writes the selected slot, then refreshes the inputs and preview and reports all three
     * colors.
     */
    private fun setColor(color: Int) {
        colors[target] = color
        showCurrent()
        updatePreview()
        notifyChanged()
    }

    private fun showCurrent() {
        val color = colors[target]
        // Leaves the field alone while it has focus, so typing is not overwritten. It shows only
        // the RGB part as six uppercase hex digits, so 0x80336699 shows 336699, and the alpha goes
        // to the slider.
        if (!hexInput.hasFocus()) hexInput.setText(String.format("%06X", color and 0x00FFFFFF))
        // Setting the progress fires onProgressChanged with fromUser false, which is ignored.
        alphaSlider.progress = Color.alpha(color)
    }

    /**
     * Reuses the preview's GradientDrawable if it has one, otherwise installs a new one, and fills
     * it with the background color. The label and value texts take the label and foreground
     * colors.
     */
    private fun updatePreview() {
        (previewView.background as? GradientDrawable ?: GradientDrawable().also { previewView.background = it })
            .setColor(colors[BACKGROUND])
        previewLabel.setTextColor(colors[LABEL])
        previewValue.setTextColor(colors[FOREGROUND])
    }

    private fun notifyChanged() {
        listener?.onChanged(colors[FOREGROUND], colors[LABEL], colors[BACKGROUND])
    }

    companion object {
        private const val KEY_COLORS = "colors"
        private const val KEY_INITIAL = "initial"
        private const val KEY_ALPHA = "alpha"
        private const val KEY_PRESETS = "presets"
        private const val KEY_PREVIEW = "preview"
        private const val KEY_HEX = "hex"
        private const val KEY_POSITIVE = "positive"
        private const val KEY_NEGATIVE = "negative"
        private const val KEY_ACCENT = "accent"

        /**
         * Slot indices into colors, initialColors and TARGET_IDS. They must match the order of the
         * array written in build.
         */
        private const val FOREGROUND = 0
        private const val LABEL = 1
        private const val BACKGROUND = 2
        /**
         * Radio button ids in slot order, so a slot index and its button share a position.
         */
        private val TARGET_IDS = intArrayOf(
            R.id.color_picker_target_foreground,
            R.id.color_picker_target_label,
            R.id.color_picker_target_background
        )

        /**
         * The 24 swatch colors, all with alpha FF, laid out in this order.
         */
        private val PRESETS = intArrayOf(
            0xFFFFFFFF.toInt(), 0xFF000000.toInt(), 0xFF9E9E9E.toInt(), 0xFF607D8B.toInt(), 0xFF795548.toInt(), 0xFF7C6E24.toInt(),
            0xFFF44336.toInt(), 0xFFE91E63.toInt(), 0xFF9C27B0.toInt(), 0xFF673AB7.toInt(), 0xFF3F51B5.toInt(), 0xFF2196F3.toInt(),
            0xFF03A9F4.toInt(), 0xFF00BCD4.toInt(), 0xFF009688.toInt(), 0xFF4CAF50.toInt(), 0xFF8BC34A.toInt(), 0xFFCDDC39.toInt(),
            0xFFFFEB3B.toInt(), 0xFFFFC107.toInt(), 0xFFFF9800.toInt(), 0xFFFF5722.toInt(), 0xFF454C5E.toInt(), 0xFFF9FAFC.toInt()
        )
    }
}
