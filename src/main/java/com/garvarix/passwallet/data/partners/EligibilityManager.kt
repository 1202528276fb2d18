/*
 * Finds boarding passes in the wallet that qualify for a flight-compensation partner check, asks
 * the partner API about them, and schedules or cancels a local alarm notification for passes that
 * qualify. checkAllEligibility scans stores for candidate passes and hands the first one to
 * checkPassEligibility. That method sends up to three chained requests for the same flight on
 * different years; a positive answer goes to scheduleNotification, which arms an AlarmManager
 * broadcast and stores the result on the Pass. Pass fields (eligibilityDate,
 * eligibilityFutureDate, isEligibilityScheduled, eligibilityAlertCount) hold the state between
 * runs, and the SDK store must be loaded before any scan, so both entry points defer through a
 * store listener.
 */
package com.garvarix.passwallet.data.partners

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import requests.AvailabilityRequest as CheckEligibilityRequest
import com.garvarix.passwallet.sdk.listeners.PassWalletStoreListener
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.api.ApiClient
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.notification.NotificationActionReceiver
import com.garvarix.passwallet.sdk.PassWalletSdk
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.sdk.datatype.PassState
import com.garvarix.passwallet.sdk.datatype.StoreState
import com.garvarix.passwallet.ui.list.recycler.ListState
import bus.RxBus
import barcode.BarcodeEncoder
import app.canvas.PassHelper
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * retryCount lives on the instance, so the limit on re-scans applies per manager object; api is
 * used only by checkEligibility.
 */
class EligibilityManager(private val api: ApiClient) {

    /**
     * Incremented by incrementRetry; once it passes 5, finished requests no longer start a new
     * scan.
     */
    private var retryCount = 0

    /**
     * Waits for the SDK store to finish loading, then runs checkAndShow once with the caller's
     * callback.
     */
    class SdkShowListener(private val sdk: PassWalletSdk,
                          private val manager: EligibilityManager,
                          private val callback: ((Boolean) -> Unit)
                         ) : PassWalletStoreListener {
        override fun onStoreStateChanged(state: StoreState) {
            if (sdk.isStoreLoaded) {
                // Removed before re-entering checkAndShow so later store changes do not trigger it
                // again.
                sdk.removeStoreListener(this)
                manager.checkAndShow(callback)
            }
        }

        override fun onPassChanged(pass: SdkPass, state: PassState) {}
    }

    /**
     * Same deferral as SdkShowListener, but re-runs the background scan instead of the alert
     * check.
     */
    class SdkRetryListener(private val sdk: PassWalletSdk,
                           private val manager: EligibilityManager
                          ) : PassWalletStoreListener {
        override fun onStoreStateChanged(state: StoreState) {
            if (sdk.isStoreLoaded) {
                sdk.removeStoreListener(this)
                manager.checkAllEligibility()
            }
        }

        override fun onPassChanged(pass: SdkPass, state: PassState) {}
    }

    /**
     * Invokes show at most once, for the first pass with a stored eligibilityDate that has been
     * alerted fewer than 3 times. The argument tells the caller whether this is the last alert
     * allowed.
     */
    fun checkAndShow(show: (Boolean) -> Unit) {
        if (!isEnabled() || !Settings.getInstance().isShowEligibilityAlert) {
            return
        }

        val sdk = PassWalletSdk.getInstance()
        if (!sdk.isStoreLoaded) {
            sdk.addStoreListener(SdkShowListener(sdk, this, show))
            return
        }

        // Sum of eligibilityAlertCount over every pass visited so far, including the matching pass
        // before its increment.
        var totalCount = 0

        for (section in PassHelper.getSections()) {
            val store = PassStore.getStore(section.storeType)
            for (i in store.passCount - 1 downTo 0) {
                val pass = store.getPass(i)
                totalCount += pass.eligibilityAlertCount
                if (pass.eligibilityDate != 0L && pass.eligibilityAlertCount < 3) {
                    pass.eligibilityAlertCount++
                    show.invoke(totalCount + 1 >= 3) // don't show more than three alerts
                    return
                }
            }
        }
    }

