/*
 * Image view with an edit badge. The constructor inflates widget_image_with_badge into this
 * layout, and the views are then found on first access. Callers reach the photo through imageView
 * and switch the badge on or off with setBadgeVisible.
 */
package com.garvarix.passwallet.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.garvarix.passwallet.R
import com.garvarix.passwallet.utils.setVisible
import kotterknife.bindView

class PreviewEditableView : FrameLayout {

    /**
     * Lookups are lazy and only work after inflateLayout has run in the constructor.
     */
    private val badgeEndViewDelegate = bindView<ImageView>(R.id.ic_editor_end)
    private val badgeEndView: ImageView by badgeEndViewDelegate
    private val photoViewDelegate = bindView<ImageView>(R.id.id_img)
    private val photoView: ImageView by photoViewDelegate
    private val mainViewDelegate = bindView<FrameLayout>(R.id.view_img)
    private val mainView: FrameLayout by mainViewDelegate

    val imageView: ImageView
        get() = photoView

    fun setBadgeVisible(visible: Boolean) {
        badgeEndView.setVisible(visible)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflateLayout(context)
    }

    fun inflateLayout(context: Context) {
        inflate(context, R.layout.widget_image_with_badge, this)
    }
}
