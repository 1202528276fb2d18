/*
 * Flight-date dialog that, on confirm, asks the seatmap manager whether a seat map exists for the
 * scanned flight on the chosen date. A found URL is saved on the pass, persisted through its store
 * and opened as a SeatmapFragment that replaces the details container on the back stack. A missing
 * URL shows a notice; its OK button marks the pass with NO_SEATMAP_KEY and posts a bus event. The
 * request lives in seatmapDisposable, which is replaced on each confirm and disposed with the
 * view, and lookup outcomes are logged to analytics.
 */
package com.garvarix.passwallet.ui.seatmap

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import barcode.BarcodeEncoder
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.ui.main.dialog.BaseChooseFlightDateDialog
import com.garvarix.passwallet.utils.setVisible
import app.dialog2.ConfirmDialogFragment
import bus.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotterknife.bindView

class CheckFlightDialogFragment : BaseChooseFlightDateDialog() {

    private val progressView by bindView<View>(R.id.eligibility_progress_layout)

    private var seatmapDisposable: Disposable? = null

    /**
     * Event type posted on RxBus when the user accepts that a pass has no seat map.
     */
    sealed class SeatmapTarget {
        object NoSeatmapTarget : SeatmapTarget()
    }

    private fun showNoSeatmap() {
        activity?.let {
            ConfirmDialogFragment.Builder(it)
                .setContent(resources.getText(R.string.seatmap_no_seatmap))
                .setPositiveText(android.R.string.ok)
                .setPositiveListener { dialog ->
                    dialog.dismiss()
                    // mark the pass as having no seatmap
                    pass.pass.seatmapUrl = NO_SEATMAP_KEY
                    PassStore.getStoreForPass(pass.pass).saveToDisk()
                    RxBus.post(SeatmapTarget.NoSeatmapTarget)
                }.show(fragmentManager)
        }
    }

    @SuppressLint("CheckResult")
    override fun onConfirm() {
        if (barcodeResult != null) {
            val result = barcodeResult!!
            progressView.setVisible(true)
            // Disposing the previous lookup first keeps a second confirm from delivering two
            // results.
            seatmapDisposable?.dispose()
            seatmapDisposable = PassWalletApplication.instance.seatmapManager.checkSeatmap(
                result.airline,
                result.flightNumber,
                SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selectedDate.time),
                result.origin,
                result.destination
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response, e ->
                    if (e != null) {
                        e.printStackTrace()
                        logSeatmapAction(result, selectedDate, SeatmapAction.ERROR)
                        // Network failures close the dialog silently. Any other error falls
                        // through to the no-seatmap branch below, because the response is null
                        // alongside an error.
                        if (e is IOException) {
                            progressView.setVisible(false)
                            dialog?.cancel()
                            return@subscribe
                        }
                    }
                    progressView.setVisible(false)
                    // A null or empty URL counts as no seat map.
                    if (response?.url != null && response.url != "") {
                        Analytics.logPassTap(Analytics.PassTap.SEATMAP)
                        logSeatmapAction(result, selectedDate, SeatmapAction.OK)
                        pass.pass.seatmapUrl = response.url
                        PassStore.getStoreForPass(pass.pass).saveToDisk()
                        val fragment = SeatmapFragment.newInstance(response.url, result)
                        // Uses the parent manager so the seat map replaces the pass details in
                        // their container, and Back returns to them.
                        parentFragmentManager
                            .beginTransaction()
                            .replace(
                                R.id.details_fragment_container,
                                fragment,
                                SeatmapFragment.tag
                            )
                            .addToBackStack(SeatmapFragment.tag).commit()
                        dialog?.cancel()
                    } else {
                        showNoSeatmap()
                        dialog?.cancel()
                        logSeatmapAction(result, selectedDate, SeatmapAction.NO_SEATMAP)
                    }
                }
        } else {
            // Without a decoded barcode there is no flight to look up, so the no-seatmap notice is
            // shown directly.
            showNoSeatmap()
            dialog?.cancel()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The year picker offers only two entries, the current year Y and Y+1, with Y selected. It
        // is assigned before super.onViewCreated runs.
        yearAdapter = NumberAdapter(
            Calendar.getInstance().let {
                listOf(
                    it.get(Calendar.YEAR),
                    it.get(Calendar.YEAR) + 1
                )
            },
            itemClick = { scrollYear(it) }
        )
        yearAdapter.selectedItem = 0
        super.onViewCreated(view, savedInstanceState)
        title.text = resources.getText(R.string.seatmap_check_flight)
    }

    override fun onDestroyView() {
        // Disposing here drops a result that would arrive after the view and its progress layout
        // are gone.
        seatmapDisposable?.dispose()
        seatmapDisposable = null
        super.onDestroyView()
    }

    companion object {
        val TAG = "CheckFlightDialogFragment"
        val NO_SEATMAP_KEY = "no_seatmap"

        /**
         * Formats the date as yyyy-MM-dd in Locale.US to match the request in onConfirm, e.g.
         * March 5 of year Y gives Y-03-05 with ASCII digits on any device locale.
         */
        private fun logSeatmapAction(
            result: BarcodeEncoder.BarcodeResult,
            calendar: Calendar,
            action: SeatmapAction
        ) {
            with(Analytics) {
                logSeatmap(
                    result.airline,
                    result.flightNumber,
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time),
                    result.origin,
                    result.destination,
                    action.getActionName()
                )
            }
        }

        enum class SeatmapAction { OK, ERROR, NO_SEATMAP;

            /**
             * The analytics label is the enum constant's own name, such as NO_SEATMAP.
             */
            fun getActionName() = name
        }
    }
}