    /**
     * Processes at most one pass per call; later passes are reached through incrementRetry after
     * the requests finish.
     */
    fun checkAllEligibility() {
        // don't let checking eligibility if airhelp function is disabled
        if (!isEnabled()) {
            return
        }

        val sdk = PassWalletSdk.getInstance()
        if (!sdk.isStoreLoaded) {
            sdk.addStoreListener(SdkRetryListener(sdk, this))
            return
        }

        for (section in PassHelper.getSections()) {
            val store = PassStore.getStore(section.storeType)
            for (i in store.passCount - 1 downTo 0) {
                val pass = store.getPass(i)

                // ensure this pass is a boarding pass with a parsable barcode and there is no eligibility
                // scheduled, unless its re-check date has already passed
                if (!pass.isBoardingPass || !hasValidBarcode(pass) ||
                    (pass.isEligibilityScheduled && !isExpired(pass))) {
                    continue
                }

                // try and make an airhelp request for this flight.
                if (checkPassEligibility(pass)) {
                    // checkPassEligibility returns true as soon as it has sent its requests, so
                    // the scan stops here. The next pass is handled when a request chain ends and
                    // calls incrementRetry.
                    return
                }
            }
        }
    }

    /**
     * A re-check date of 0 means none was set, so such a pass never counts as expired.
     */
    private fun isExpired(pass: Pass) : Boolean {
        return pass.eligibilityFutureDate != 0L &&
               pass.eligibilityFutureDate < Calendar.getInstance().timeInMillis
    }

    @SuppressLint("CheckResult")
    private fun checkPassEligibility(pass: Pass) : Boolean {
        // A barcode that fails to parse, or parses without a result, skips this pass and lets the
        // scan continue.
        val parsedBarcode = parseBoardingPass(pass) ?: return false
        val barcodeResult = parsedBarcode.result ?: return false

        var currentYear = Calendar.getInstance().get(Calendar.YEAR) // Get the current year

        val dd = parsedBarcode.result?.day ?: return false
        val boardingPassCalendar = BarcodeEncoder

        // The barcode carries only a day value, so the year is supplied by the caller; a null
        // calendar skips the pass.
        val passDate = boardingPassCalendar.calendarFor(dd, currentYear) ?: return false

        // Clears the previous schedule so that scheduleNotification, which returns early for
        // scheduled passes, can run for this pass.
        pass.eligibilityFutureDate = 0 // reset this value
        pass.isEligibilityScheduled = false

        var nextPass = 0
        val todayDate = Calendar.getInstance().apply {
            add(Calendar.DATE, -3) // use a 3 day offset
        }
        // Example: if the flight day in year Y falls no earlier than 3 days ago, years Y-1, Y-2
        // and Y-3 are queried and a re-check is stored for 4 days after that day. Otherwise Y, Y-1
        // and Y-2 are queried and no re-check date is kept.
        if (!passDate.before(todayDate)) {
            // if the pass date is within the offset, check it again four days after the pass date
            // and use the previous years for now
            nextPass = 1
            // passDate is not read again after this, so changing it in place affects only the
            // stored re-check time.
            passDate.add(Calendar.DATE, nextPass * 4)
            pass.eligibilityFutureDate = passDate.timeInMillis
        }

        // if the pass date is before the offset, then check it today
        val nextDate = boardingPassCalendar.calendarFor(dd, currentYear - nextPass)
            ?: return false
        val nextDate2= boardingPassCalendar.calendarFor(dd, currentYear - 1 - nextPass)
            ?: return false
        val nextDate3 = boardingPassCalendar.calendarFor(dd, currentYear - 2 - nextPass)
            ?: return false

        // Logged once per pass, with today's date rather than the flight date being queried.
        Analytics.logEligibilityCheck("${pass.passTypeIdentifier}_${pass.serialNumber}",
            barcodeResult.airline, barcodeResult.flightNumber,
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(Calendar.getInstance().time),
            barcodeResult.origin, barcodeResult.destination)

        // Each request runs only if the previous one answered not eligible. An eligible answer is
        // scheduled inside requestCheckEligibility, and the chain ends there.
        requestCheckEligibility(pass, barcodeResult, nextDate) {
            isEligible ->
            if (!isEligible) {
                requestCheckEligibility(pass, barcodeResult, nextDate2) {
                    isEligible ->
                    if (!isEligible) {
                        requestCheckEligibility(pass, barcodeResult, nextDate3) {
                            isEligible ->
                            pass.isEligibilityScheduled = true
                            PassStore.getStoreForPass(pass).saveToDisk()
                            if (!isEligible) {
                                // Only a third negative answer moves the scan on; the eligible
                                // path does the same inside requestCheckEligibility.
                                incrementRetry()
                            }
                        }
                    }
                }
            }
        }

        return true
    }

