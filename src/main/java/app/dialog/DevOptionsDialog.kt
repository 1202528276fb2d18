/*
 * Developer dialog for editing the API and notifications URLs kept in Settings. When the view is
 * created, both fields are filled from Settings, the API field gets focus with the keyboard forced
 * up, and the buttons are wired. The dialog is made non-cancelable, so only its buttons end it. OK
 * validates each field in turn, substituting a default for empty input, and saves each valid
 * value. After 200 ms it relaunches the app's launch activity and exits the process. Cancel hides
 * the keyboard and closes without saving.
 */
package app.dialog

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import com.garvarix.passwallet.utils.isValidUrl
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import kotterknife.bindView
import java.util.Locale

class DevOptionsDialog : BaseDialogFragment() {
    private val title: TextView by bindView(R.id.dialog_title)
    private val cancelButton: Button by bindView(R.id.edit_cancel)
    private val apiUrl: EditText by bindView(R.id.api_url)
    private val notificationsUrl: EditText by bindView(R.id.notifications_url)
    private val okButton: Button by bindView(R.id.edit_ok)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Nothing is attached when getDialogView() yields null.
        val window = getDialogView() ?: return
        window.setOnClickListener { ignoreClick(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_dev_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title.setTypeface(null, Typeface.BOLD)
        title.text = title.text.toString().toUpperCase(Locale.ROOT)

        loadSettings()
        bindClicks()
        // Back press and outside taps are ignored; Cancel or the restart after OK are the only
        // exits.
        isCancelable = false

        styleButton(cancelButton)
        styleButton(okButton)

        // Tinting is skipped when no activity is attached; the accent colour comes from the
        // activity theme.
        activity?.run {
            apiUrl.setBackgroundTintList(ColorStateList.valueOf(theme.resolveThemeAttributeData(R.attr.colorAccent)))
            apiUrl.setHintTextColor(this@DevOptionsDialog.resources.getColor(R.color.divider))

            notificationsUrl.backgroundTintList = ColorStateList.valueOf(theme.resolveThemeAttributeData(R.attr.colorAccent))
            notificationsUrl.setHintTextColor(this@DevOptionsDialog.resources.getColor(R.color.divider))
        }
    }

    // Consumes clicks on the dialog content
    private fun ignoreClick(view: View?) {
    }

    private fun bindClicks() {
        cancelButton.setOnClickListener { onCancelClick(it) }
        okButton.setOnClickListener { onOkClick(it) }
    }

    private fun onCancelClick(view: View) {
        this.view?.let { hideKeyboard(it) }
        dialog?.cancel()
    }

    private fun onOkClick(view: View?) {
        this.view?.let { hideKeyboard(it) }

        var text = apiUrl.text.toString()
        // The default address still goes through the same validation below.
        if (text.isEmpty()) text = "https://api.cardhub.example/"

        // The error shows on the field and the method returns before anything is saved or
        // restarted.
        if (!text.isValidUrl()) {
            apiUrl.error = "Illegal url format"
            return
        }
        Settings.getInstance().setApiUrl(text)

        var text2 = notificationsUrl.text.toString()
        if (text2.isEmpty()) text2 = "https://push.cardhub.example/"

        // The API URL is already saved by this point, so a bad notifications URL keeps that change
        // stored but skips the restart.
        if (!text2.isValidUrl()) {
            notificationsUrl.error = "Illegal url format"
            return
        }
        Settings.getInstance().setNotificationsUrl(text2)

        // Restart the app
        okButton.postDelayed({
            // Runs 200 ms later on the button's handler; activity!! requires the fragment to still
            // be attached then.
            val i = activity!!.packageManager.getLaunchIntentForPackage(activity!!.packageName)
            // Without a launch intent nothing happens: settings stay saved and the app keeps
            // running.
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                activity?.finishAffinity()
                activity?.startActivity(i)

                // Ends this process right after requesting the relaunch, so the new activity
                // starts in a fresh process.
                Runtime.getRuntime().exit(0)
            }
        }, 200)
    }

    private fun loadSettings() {
        apiUrl.setText(Settings.getInstance().getApiUrl())
        notificationsUrl.setText(Settings.getInstance().getNotificationsUrl())

        // Runs before bindClicks, so the keyboard is up as soon as the dialog shows.
        focusAndShowKeyboard(apiUrl)
    }

    private fun focusAndShowKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
    }

    private fun hideKeyboard(view: View) {
        val imm = ContextCompat.getSystemService(view.context, InputMethodManager::class.java)
        // Uses the root view's window token, so it hides the keyboard opened by
        // focusAndShowKeyboard.
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object
}
