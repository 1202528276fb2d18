/*
 * Shows the pass-creation layout and passes its fragment the scan result from the launching
 * intent. getScanResult returns null when the extra is missing or is not a ScanResult.Success.
 */
package com.garvarix.passwallet.ui.camera.create

import android.os.Bundle
import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.base.BaseActivity
import com.garvarix.passwallet.ui.camera.scan.ScanResult

class CreatePassActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_pass)
    }

    fun getScanResult(): ScanResult.Success? {
        return intent.getSerializableExtra(ARG_SOURCE_DATA) as? ScanResult.Success
    }

    companion object {
        const val ARG_SOURCE_DATA = "scanResultExtra"
    }

}