    /**
     * The pre-increment makes the first five calls re-scan and the sixth and later calls do
     * nothing.
     */
    private fun incrementRetry() {
        if (++retryCount <= 5) {
            checkAllEligibility()
        }
    }

    @SuppressLint("CheckResult")
    private fun requestCheckEligibility(pass: Pass,
                                        barcodeResult: BarcodeEncoder.BarcodeResult,
                                        date: Calendar, callback: (Boolean) -> Unit) {
        checkEligibility(barcodeResult.airline, barcodeResult.flightNumber,
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(date.time),
            barcodeResult.origin, barcodeResult.destination).subscribe {
                result, error ->
                when {
                    // An IOException calls no callback, so the chain stops here and the pass keeps
                    // isEligibilityScheduled false.
                    error is IOException -> {}

                    error != null -> {
                        callback(false)
                    }

                    // A missing result, a missing action URL or any eligibility value other than
                    // "eligible" counts as a negative answer.
                    result?.actionUrl == null ||
                    result.eligibility != "eligible" -> {
                        callback(false)
                    }

                    else -> {
                        // Scheduling comes before callback(true), so the pass state is saved
                        // before the chain ends.
                        scheduleNotification(pass, date, result.actionUrl)
                        incrementRetry()
                        callback(true)
                    }
                }
            }
    }

    /**
     * Maps each response to the first entry of its results list, or null when the body or list is
     * missing or empty.
     */
    fun checkEligibility(airline: String, flightNumber: String,
                         departureDate: String, origin: String,
                         destination: String) = api.execute(
        CheckEligibilityRequest(airline, flightNumber, departureDate, origin, destination)
    ).map { it.body()?.results?.getOrNull(0) }

    private fun scheduleNotification(pass: Pass, date: Calendar,
                                     url: String) {
        if (!isEnabled()) {
            return
        }

        // Guards against arming a second alarm for a pass whose result is already stored.
        if (pass.isEligibilityScheduled) {
            return // already got an eligibility for this pass
        }

        // if the date passed already, set a notification to be done in one hour from now
        // if not, do it in 72 hours from the eligibility date
        val notificationDate = if (date.timeInMillis < System.currentTimeMillis())
            // Example: an eligible date ten days ahead fires 72 hours after that date, and a date
            // already gone fires one hour from now.
            System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)
        else
            date.timeInMillis + TimeUnit.HOURS.toMillis(72)

        // If the barcode cannot be parsed again, nothing is armed or saved and the pass stays
        // unscheduled.
        val text = notificationText(PassWalletApplication.instance, pass) ?: return

        val i = buildNotificationIntent(text, pass)
        // The pass hash is used as the request code so cancelAlarm can later find the same
        // PendingIntent.
        scheduleAlarm(pass.computeHash(), i, notificationDate)

        pass.eligibilityDate = date.timeInMillis
        pass.eligibilityUrl = url
        pass.eligibilityFutureDate = 0 // clear this done eligibility date
        pass.isEligibilityScheduled = true
        PassStore.getStoreForPass(pass).saveToDisk()

