/*
 * Compound view that shows an editable label and value pair with an edit badge, and switches each
 * text between a grey placeholder colour and an active colour depending on whether real text was
 * set. Styled attributes are read first because they choose which of three layouts setupViews
 * inflates and where the badge goes. The setters record emptiness flags that refreshColors and the
 * label and value getters rely on. The view can also flash the label or value in the error colour
 * and slide in or out while canEdit reports false.
 */
package com.garvarix.passwallet.custom

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import color.ColorHelper
import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.camera.constructor.SlideDirection
import com.garvarix.passwallet.ui.camera.constructor.SlideType
import com.garvarix.passwallet.utils.dpToPx
import com.garvarix.passwallet.utils.setVisible
import kotterknife.bindView

class EditDataView : FrameLayout {

    /**
     * Each view lookup is deferred until first access, which must come after setupViews has
     * inflated the layout.
     */
    private val labelTextDelegate = bindView<TextView>(R.id.label)
    private val labelTextView: TextView by labelTextDelegate
    private val valueTextDelegate = bindView<TextView>(R.id.value)
    private val valueTextView: TextView by valueTextDelegate
    private val mainViewDelegate = bindView<FrameLayout>(R.id.view_edit_data)
    private val mainView: FrameLayout by mainViewDelegate

    var primaryLayout: Boolean = false
    var startLayout: Boolean = false

    /**
     * Placeholder colours used while the text is empty; the colour setters recompute them from the
     * active colour.
     */
    private var labelHintColor = Color.parseColor("#777777")
    private var valueHintColor = Color.parseColor("#777777")

