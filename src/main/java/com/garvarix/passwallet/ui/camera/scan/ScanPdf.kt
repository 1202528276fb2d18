/*
 * Opens a picker through SafHelper and hands the chosen Uri to a PageImportFragment in the
 * container. onCreate registers the result launcher before it launches the picker, and it launches
 * the picker only on first creation.
 */
package com.garvarix.passwallet.ui.camera.scan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.base.BaseActivity

class ScanPdf : BaseActivity() {

    private val registrar = SafHelper()
    private lateinit var registerActivity: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        // Registered on every onCreate, before the activity starts, so a result that arrives after
        // recreation still reaches this callback.
        registerActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val uri = result.data?.data

                if (uri != null) {
                    val f = PageImportFragment.newInstance(uri)
                    supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.container, f)
                            .commit()
                }
            }
        }

        // Skipped after recreation so the picker does not open a second time.
        if (savedInstanceState == null) {
            registrar.openPicker(registerActivity)
        }
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, ScanPdf::class.java)
    }
}