        // Tells the list UI which pass now has an eligibility date; notifyEligiblePass posts 0 for
        // the same hash when clearing it.
        RxBus.post(ListState.Range(pass.computeHash(), date.timeInMillis))
    }

    /**
     * Extras are not part of Intent matching, so cancelAlarm finds the alarm from this action,
     * component and request code even when the text differs.
     */
    private fun buildNotificationIntent(text: String, pass: Pass): Intent {
        val i = Intent(PassWalletApplication.instance,
            NotificationActionReceiver::class.java)
        i.action = "com.garvarix.passwallet.ELIGIBILITY_NOTIFICATION"
        i.putExtra("id", pass.computeHash())
        i.putExtra("notification_text", text)
        return i
    }

    /**
     * Any exception from reading the barcode area counts as no valid barcode.
     */
    private fun hasValidBarcode(pass: Pass) : Boolean {
        return try {
            val rect = pass.barcodeRect
            rect != null && rect.width > 0 && rect.height > 0 && pass.barcodeMessage != null
        } catch(e: Exception) {
            false
        }
    }

    /**
     * Despite its name, this cancels the pending alarm for a scheduled pass and clears its
     * eligibility date and flag. It does nothing when the barcode cannot be parsed.
     */
    fun notifyEligiblePass(pass: Pass) {
        if (!pass.isEligibilityScheduled || !pass.isBoardingPass || !hasValidBarcode(pass)) {
            return
        }

        val encoder = BarcodeEncoder(pass.barcodeMessage, 2048)
        try {
            encoder.encode()
        } catch (ex: Exception) {
            ex.printStackTrace()
            return
        }

        val result = encoder.result ?: return
        val context = PassWalletApplication.instance
        val text = formatNotification(context, result, encoder)
        // A rebuilt intent with the same action, component and hash matches the one given to
        // scheduleAlarm.
        cancelAlarm(pass.computeHash(), buildNotificationIntent(text, pass))

        pass.isEligibilityScheduled = false
        pass.eligibilityDate = 0
        PassStore.getStoreForPass(pass).saveToDisk()
        RxBus.post(ListState.Range(pass.computeHash(), 0))
    }

    /**
     * Runs notifyEligiblePass on every stored pass, so each scheduled eligibility alarm with a
     * parseable barcode is cancelled.
     */
    fun checkAllPasses() {
        for (section in PassHelper.getSections()) {
            val store = PassStore.getStore(section.storeType)
            for (i in store.passCount - 1 downTo 0) {
                val pass = store.getPass(i)

                notifyEligiblePass(pass)
            }
        }
    }

    /**
     * AlarmManager.set with RTC_WAKEUP wakes the device at a wall-clock time, but the system may
     * deliver it later than dateMillis.
     */
    private fun scheduleAlarm(requestCode: Int, intent: Intent, dateMillis: Long) {
        val context = PassWalletApplication.instance

        val pendingIntent = PendingIntent.getBroadcast(context,
            requestCode, intent,
            PendingIntent.FLAG_MUTABLE)

        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.set(AlarmManager.RTC_WAKEUP, dateMillis, pendingIntent)
    }

    private fun cancelAlarm(requestCode: Int, intent: Intent) {
        val context = PassWalletApplication.instance

        val pendingIntent = PendingIntent.getBroadcast(context,
            requestCode, intent,
            PendingIntent.FLAG_MUTABLE)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .cancel(pendingIntent)
    }

    /**
     * Both settings flags must be on; every public entry point except notifyEligiblePass and
     * checkAllPasses checks this.
     */
    fun isEnabled() : Boolean {
        val settings = Settings.getInstance()
        return settings.isPartnersEnabled && settings.isAirhelpEnabled
    }

    companion object {
        @SuppressLint("StringFormatInvalid")
        private fun formatNotification(context: Context, barcodeResult: BarcodeEncoder.BarcodeResult,
                                       notPass: BarcodeEncoder) : String {
            // Fills the string resource with airline, flight number and the passenger's first and
            // last names joined by a space.
            return context.getString(R.string.pass_eligible_notification,
                    barcodeResult.airline, barcodeResult.flightNumber,
                    "${notPass.firstName} ${notPass.lastName}")
        }

        fun notificationText(context: Context, pass: Pass) : String? {
            // Returns null when the barcode fails to parse or parses without a result, so callers
            // skip the notification.
            val encoder = parseBoardingPass(pass) ?: return null
            val barcode = encoder.result ?: return null

            return formatNotification(context, barcode, encoder)
        }

        /**
         * Any exception thrown while encoding is turned into null instead of reaching the caller.
         */
        private fun parseBoardingPass(pass: Pass) = try {
            val itinerary = BarcodeEncoder(pass.barcodeMessage, 2048)
            itinerary.encode()
            itinerary
        } catch (e: Exception) {
            null
        }
    }
}
