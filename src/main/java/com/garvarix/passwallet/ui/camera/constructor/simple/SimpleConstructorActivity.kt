/*
 * Shows the simple image-based pass constructor screen by inflating its layout. It also provides
 * an intent factory that logs a constructor analytics event.
 */
package com.garvarix.passwallet.ui.camera.constructor.simple

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.ui.base.BaseActivity

class SimpleConstructorActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_constructor)
    }

    companion object {
        fun createIntent(context: Context): Intent {
            // The event is logged when the intent is built, even if it is never launched.
            Analytics.logConstructor(Analytics.PassConstructor.CONSTRUCTOR_PASS_FROM_IMAGE)
            return Intent(context, SimpleConstructorActivity::class.java)
        }
    }
}
