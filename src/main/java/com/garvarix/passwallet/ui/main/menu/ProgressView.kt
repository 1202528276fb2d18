/*
 * Turns MenuEvent values from RxBus into an on-screen progress strip. Counted events show a bar
 * and a title, creating events advance the bar on a timer, value and closed events reset and hide
 * the strip, and opened events reveal it. subscribe must run before events reach handleState, and
 * unsubscribe releases that subscription. The cancel button acts on pendingAction, the level of
 * the last shown operation. Tapping the view switches the height between compact and tall through
 * the shared transition set.
 */
package com.garvarix.passwallet.ui.main.menu

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.transition.ChangeBounds
import androidx.transition.ChangeTransform
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import app.autoimport.AutoImportEngine

import bus.RxBus

import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.utils.dpToPx
import com.garvarix.passwallet.utils.onClick
import com.garvarix.passwallet.utils.setLayoutSize
import com.garvarix.passwallet.utils.setVisible

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.Timer
import java.util.TimerTask

import kotterknife.bindView

class ProgressView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val progressBar: ProgressBar by bindView(R.id.progress_bar)
    private val detailsLayout: ViewGroup by bindView(R.id.details_layout)
    private val titleView: TextView by bindView(R.id.title)
    private val cancelButton: Button by bindView(R.id.cancel)

    /**
     * Holds the opposite of what is shown: true means collapsed, because each toggle flips it and
     * passes the negation to setDetailsExpanded.
     */
    private var detailsExpanded = true
    /**
     * ORDERING_TOGETHER runs the bounds and transform changes at the same time.
     */
    private val transitions = TransitionSet().apply {
        ordering = TransitionSet.ORDERING_TOGETHER
        addTransition(ChangeBounds())
        addTransition(ChangeTransform())
    }

    init {
        val layoutInflater = LayoutInflater.from(context)
        // Attaching to this view makes the layout's children direct descendants, so the bindView
        // lookups can find them.
        layoutInflater.inflate(R.layout.view_progress, this,true)
    }

    private var disposable: Disposable? = null

    private var creatingTimer: Timer? = null

    private fun showProgress(event: MenuEvent.LabelledCount) {
        isEnabled = true

        // Sync operations cannot be cancelled from here
        if (event.level == 16 ||
                event.level == 15 ||
                event.level == 71) {
            cancelButton.setVisible(false)
        } else {
            cancelButton.setVisible(true)
        }

        // Stored so the cancel click can route to runAction for this level.
        pendingAction = event.level

        val context = context
        titleView.text = buildTitle(context, event)
        progressBar.setVisible(true)
        // colorRes is used as the total. For example, count 2 with colorRes 5 fills the bar to 2
        // of 5, while the title reads 3 of 5.
        progressBar.max = event.colorRes
        progressBar.progress = event.count
    }

    private fun showCreating(event: MenuEvent.CountEvent) {
        isEnabled = true

        cancelButton.setVisible(false)
        pendingAction = event.value
        titleView.text = context.getString(R.string.constructor_notification_create)
        progressBar.setVisible(true)
        progressBar.max = 100


        // Advances the bar steadily while the pass is being created
        creatingTimer?.cancel()
        creatingTimer = Timer()
        // Starts after 1 ms and adds one every 200 ms, so reaching max 100 takes about 20 seconds.
        creatingTimer?.schedule(object : TimerTask() {
            override fun run() {
                progressBar.progress = progressBar.progress + 1
            }
        }, 1, 200)
    }


    private fun hideProgress() {
        creatingTimer?.cancel()
        creatingTimer = null
        isEnabled = false
        pendingAction = null

        // Collapses first, then resets the flag to collapsed so the next reveal starts compact.
        setDetailsExpanded(false)
        setVisible(false)
        progressBar.setVisible(false)
        progressBar.progress = 0
        detailsExpanded = true
    }


    /**
     * Expands only when the flag says collapsed; if already expanded, it just makes the view
     * visible.
     */
    private fun expandDetails() {
        setVisible(true)
        if(detailsExpanded) {
            detailsExpanded = !detailsExpanded
            setDetailsExpanded(!detailsExpanded)
        }
    }

    fun subscribe() {
        // The cast is safe after the filter, and observeOn delivers to the main thread so
        // handleState can touch views.
        disposable = RxBus.publisher
                .filter { it is MenuEvent }
                .map { it as MenuEvent }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { this.handleState(it) }
    }

    private fun setDetailsExpanded(expanded: Boolean) {
        if (expanded)
            detailsLayout.setVisible(true)

        // Adds 20 dp in both cases: expanded is 85 dp and collapsed is 22 dp, converted by dpToPx.
        // detailsLayout is shown when expanding but never hidden here.
        val heightDp = if (expanded) 65f else 2f

        // Must precede the size change so that the change is animated.
        TransitionManager.beginDelayedTransition(this, transitions)
        this.setLayoutSize(height = (dpToPx(context, heightDp + 20f)).toInt())
    }

    fun unsubscribe() {
        disposable?.dispose()
        disposable = null
    }



    private fun onToggleClicked(view: View) {
        detailsExpanded = !detailsExpanded

        setDetailsExpanded(!detailsExpanded)
    }

    private var pendingAction: Int ? = null

    // Cancels the running operation of the given type
    private fun runAction(level: Int) {
        // Levels not listed here, including 71, do nothing.
        when (level) {
            1 -> PassbookController.getInstance().stateHolder.setCancelled(true)

            15,
            16 -> {
                PassbookController.getInstance().flushRenderer()
            }

            3 -> {
                AutoImportEngine.getInstance().finishScan(true)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        detailsLayout.setVisible(false)
        isEnabled = false

        cancelButton.onClick {
            // Null before any operation and after hideProgress, so the click then does nothing.
            pendingAction?.let {
                runAction(it)
            }
        }

        setOnClickListener(::onToggleClicked)
    }



    internal fun handleState(event: MenuEvent) {
        // Other MenuEvent types fall to the empty else and are ignored.
        when (event) {
            is MenuEvent.CountEvent -> showCreating(event)

            is MenuEvent.LabelledCount -> showProgress(event)

            is MenuEvent.ValueEvent -> hideProgress()

            is MenuEvent.ClosedEvent -> hideProgress()

            is MenuEvent.OpenedEvent -> expandDetails()

            else -> {}
        }
    }

    companion object {

        private fun buildTitle(context: Context, event: MenuEvent.LabelledCount): String {
            // Makes the shown index one-based: count 0 displays as 1.
            val current = event.count + 1
            val total = event.colorRes
            val type = event.level

            return when (type) {
                1 -> {
                    context.getString(R.string.notification_update_all_title, current, total)
                }

                71 -> {
                    context.getString(R.string.sync_download_all_title, current, total)
                }

                15 -> {
                    // Only the upload title also takes event.label; levels 71 and 16 share the
                    // download title, and unknown levels produce an empty title.
                    context.getString(R.string.sync_upload_all_title, event.label, current, total)
                }

                16 -> {
                    context.getString(R.string.sync_download_all_title, current, total)
                }
                3 -> {
                    context.getString(R.string.scan_import_title, current, total)
                }

                else -> ""
            }

        }

    }
}
