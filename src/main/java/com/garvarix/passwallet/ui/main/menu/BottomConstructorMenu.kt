/*
 * Lays out three image buttons in a row and reports taps on them as Action values to one callback.
 * The init block inflates the children, and onFinishInflate then attaches listeners that all pass
 * through emitAction, which drops taps while canClick is false. Down events above the picker
 * button's top edge are intercepted and never reach the children.
 */
package com.garvarix.passwallet.ui.main.menu

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.garvarix.passwallet.R
import com.garvarix.passwallet.utils.setDebouncedClickListener
import kotterknife.bindView

class BottomConstructorMenu(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    enum class Action {
        Create,
        Preview,
        Picker;
    }

    private val previewButton: ImageView by bindView(R.id.constructor_preview_btn)
    private val createButton: ImageView by bindView(R.id.constructor_create_btn)
    private val pickerButton: ImageView by bindView(R.id.constructor_picker_btn)

    /**
     * Receives the action and the tapped button; while null, taps do nothing.
     */
    var actionCallback: ((Action, View) -> Unit)? = null
    var canClick: Boolean = true

    override fun onFinishInflate() {
        super.onFinishInflate()
        setListeners()
    }

    init {
        orientation = LinearLayout.HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.bottom_constructor_menu, this, true)
    }

    // Takes over touches that start above the picker button.
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // ev.y and pickerButton.y are both measured from this layout's top edge.
        return ev != null
                && ev.actionMasked == MotionEvent.ACTION_DOWN
                && ev.y < pickerButton.y
    }

    fun emitAction(action: Action, view: View) {
        if (!canClick) return
        actionCallback?.invoke(action, view)
    }

    fun setListeners() {
        previewButton.setOnClickListener { emitAction(Action.Preview, previewButton) }
        createButton.setDebouncedClickListener { emitAction(Action.Create, createButton) }
        pickerButton.setDebouncedClickListener { emitAction(Action.Picker, pickerButton) }
    }
}
