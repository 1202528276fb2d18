/*
 * Provides shared behaviour for the app's activities: it re-applies the user's chosen theme style
 * each time the theme is read, wraps the base context with ViewPump, and logs lifecycle callbacks
 * to CrashReporter. A back press goes first through a stack of registered BackPressHandler
 * listeners, then through MainActivity's drawer check, then through a two-press confirmation whose
 * armed flag a two-second Rx timer clears. A private Bundle survives recreation:
 * onSaveInstanceState writes it under "_state" and onCreate merges it back before super.onCreate,
 * and StateUtils wrappers share it. The class also manages a single progress dialog, error
 * snackbars and location permission requests with rationale dialogs.
 */
package com.garvarix.passwallet.ui.base

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.data.purchase.AdRemovalController
import com.garvarix.passwallet.notification.NotificationService
import com.garvarix.passwallet.ui.main.MainActivity
import com.garvarix.passwallet.utils.BackPressHandler
import com.garvarix.passwallet.utils.StateUtils
import com.garvarix.passwallet.utils.requestPermissionsThen
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import app.dialog2.ConfirmDialogFragment
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import app.logging.CrashReporter
import snackbar.ErrorSnackbar
import toast.SafeToast
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit

/**
 * Base class for all activities.
 * Take on minding about customized theming and small utility functions
 * */
abstract class BaseActivity : FragmentActivity() {

    companion object

    /**
     * Emits false until markLaunched pushes true; as a BehaviorSubject it replays the latest value
     * to each new subscriber of getLockObservable.
     */
    private val stateSubject = BehaviorSubject.createDefault(false)
    /**
     * Every wrapper from createSavedStateWrapper shares this Bundle; its contents are carried
     * across recreation under the "_state" key.
     */
    private val savedState = Bundle()

    /**
     * Holds the rationale dialog currently shown, so a repeated permission check does not stack
     * another one while it is added.
     */
    private var permissionDialog: ConfirmDialogFragment? = null
    /**
     * Non-null while a progress dialog is showing; showProgress uses it to avoid opening a second
     * dialog.
     */
    var progressDialog: MaterialDialog? = null
    var progressBar: ProgressBar? = null

    /**
     * Used as a stack: push adds at the head, so onBackPressed asks the most recently added
     * listener first.
     */
    private val backPressListeners = ArrayDeque<BackPressHandler>()

    /**
     * Set by the first back press and cleared two seconds later; a second press inside that window
     * lets the exit go through.
     */
    private var backPressArmed = false

    fun showNoInternetAlert() {
        showErrorAlert(R.string.no_internet_message)
    }

    /**
     * @param text Progress dialog message text.
     * @param cancelable If `true`, dialog will be cancelable and cancelling it finishes the activity.
     * */
    fun showProgress(text: String, cancelable: Boolean) {
        // Only one progress dialog at a time, and none once the activity is finishing.
        if (progressDialog != null || isFinishing) return

        val inflater = LayoutInflater.from(this)
        // Inflated without a parent because the dialog's custom view becomes its container.
        val content = inflater.inflate(R.layout.dialog_progress, null)

        // Setup progress bar & message text
        progressBar = content.findViewById(R.id.progress_bar)
        content.findViewById<TextView>(R.id.progress_message)!!.text = text

        progressDialog = MaterialDialog(this).apply {
            cancelable(cancelable)
            // The listener is set either way, but it finishes the activity only when cancelable is
            // true.
            setOnCancelListener {
                if (cancelable) {
                    finish()
                }
            }

            // Inside apply, view is the MaterialDialog's own root view, tinted from the
            // dialogBackgroundColor theme attribute.
            view.setBackgroundColor(theme.resolveThemeAttributeData(R.attr.dialogBackgroundColor))
            customView(view = content)
            show()
        }
    }

    /**
     * Only a value of exactly 100 closes the dialog; any other value just sets the bar and leaves
     * the dialog open.
     */
    fun updateProgress(progress: Int) {
        progressBar?.progress = progress
        if (progress == 100) {
            dismissProgress()
        }
    }

