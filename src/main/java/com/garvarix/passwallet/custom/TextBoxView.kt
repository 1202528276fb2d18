/*
 * A labelled value box that inflates its own layout and exposes the label and value texts, their
 * colours and an end badge. The end badge is shown only in edit mode.
 */
package com.garvarix.passwallet.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.garvarix.passwallet.R
import com.garvarix.passwallet.utils.setVisible
import kotterknife.bindView

class TextBoxView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * The views are looked up lazily on first use, so they can only be reached after the init
     * block has inflated the layout.
     */
    private val labelTextView: TextView by bindView(R.id.label)
    private val valueTextView: TextView by bindView(R.id.value)
    private val badgeView: ImageView by bindView(R.id.ic_editor_end)

    /**
     * Reads the text currently displayed, and an unset text reads as an empty string.
     */
    val label: String
        get() = labelTextView.text.toString()

    val value: String
        get() = valueTextView.text.toString()

    init {
        inflate(context, R.layout.view_text_box, this)
    }

    fun setLabelText(text: String?) {
        labelTextView.text = text
    }

    fun setValueText(text: String?) {
        valueTextView.text = text
    }

    fun setLabelTextColor(color: Int) {
        labelTextView.setTextColor(color)
    }

    fun setValueTextColor(color: Int) {
        valueTextView.setTextColor(color)
    }

    fun setEditMode(editMode: Boolean) {
        // The badge next to the value is shown only while edit mode is on.
        badgeView.setVisible(editMode)
    }
}
