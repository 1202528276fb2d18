/*
 * Configuration screen for a home screen widget, showing the pass list fragment in widget mode.
 * saveWidgetPass binds the chosen pass to the widget id from the launch intent, returns that id as
 * the result and finishes. Until then the result stays cancelled.
 */
package com.garvarix.passwallet.ui.list

import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garvarix.passwallet.R
import com.garvarix.passwallet.data.pass.model.TrackedData
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.base.BaseActivity
import com.garvarix.passwallet.widget.particular.ParticularPassWidget
import io.reactivex.android.schedulers.AndroidSchedulers

/** Lets the user pick the pass shown by a home screen widget. */
class PassListWidgetConfigureActivity : BaseActivity() {
	@SuppressLint("CheckResult")
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_list)
		// Set first so that leaving without a choice reports cancellation to the widget host.
		setResult(Activity.RESULT_CANCELED)
		markLaunched()
		// Only true emissions get through the filter, and each one refreshes the list fragment on
		// the main thread.
		getLockObservable().filter(BooleanIdentity).observeOn(AndroidSchedulers.mainThread()).subscribe { refreshFragment() }
	}

	fun saveWidgetPass(pass: SdkPass) {
		intent.extras?.let {
			val mAppWidgetId = it.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
			// An invalid id finishes the activity with the cancelled result set in onCreate.
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish()
			} else {
				ParticularPassWidget.bindPassToWidget(this, mAppWidgetId, pass)
				// The widget host expects the widget id back in the OK result.
				setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId))
				finish()
			}
		}
	}

	private fun refreshFragment() {
		(supportFragmentManager.findFragmentById(R.id.pass_list_fragment) as PassListFragment?)
			?.onTrackedDataChanged(TrackedData(1, isWidget = true))
	}

	companion object {
		fun createIntent(context: Context, appWidgetId: Int) =
			Intent(context, PassListWidgetConfigureActivity::class.java)
				.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
	}
}