    @ColorInt
    var labelActiveColor = Color.parseColor("#7C6E24")
    @ColorInt
    var valueActiveColor = Color.BLACK
    @ColorInt
    var errorColor = Color.parseColor("#FF0000")
    var showIcon: Boolean = true
    var labelVisible: Boolean = true
    /**
     * Both start true, so the view shows placeholder text in hint colours until a setter receives
     * non-empty text.
     */
    var labelEmpty: Boolean = true
    var valueEmpty: Boolean = true
    /**
     * Placeholder strings from XML, shown again whenever a setter receives null or an empty
     * string.
     */
    private var labelText: String = ""
    private var valueText: String = ""
    var labelTextSize: Int = 14
    var labelSpacing: Int = 8
    var valueTextSize: Int = 16
    var valueSpacing: Int = 8

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * All attributes are read and the array is recycled before setupViews, since the layout choice
     * depends on primaryLayout, startLayout and labelVisible.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditDataView, defStyleAttr, 0)

        labelText = "${typedArray.getString(R.styleable.EditDataView_edit_data_label_text)}"
        valueText = "${typedArray.getString(R.styleable.EditDataView_edit_data_value_text)}"
        showIcon = typedArray.getBoolean(R.styleable.EditDataView_edit_data_show_icon, true)
        primaryLayout = typedArray.getBoolean(R.styleable.EditDataView_edit_data_primary_layout, false)
        labelVisible = typedArray.getBoolean(R.styleable.EditDataView_edit_data_label_visibility, true)
        startLayout = typedArray.getBoolean(R.styleable.EditDataView_edit_data_start_layout, false)

        // Sizes are stored as plain numbers and later applied as sp in applyTextSizes.
        valueTextSize = typedArray.getInt(R.styleable.EditDataView_edit_data_value_text_size, valueTextSize)
        valueSpacing = typedArray.getInt(R.styleable.EditDataView_edit_data_value_spacing, valueSpacing)
        labelTextSize = typedArray.getInt(R.styleable.EditDataView_edit_data_label_text_size, labelTextSize)
        labelSpacing = typedArray.getInt(R.styleable.EditDataView_edit_data_label_spacing, labelSpacing)

        labelActiveColor = typedArray.getColor(R.styleable.EditDataView_edit_data_label_text_color, labelActiveColor)
        valueActiveColor = typedArray.getColor(R.styleable.EditDataView_edit_data_value_text_color, valueActiveColor)

        typedArray.recycle()
        setupViews(context)
    }

    /**
     * primaryLayout takes precedence over startLayout; the end layout is the fallback.
     */
    fun setupViews(context: Context) {
        // Inflate layout according to the layout type
        if (primaryLayout) {
            inflate(context, R.layout.view_edit_data_primary, this)
        } else if (startLayout) {
            inflate(context, R.layout.view_edit_data_start, this)
        } else {
            inflate(context, R.layout.view_edit_data_end, this)
        }

        // Place the edit badge: on the value when the label is hidden, otherwise on the label
        if (!labelVisible) {
            labelTextView.setVisible(false)
            val drawableStart = R.drawable.layer_badge_edit
            valueTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableStart, 0)
            // The 4dp gap between text and badge applies only here and for a primary start layout.
            valueTextView.compoundDrawablePadding = context.dpToPx(4).toInt()
        } else if (startLayout) {
            labelTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.layer_badge_edit, 0)
            if (primaryLayout) labelTextView.compoundDrawablePadding = context.dpToPx(4).toInt()
        } else {
            labelTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.layer_badge_edit, 0, 0, 0)
        }

        labelTextView.setTextColor(labelHintColor)
        valueTextView.setTextColor(valueHintColor)
        labelTextView.text = labelText
        valueTextView.text = valueText
        // Overrides the hint colours set just above whenever text has already been marked
        // non-empty.
        refreshColors()
        applyTextSizes()
    }

    fun labelHasDrawables(): Boolean {
        return labelTextView.hasCompoundDrawables()
    }

    fun applyTextSizes() {
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueTextSize.toFloat())
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelTextSize.toFloat())
    }

    fun TextView.hasCompoundDrawables(): Boolean {
        return compoundDrawables.isNotEmpty()
    }

    /**
     * Passes 70 to ColorHelper.withAlpha together with this colour; the colour setters use the
     * result as the hint colour.
     */
    fun Int.blendColor(value: Int): Int {
        return ColorHelper.withAlpha(this, value)
    }

    /**
     * SRC_IN replaces each drawable's colours with the given colour while keeping its shape; empty
     * drawable slots are skipped.
     */
    fun TextView.tintDrawables(color: Int) {
        compoundDrawables.forEach {
            it?.let { drawable ->
                drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * The colour runs between errorColor and the target over 500 ms. Four reversing repeats make
     * five runs in all, so it ends on the target colour about 2.5 s later. The callback then sets
     * the final colour.
     */
    fun animateErrorColor(textView: TextView, targetColor: Int, callback: () -> Unit) {
        ValueAnimator.ofArgb(errorColor, targetColor).apply {
            duration = 500
            repeatCount = 4
            repeatMode = ValueAnimator.REVERSE
            interpolator = HoldInterpolator()
            addListener(
                    AnimationEndCallback(callback)
            )
            addUpdateListener {
                textView.setTextColor(it.animatedValue as Int)
            }
            start()
        }
    }

    /**
     * Produces a step output instead of a fade: it holds 0 or 1 and flips only when input rises
     * above 0.95 or falls below 0.05, so the colour switches abruptly. It keeps state between
     * calls, so each animation needs its own instance.
     */
    class HoldInterpolator : TimeInterpolator {
        private var lastValue: Float = 0f
        override fun getInterpolation(input: Float): Float {
            lastValue = when {
                input > 0.95 -> 1f
                input < 0.05 -> 0f
                else -> lastValue
            }
            return lastValue
        }
    }

    class AnimationEndCallback(private val callback: () -> Unit) : Animator.AnimatorListener {
        override fun onAnimationEnd(animator: Animator) {
            // Android also calls onAnimationEnd after a cancel, so the colours are restored in
            // that case too.
            callback()
        }

        override fun onAnimationRepeat(animator: Animator) {
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationStart(animator: Animator) {
        }
    }

    fun showLabelError(): Unit {
        // Flashes toward the hint colour; refreshColors then applies the active colour if the
        // label is not empty.
        animateErrorColor(labelTextView, labelHintColor, this::refreshColors)
    }

    fun showValueError(): Unit {
        animateErrorColor(valueTextView, valueHintColor, this::refreshColors)
    }

    // Getters
    val label: String get() = if (labelEmpty) "" else labelTextView.text.toString()
    val value: String get() = if (valueEmpty) "" else valueTextView.text.toString()

    private var animating = false

    /**
     * Stays false from the start of a slide until its end action runs, and whenever the view is
     * not visible.
     */
    fun canEdit(): Boolean = !animating && visibility == VISIBLE

    fun slideAnimate(direction: SlideDirection, type: SlideType) {
        // Offsets are one full width or height. For example, with a width of 200, LEFT shows by
        // sliding in from +200 and hides by sliding out to −200. Other directions only fade.
        val dx = when (direction) { SlideDirection.LEFT -> width.toFloat(); SlideDirection.RIGHT -> -width.toFloat(); else -> 0f }
        val dy = when (direction) { SlideDirection.UP -> height.toFloat(); SlideDirection.DOWN -> -height.toFloat(); else -> 0f }
        animating = true
        if (type == SlideType.SHOW) {
            visibility = VISIBLE
            translationX = dx
            translationY = dy
            alpha = 0f
            animate().translationX(0f).translationY(0f).alpha(1f).withEndAction { animating = false }.start()
        } else {
            animate().translationX(-dx).translationY(-dy).alpha(0f).withEndAction {
                // Resetting the translation after hiding lets the next show start from its own
                // offset.
                visibility = INVISIBLE
                translationX = 0f
                translationY = 0f
                animating = false
            }.start()
        }
    }

    fun refreshColors() {
        valueTextView.setTextColor(if (valueEmpty) valueHintColor else valueActiveColor)
        labelTextView.setTextColor(if (labelEmpty) labelHintColor else labelActiveColor)
    }

    fun setLabelText(value: String?): Unit {
        // Null and empty strings both count as empty and bring back the XML placeholder.
        labelEmpty = value.isNullOrEmpty()
        labelTextView.text = if (labelEmpty) labelText else value
        refreshColors()
        // A new text length can change the view's size, hence the relayout.
        this.requestLayout()
        this.invalidate()
    }

    fun setLabelTextColor(textColor: Int): Unit {
        labelActiveColor = textColor
        // The hint colour follows the new active colour, so placeholders keep the same hue.
        labelHintColor = textColor.blendColor(70)
        refreshColors()
    }

    fun setTextViewDrawableColor(color: Int) {
        labelTextView.tintDrawables(color)
        valueTextView.tintDrawables(color)
    }

    fun setValueText(value: String?): Unit {
        valueEmpty = value.isNullOrEmpty()
        valueTextView.text = if (valueEmpty) valueText else value
        refreshColors()
        this.requestLayout()
        this.invalidate()
    }

    fun setValueTextColor(textColor: Int): Unit {
        valueActiveColor = textColor
        valueHintColor = textColor.blendColor(70)
        refreshColors()
    }
}