    fun dismissProgress() {
        // Clearing the field lets the next showProgress call create a new dialog.
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Fires once after two seconds on Rx's default computation scheduler and disarms the
     * back-press confirmation.
     */
    fun scheduleBackPressReset() {
        Completable
            .complete()
            .delay(2, TimeUnit.SECONDS)
            .doOnComplete { backPressArmed = false }
            .subscribe()
    }

    /**
     * Returns true when it consumes the press by arming and showing the press_back toast, and
     * false when already armed, so the caller proceeds to exit. Example: a press at t=0 returns
     * true, a press at t=1s returns false, and a press at t=3s arms again.
     */
    fun handleBackPress(): Boolean {
        return if (backPressArmed) {
            false
        } else {
            backPressArmed = true

            val message = getString(R.string.press_back)
            SafeToast.makeText(this, message, Toast.LENGTH_SHORT).show()

            scheduleBackPressReset()
            true
        }
    }

    /**
     * Tells the application the activity resumed and pushes true to subscribers of
     * getLockObservable.
     */
    fun markLaunched() {
        PassWalletApplication.onActivityResumed()
        stateSubject.onNext(true)
    }

    /**
     * When the application reports low storage, emits a single true and completes instead of
     * following the lifecycle subject.
     */
    fun getLockObservable(): Observable<Boolean> {
        return if (PassWalletApplication.instance.isLowStorage) {
            Observable.just(true)
        } else {
            stateSubject
        }
    }

    /**
     * Each wrapper receives the same savedState Bundle, so values stored through it are saved and
     * restored with the activity.
     */
    fun <T> createSavedStateWrapper(data: T) = StateUtils.SavedStateWrapper(savedState, data)

    fun addBackPressListener(listener: BackPressHandler) {
        // Ignores duplicate registrations so a listener is not called twice for one press.
        if (!backPressListeners.contains(listener)) {
            backPressListeners.push(listener)
        }
    }

    fun removeBackPressListener(listener: BackPressHandler) {
        backPressListeners.remove(listener)
    }

    /**
     * Sets the flag handleBackPress checks; setting it to true makes the next press exit without a
     * toast.
     */
    fun setBackPressArmed(armed: Boolean) {
        backPressArmed = armed
    }

    override fun onBackPressed() {
        CrashReporter.log2("$this onBackPressed")

        // any stops at the first listener that returns true, so listeners registered before that
        // one are not asked.
        val wasLastContent = backPressListeners.any {
            it.onBackPressed()
        }

        if (wasLastContent) {
            return
        }

        val isMainActivity = this is MainActivity
        // In MainActivity a press that closes an open drawer is consumed here; other activities
        // always continue to the exit check.
        val canExitFromMainActivity = if (isMainActivity) {
            !(this as MainActivity).closeDrawerIfOpen()
        } else true

        // handleBackPress is only called when exiting is allowed; its false result means this is
        // the second press within two seconds.
        if (canExitFromMainActivity && !handleBackPress()) {
            if (isMainActivity) {
                // From MainActivity the second press clears notifications and ends the process
                // instead of finishing the activity.
                NotificationService.cancelAllNotifications()
                System.exit(0)
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            // Wraps the context so ViewPump can intercept view inflation in every activity; a null
            // context is passed through unchanged.
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    /**
     * Runs on every theme request, so a changed appTheme setting takes effect on the next call;
     * force = true lets the style override attributes already set.
     */
    override fun getTheme(): Resources.Theme {
        val theme = super.getTheme()
        // Maps the stored setting to a style; any value not listed falls back to BlackYellowTheme.
        val themeStyle = when (Settings.getInstance().appTheme) {
            1 -> R.style.DarkBlueTheme
            4 -> R.style.DarkOrangeTheme
            2 -> R.style.DarkWhiteTheme
            5 -> R.style.DarkPinkTheme
            3 -> R.style.DarkGreenTheme
            8 -> R.style.LightPurpleTheme
            7 -> R.style.LightBlueTheme
            10 -> R.style.LightOrangeTheme
            11 -> R.style.LightPinkTheme
            9 -> R.style.LightGreenTheme
            14 -> R.style.BlackWhiteTheme
            13 -> R.style.BlackBlueTheme
            16 -> R.style.BlackOrangeTheme
            17 -> R.style.BlackPinkTheme
            15 -> R.style.BlackGreenTheme
            0 -> R.style.DarkYellowTheme
            6 -> R.style.LightBlackTheme
            else -> R.style.BlackYellowTheme
        }
        theme.applyStyle(themeStyle, true)
        return theme
    }

    override fun onResume() {
        CrashReporter.log2("$this onResume")
        super.onResume()
    }

    override fun onPause() {
        CrashReporter.log2("$this onPause")
        super.onPause()
        // Hides any error snackbar once the activity leaves the foreground.
        ErrorSnackbar.dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before the super call so the Bundle is part of the state handed to the system.
        outState.putBundle("_state", savedState)
        CrashReporter.log2("$this onSaveInstanceState")
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Merged into the existing Bundle rather than replacing it, so wrappers created earlier
        // keep pointing at the same object, and done before super.onCreate so restored fragments
        // can read it.
        if (savedInstanceState != null) {
            val bundle = savedInstanceState.getBundle("_state")
            savedState.putAll(bundle)
        }

        CrashReporter.log2("$this onCreate")
        super.onCreate(savedInstanceState)

        // Asks the application to schedule its initialization on every activity creation.
        PassWalletApplication.instance.scheduleInit()
    }

    override fun onDestroy() {
        CrashReporter.log2("$this onDestroy")
        super.onDestroy()

        // Dismissing here keeps no dialog window attached to the destroyed activity.
        dismissProgress()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    fun checkBackgroundLocationPermissions(onGrantedListener: (() -> Unit)? = null) {
        val permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION
        // True when the user denied the permission before without choosing not to be asked again;
        // in that case a rationale dialog appears first, and its OK button starts the system
        // request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Skips a second rationale while one is on screen.
            if (permissionDialog?.isAdded == true) return

            permissionDialog = ConfirmDialogFragment
                .Builder(this)
                .setTitle(R.string.location_permission_rationale)
                .setPositiveText(android.R.string.ok)
                .setNegativeText(android.R.string.cancel)
                .setPositiveListener {
                    it.dismiss()
                    permissionDialog = null

                    // Passes request code 4 and hands onGrantedListener on to
                    // requestPermissionsThen.
                    requestPermissionsThen(
                        this,
                        this,
                        arrayOf(permission),
                        4,
                        onGrantedListener
                    )
                }
                .show(supportFragmentManager)
        } else {
            requestPermissionsThen(
                this,
                this,
                arrayOf(permission),
                4,
                onGrantedListener
            )
        }
    }

    /**
     * Follows the same flow as the background variant, but for ACCESS_FINE_LOCATION with request
     * code 2, and its rationale has no cancel button.
     */
    fun checkLocationPermissions(onGrantedListener: (() -> Unit)? = null) {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            if (permissionDialog?.isAdded == true) return

            permissionDialog = ConfirmDialogFragment
                .Builder(this)
                .setTitle(R.string.location_permission_rationale)
                .setPositiveText(android.R.string.ok)
                .setPositiveListener {
                    it.dismiss()
                    permissionDialog = null

                    requestPermissionsThen(
                        this,
                        this,
                        arrayOf(permission),
                        2,
                        onGrantedListener
                    )
                }
                .show(supportFragmentManager)


        } else {
            requestPermissionsThen(
                this,
                this,
                arrayOf(permission),
                2,
                onGrantedListener
            )
        }
    }

    /**
     * Records a fine-location denial in this activity's own preferences under is_denied_location;
     * a later grant does not clear the flag.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissions.forEachIndexed { index, permission ->
            if (permission == Manifest.permission.ACCESS_FINE_LOCATION && grantResults[index] == PackageManager.PERMISSION_DENIED) {
                getPreferences(Context.MODE_PRIVATE).edit().putBoolean("is_denied_location", true).apply()
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // Lowers the application's open count each time the activity stops.
        PassWalletApplication.decrementOpenCount()

        System.gc()
        System.gc()
    }

    /**
     * Subclasses override these hooks to supply a view or purchase controller; the base returns
     * null for each.
     */
    open fun getSnackbarView(): View? {
        return null
    }

    open fun getPurchaseInfo(): AdRemovalController? {
        return null
    }

    open fun getMenuToggleView(): View? = null

    fun showErrorAlert(@StringRes someText: Int, duration: Long = 2000L) {
        // Only one error snackbar shows at a time; a call made while one is visible is dropped.
        if (ErrorSnackbar.isShowing()) return
        ErrorSnackbar.make(this)
            .asError()
            .setDuration(duration)
            .setAction(true)
            .setBackgroundColor(R.color.colorError)
            .setText(someText)
            .show()
    }
}
