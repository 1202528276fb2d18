/*
 * Shows the bottom navigation bar: it turns button taps into MenuDestination values for
 * onMenuItemClicked and switches its children between a normal and a scan-mode arrangement.
 * onFinishInflate wires the listeners, hooks a transition listener that re-enables the view, and
 * applies the current scanMode. Because scanMode sits in the companion, every instance reads the
 * same flag. In scan mode, a repository subscription keeps the scan-device button's enabled state
 * current, and subscriptions are disposed on detach or on the next mode change.
 */
package com.garvarix.passwallet.ui.main.menu

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.transition.ChangeBounds
import androidx.transition.ChangeClipBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.ChangeTransform
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionSet
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.analytics.actionBarTap
import com.garvarix.passwallet.ui.views.TutorialButton
import com.garvarix.passwallet.utils.TransitionEndListener
import com.garvarix.passwallet.utils.isVisible
import com.garvarix.passwallet.utils.setDebouncedClickListener
import kotterknife.bindView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class BottomMenuView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    internal class EmptyHolder

    private val leftButton: TutorialButton by bindView(R.id.navbar_left_button)
    private val rightButton: TutorialButton by bindView(R.id.navbar_right_button)
    private val centerButton: AppCompatImageButton by bindView(R.id.navbar_center_button)
    private val centerTutorialButton: TutorialButton by bindView(R.id.navbar_center_tutorial_button)
    private val centerForeground: View by bindView(R.id.navbar_center_foreground)
    private val scanCodeButton: TutorialButton by bindView(R.id.navbar_scan_code_button)
    private val scanDeviceButton: TutorialButton by bindView(R.id.navbar_scan_device_button)
    private val clickHandlerView: View by bindView(R.id.navbar_click_handler_view)

    internal var onMenuItemClicked: ((MenuDestination) -> Unit)? = null
    private var stateSubscription: Disposable? = null
    private var pendingSubscription: Disposable? = null

    /**
     * Runs its five animations together over 300 ms on an accelerating curve; its end listener,
     * added in onFinishInflate, sets isEnabled back to true.
     */
    private val transitions =
        TransitionSet().apply {
            duration = 300
            ordering = TransitionSet.ORDERING_TOGETHER
            interpolator = AccelerateInterpolator()
            addTransition(ChangeBounds())
            addTransition(ChangeTransform())
            addTransition(ChangeClipBounds())
            addTransition(Fade())
            addTransition(ChangeImageTransform())
        }

    /**
     * Raw pixel value used as the distance the side buttons slide outward in scan mode.
     */
    private val bottomMenuHeight: Float = context.resources.getDimension(R.dimen.bottom_menu_height)
    /**
     * Whole pixels; sets the center foreground size in normal mode and its height in scan mode.
     */
    private val buttonSizeSmall: Int =
        context.resources.getDimensionPixelSize(R.dimen.bottom_menu_button_size_small)

    init {
        LayoutInflater.from(context).inflate(R.layout.bottom_menu, this, true)
    }

    private fun setScanMode(enabled: Boolean) {
        // Clearing both subscriptions first means repeated calls never stack a second menuState
        // subscriber.
        stateSubscription?.dispose()
        stateSubscription = null
        pendingSubscription?.dispose()
        pendingSubscription = null

        if (enabled) {
            observerState()
        }

        // The slide mirrors with layout direction: with a 56 px menu height, LTR scan mode gives
        // left -56 and right +56, RTL the reverse; normal mode resets both to 0.
        if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            leftButton.setTranslationX(if (enabled) bottomMenuHeight else 0f)
            rightButton.setTranslationX(if (enabled) -bottomMenuHeight else 0f)
        } else {
            leftButton.setTranslationX(if (enabled) -bottomMenuHeight else 0f)
            rightButton.setTranslationX(if (enabled) bottomMenuHeight else 0f)
        }
        val codeScanButtonLayoutParams = scanCodeButton.layoutParams as LayoutParams
        val deviceScanImportButtonLayoutParams =
            scanDeviceButton.layoutParams as LayoutParams

        // Scan mode splits the two scan buttons to the start and end corners; in normal mode both
        // sit centered at the bottom, where they are hidden.
        codeScanButtonLayoutParams.gravity =
            if (enabled) Gravity.START or Gravity.BOTTOM else Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        deviceScanImportButtonLayoutParams.gravity =
            if (enabled) Gravity.END or Gravity.BOTTOM else Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM

        scanCodeButton.isVisible = enabled
        scanDeviceButton.isVisible = enabled

        scanCodeButton.layoutParams = codeScanButtonLayoutParams
        scanDeviceButton.layoutParams = deviceScanImportButtonLayoutParams

        val foregroundLayoutParams = centerForeground.layoutParams as LayoutParams

        // width is this view's current width, so before the first layout the result is 200, and a
        // 1080 px bar gives 1280.
        foregroundLayoutParams.width = if (enabled) {
            width + 200
        } else {
            buttonSizeSmall
        }
        foregroundLayoutParams.height = if (enabled) buttonSizeSmall * 3 else buttonSizeSmall
        centerForeground.layoutParams = foregroundLayoutParams

        centerForeground.isVisible = !enabled

        // Scan mode turns the center button by 45 degrees and enlarges it by a fifth; normal mode
        // restores it.
        centerButton.rotation = if (enabled) 45f else 0f
        centerButton.scaleX = if (enabled) 1.2f else 1f
        centerButton.scaleY = if (enabled) 1.2f else 1f

        centerTutorialButton.setText(resources.getString(
            if (enabled) R.string.tutorial_close else R.string.tutorial_add
        ))
    }

    /**
     * Taps are dropped while the view is disabled; otherwise the callback runs first, and the tap
     * is logged even when no callback is set.
     */
    internal fun emitMenuItem(item: MenuDestination) {
        if (!isEnabled) return

        onMenuItemClicked?.invoke(item)
        Analytics.logActionBarTap(actionBarTap(item))
    }

    // The scan-device button is enabled only while the repository state is ready and not loading.
    fun observerState() {
        // With no repository the subscription stays null and the button keeps its state; states
        // are handled on the main thread because they touch a view.
        stateSubscription = PassWalletApplication.instance.passRepository?.menuState
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { state ->
                scanDeviceButton.isEnabled = !state.isLoading && state.isReady
            }
    }

    fun refreshScanMode() {
        // Re-applies the shared flag; changing scanMode alone does not update the layout.
        setScanMode(scanMode)
    }

    /**
     * Covers the five TutorialButton children; the plain center button is left as it is.
     */
    fun setButtonsEnabled(enabled: Boolean) {
        leftButton.setButtonEnabled(enabled)
        rightButton.setButtonEnabled(enabled)
        scanCodeButton.setButtonEnabled(enabled)
        scanDeviceButton.setButtonEnabled(enabled)
        centerTutorialButton.setButtonEnabled(enabled)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stateSubscription?.dispose()
        stateSubscription = null
        pendingSubscription?.dispose()
        pendingSubscription = null
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The center and scan-device buttons both emit FourthDestination; the left and center
        // buttons use plain listeners, and the rest are debounced.
        leftButton.setOnClickListener { emitMenuItem(MenuDestination.SecondDestination) }
        rightButton.setDebouncedClickListener { emitMenuItem(MenuDestination.FirstDestination) }
        scanCodeButton.setDebouncedClickListener { emitMenuItem(MenuDestination.ThirdDestination) }
        scanDeviceButton.setDebouncedClickListener { emitMenuItem(MenuDestination.FourthDestination) }
        centerButton.setOnClickListener {
            emitMenuItem(MenuDestination.FourthDestination)
        }
        transitions.addListener(object : TransitionEndListener() {
            override fun onTransitionEnd(transition: Transition) {
                isEnabled = true
            }
        })
        // Runs last, so the listeners are in place before the children take the mode the shared
        // flag holds.
        refreshScanMode()
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // Click listeners set on this view go to the inner handler view, not to the frame itself.
        clickHandlerView.setOnClickListener(l)
    }

    companion object {
        var scanMode: Boolean = false
    }
}
