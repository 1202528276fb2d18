/*
 * Horizontal row of five pass action buttons; each click reports the bound pass and an Action to
 * actionCallback. The layout is inflated in init, but click listeners are attached in
 * onFinishInflate, which Android calls when this view itself is inflated from XML. bindPass stores
 * the pass and sets each button's icon, enabled state and alpha from the pass, its store type and
 * the disabled flag. Clicks are dropped while canClick is false or no pass is bound.
 */
package com.garvarix.passwallet.ui.list.details

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.LinearLayout
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.views.TutorialButton
import com.garvarix.passwallet.utils.onClick
import kotterknife.bindView

class PassDetailsMenuView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    enum class Action {
        Flip,
        Map,
        Delete,
        Move,
        Share
    }

    var actionCallback: ((pass: SdkPass, action: Action) -> Unit)? = null

    private val flipButton: TutorialButton by bindView(R.id.detail_flip)
    private val mapButton: TutorialButton by bindView(R.id.detail_show_map)
    private val deleteButton: TutorialButton by bindView(R.id.detail_delete)
    private val moveButton: TutorialButton by bindView(R.id.detail_archive_live)
    private val shareButton: TutorialButton by bindView(R.id.detail_share)

    private var pass: SdkPass? = null
    var canClick = true

    init {
        orientation = HORIZONTAL

        LayoutInflater.from(context).inflate(R.layout.pass_details_buttons, this, true)


    }

    private fun performAction(action: Action) {
        // Copied into a local because a mutable property can't be smart-cast to non-null.
        val currentPass = pass
        if (canClick && currentPass != null) {
            actionCallback?.invoke(currentPass, action)
        }
    }

    private fun bindListeners() {
        flipButton.onClick { performAction(Action.Flip) }
        mapButton.onClick { performAction(Action.Map) }
        deleteButton.onClick { performAction(Action.Delete) }
        moveButton.onClick { performAction(Action.Move) }
        shareButton.onClick { performAction(Action.Share) }
    }

    fun setButtonsEnabled(enabled: Boolean) {
        flipButton.setActive(enabled)
        mapButton.setActive(enabled)
        deleteButton.setActive(enabled)
        moveButton.setActive(enabled)
        shareButton.setActive(enabled)
    }

    fun updateButton(button: TutorialButton, enabled: Boolean, iconRes: Int? = null) {
        if (iconRes != null) {
            button.setImageResource(iconRes)
        }
        button.setButtonEnabled(enabled)
        // Disabled buttons fade to 40 percent alpha, with a hardware layer used during the
        // animation.
        button.animate().alpha(if (enabled) 1f else 0.4f).withLayer()
    }

    fun bindPass(sdkPass: SdkPass?, isBack: Boolean, disabled: Boolean) {
        pass = sdkPass
        // A null pass clears the binding, so later clicks do nothing, but the buttons keep their
        // previous look.
        if (sdkPass == null) return

        val flipIcon = when (isBack) {
            true -> R.drawable.button_back
            else -> R.drawable.button_flip
        }

        val storeType = PassWalletApplication.instance.passRepository?.getStoreType(sdkPass)
        // Store type 1 shows the archive icon and any other value, including null, shows the live
        // icon. Type 3 also disables the move button below.
        val moveIcon = when (storeType) {
            1 -> R.drawable.button_archive
            else -> R.drawable.button_live
        }

        val hasLocations = !disabled && sdkPass.locations.isNotEmpty()

        updateButton(mapButton, hasLocations)
        updateButton(shareButton, !disabled && !sdkPass.isSharingProhibited)
        // Delete stays enabled even when the pass is disabled.
        updateButton(deleteButton, true)
        updateButton(flipButton, !disabled, flipIcon)
        updateButton(moveButton, !disabled && storeType != 3, moveIcon)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bindListeners()
    }

    /**
     * Intercepts only a down event above the delete button's buttonY, so the buttons never receive
     * it; every other event, and null, passes on to the children.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?) =
        event != null && event.actionMasked == MotionEvent.ACTION_DOWN && event.y < deleteButton.buttonY
}
