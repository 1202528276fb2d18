/*
 * Compound view that pairs an image button with a label and a divider, inflated from a layout and
 * optionally set up from XML attributes. setActive shows or hides the label and divider and raises
 * the button with elevation. buttonY shifts by their heights while the label is visible. Click
 * listeners and the enabled state go to the inner button, not to this layout.
 */
package com.garvarix.passwallet.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.garvarix.passwallet.R
import com.garvarix.passwallet.utils.ViewUtils

import kotterknife.bindView

class TutorialButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {
    private val text: TextView by bindView(R.id.tutorial_button_text)
    private val divider: View by bindView(R.id.tutorial_button_divider)
    val button: ImageButton by bindView(R.id.tutorial_button)

    /**
     * With y 100, a 40 px tall label and a 2 px divider, this yields 142.
     */
    val buttonY: Float
        get() = if (ViewUtils.isVisible(text)) {
            y + text.height + divider.height
        } else {
            y
        }

    init {
        View.inflate(context, R.layout.tutorial_button, this)
        attrs?.let {
            val arr = context.theme.obtainStyledAttributes(it, R.styleable.TutorialButton, 0, 0)
            // index 0: button image, index 1: label text
            arr.getDrawable(0)?.let { imageDrawable ->
                button.setImageDrawable(imageDrawable)
            }
            arr.getString(1)?.let { label ->
                text.text = label
            }
        }
    }

    fun setActive(active: Boolean) {
        ViewUtils.setVisible(text, active)
        ViewUtils.setVisible(divider, active)
        button.elevation = if (active) {
            context.resources.getDimensionPixelSize(R.dimen.tutorial_button_elevation).toFloat()
        } else {
            0F
        }
    }

    fun setButtonEnabled(enabled: Boolean) {
        button.isEnabled = enabled
    }

    /**
     * A null resId keeps the current image.
     */
    fun setImageResource(@DrawableRes resId: Int?) {
        if (resId != null) {
            button.setImageResource(resId)
        }
    }

    /**
     * Listeners fire only for taps on the inner button.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        button.setOnClickListener(l)
    }

    fun setText(tutorialText: String) {
        text.text = tutorialText
    }
}
