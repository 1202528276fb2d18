/*
 * Shows the pass list fragment narrowed to a set of pass keys carried in the launch intent.
 * newIntent stores the keys and a store type taken from the first pass. onCreate reads both back
 * and hands them to the list fragment as a TrackedData with a CustomPassFilter.
 */
package com.garvarix.passwallet.ui.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.data.pass.model.CustomPassFilter
import com.garvarix.passwallet.data.pass.model.TrackedData
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.base.BaseActivity

/** The pass list limited to the given passes (a group tapped on the map). */
class PassListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        markLaunched()
        // A missing extra yields an empty key list rather than null.
        val keys = intent.getStringArrayListExtra(KEY_PASS_KEYS) ?: arrayListOf()
        (supportFragmentManager.findFragmentById(R.id.pass_list_fragment) as PassListFragment?)
            ?.onTrackedDataChanged(TrackedData(intent.getIntExtra(KEY_STORE, 1), customFilter = CustomPassFilter(keys)))
    }

    companion object {
        private const val KEY_PASS_KEYS = "passKeys"
        private const val KEY_STORE = "store"

        /**
         * An empty pass list falls back to store type 1, the same default onCreate uses when the
         * extra is missing.
         */
        fun newIntent(context: Context, passes: List<SdkPass>): Intent =
            Intent(context, PassListActivity::class.java)
                .putStringArrayListExtra(KEY_PASS_KEYS, ArrayList(passes.map { it.key }))
                .putExtra(KEY_STORE, passes.firstOrNull()?.let { PassStore.getStoreTypeFromPass(it.pass) } ?: 1)
    }
}
