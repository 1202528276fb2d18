/*
 * Launches the pass constructor. createIntent records an analytics event and puts only the
 * non-null barcode, barcode format and pass into the intent. onCreate reads them back and shows a
 * GeneralConstructorFragment built from them in the constructor container. The extra keys in both
 * methods must stay identical.
 */
package com.garvarix.passwallet.ui.camera.constructor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.base.BaseActivity

/**
 * Hosts the pass constructor screen.
 */
class ConstructorActivity : BaseActivity() {

    /**
     * The companion is named, so callers write ConstructorActivity.createIntent(...); the
     * analytics event is logged on every call, whether or not the intent is started.
     */
    companion object IntentBuilder {

        fun createIntent(context: Context,
                         barcode: String?,
                         barcodeFormat: Int?,
                         pass: SdkPass? = null
        ): Intent {
            Analytics.instance.logConstructor(Analytics.PassConstructor.CONSTRUCTOR_PASS)
            return Intent(context, ConstructorActivity::class.java).apply {
                barcode?.let {
                    putExtra("KEY_BARCODE", barcode)
                }
                barcodeFormat?.let {
                    putExtra("KEY_BARCODE_FORMAT", barcodeFormat)
                }
                pass?.let {
                    putExtra("pass", pass)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_constructor_pass)
        val barcode = intent.getStringExtra("KEY_BARCODE")
        // A missing format extra falls back to 256, while a missing barcode or pass yields null.
        val barcodeFormat = intent.getIntExtra("KEY_BARCODE_FORMAT", 256)
        val pass = intent.getParcelableExtra<SdkPass>("pass")
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.constructor_container, GeneralConstructorFragment.newInstance(barcode, barcodeFormat, pass))
                .commit()
    }
}
