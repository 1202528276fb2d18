/*
 * On confirm, checks whether the pass's flight is eligible on the date picked in the inherited
 * date dialog, then shows a success or failure confirmation. If the picked date equals the stored
 * eligibility date and a URL is saved, no request is made; otherwise the eligibility manager is
 * queried and the reply is handled on the main thread. Each outcome is logged to analytics with an
 * action tag. Accepting the success alert or the failure alert resets the stored eligibility date,
 * saves the pass store and posts a range update on the bus.
 */
package com.garvarix.passwallet.ui.main.dialog

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.View
import barcode.BarcodeEncoder.BarcodeResult
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.ui.list.recycler.ListState
import com.garvarix.passwallet.utils.setVisible
import app.dialog2.ConfirmDialogFragment
import bus.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class EligibilityDialogFragment : BaseChooseFlightDateDialog() {
    companion object {
        enum class EligibilityAction {
            OK,
            CANCEL,
            WROND_DATE;

            /**
             * Analytics receives the constant's own name, for example "CANCEL".
             */
            val actionName get() = name
        }

        private fun logEligibility(
            flightData: BarcodeResult,
            selectedDate: Calendar,
            responseText: String?,
            type: EligibilityAction
        ) {
            // Locale.US keeps the four-digit year and two-digit month and day in ASCII digits
            // whatever the device locale.
            val dateString = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selectedDate.time)
            // A null response text is logged as an empty string.
            Analytics.instance.logEligibility(
                flightData.airline,
                flightData.flightNumber,
                dateString,
                flightData.origin,
                flightData.destination,
                responseText.orEmpty(),
                type.actionName
            )
        }
    }

    private val progressView by bindView<View>(R.id.eligibility_progress_layout)

    /**
     * Zeroes the pass's eligibility date, persists the store holding the pass, and posts a Range
     * with 0L for this pass type to bus subscribers.
     */
    private fun resetPassEligibility() {
        pass.setEligibilityDate(0L)
        PassStore.getStoreForPass(pass.pass).saveToDisk()
        RxBus.post(ListState.Range(pass.typeCode, 0L))
    }

    private fun showFailureAlert() {
        // If the fragment is no longer attached to an activity, no alert is shown.
        val a = activity ?: return
        ConfirmDialogFragment.Builder(a)
            .setTitle(R.string.pass_not_eligible)
            .setPositiveText(android.R.string.ok)
            .setPositiveListener { d ->
                resetPassEligibility()
                d.dismiss()
            }
            .show(fragmentManager)
    }

    private fun showSuccessAlert(actionUrl: String, okAction: () -> Unit, cancelAction: () -> Unit) {
        val a = activity ?: return
        ConfirmDialogFragment.Builder(a)
            .setTitle(R.string.pass_eligible)
            .setPositiveText(android.R.string.ok)
            .setNegativeText(R.string.option_cancel)
            .setPositiveListener { d ->
                okAction()
                resetPassEligibility()
                val intent = Intent(Intent.ACTION_VIEW)
                // NEW_TASK lets startActivity work even when the dialog's context is not an
                // Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse(actionUrl)
                d.context?.startActivity(intent)
            }
            .setNegativeListener { d ->
                cancelAction()
                d.dismiss()
            }
            .show(fragmentManager)
        // Once the success alert is up, the date picker dialog itself is cancelled.
        dialog?.cancel()
    }

    @SuppressLint("CheckResult")
    override fun onConfirm() {
        // Without a scanned barcode result, confirming does nothing.
        val flightData = barcodeResult ?: return
        // Curried so each alert button gets a no-argument callback. selectedDate is read when the
        // button is tapped, so the log reflects the Calendar at that moment.
        val okAction: (String) -> (() -> Unit) = { finalEligibility ->
            {
                logEligibility(flightData, selectedDate, finalEligibility, EligibilityAction.OK)
            }
        }
        val cancelAction: (String) -> (() -> Unit) = { finalEligibility ->
            {
                logEligibility(flightData, selectedDate, finalEligibility, EligibilityAction.CANCEL)
            }
        }
        // Exact millisecond equality is required. Only then, and only with a non-empty saved URL,
        // is the network skipped and "eligible" logged as the response.
        if (selectedDate.timeInMillis == pass.eligibilityDate) {
            val actionUrl = pass.eligibilityUrl
            if (!actionUrl.isNullOrEmpty()) {
                showSuccessAlert(actionUrl, okAction("eligible"), cancelAction("eligible"))
                val eligibilityManager = PassWalletApplication.instance.eligibilityManager
                eligibilityManager.notifyEligiblePass(pass.pass)
                return
            }
        }

        // Hidden again in the subscriber, whatever the outcome.
        progressView.setVisible(true)

        val eligibilityManager = PassWalletApplication.instance.eligibilityManager
        val dateString = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selectedDate.time)
        eligibilityManager.checkEligibility(
            flightData.airline,
            flightData.flightNumber,
            dateString,
            flightData.origin,
            flightData.destination
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { r, t ->
                t?.printStackTrace()
                progressView.setVisible(false)
                // On an IOException the progress hides, but no alert appears, nothing is logged
                // and the date dialog stays open.
                if (t is IOException) return@subscribe
                // Success needs a reply whose actionUrl is non-null and whose eligibility is
                // exactly "eligible". Any other reply, or a non-IO error with a null reply, takes
                // the failure branch.
                if (r != null && r.actionUrl != null && r.eligibility == "eligible") {
                    showSuccessAlert(r.actionUrl, okAction(r.eligibility), cancelAction(r.eligibility))
                    PassWalletApplication.instance.eligibilityManager.notifyEligiblePass(pass.pass)
                } else {
                    showFailureAlert()
                    dialog?.cancel()
                    PassWalletApplication.instance.eligibilityManager.notifyEligiblePass(pass.pass)
                    // On an error r is null, so the response text is logged as empty.
                    logEligibility(flightData, selectedDate, r?.eligibility, EligibilityAction.WROND_DATE)
                }
            }
    }
}
