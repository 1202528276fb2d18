/*
 * Hosts the barcode scan screen: onCreate sets the activity_scan layout and puts a new
 * ScanFragment into its container, and that fragment later finishes this activity with its result.
 */
package com.garvarix.passwallet.ui.camera.scan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.base.BaseActivity

class ScanActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, ScanFragment())
                .commit()
    }

    companion object {
        /**
         * Callers start the scan screen with this intent.
         */
        fun createIntent(context: Context) = Intent(context, com.garvarix.passwallet.ui.camera.scan.ScanActivity::class.java)
    }
}
