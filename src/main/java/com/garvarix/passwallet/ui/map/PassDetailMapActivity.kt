/*
 * Screen that shows one pass on a map. The pass arrives as a parcelable extra set by createIntent.
 * Once the layout is inflated, the map fragment gets tracking data limited to that pass's key, for
 * the pass's store list, with location-only display.
 */
package com.garvarix.passwallet.ui.map

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.data.pass.model.CustomPassFilter
import com.garvarix.passwallet.data.pass.model.TrackedData
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.base.BaseActivity

class PassDetailMapActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pass_detail_map)
        markLaunched()
        // Runs after setContentView so that the fragment under map_fragment exists and can be
        // found.
        loadPassOnMap()
    }

    fun loadPassOnMap() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment?
        val pass = intent.getParcelableExtra<SdkPass>(PASS_KEY)
        // If there is no pass extra, or no fragment with that id, the map is given nothing.
        pass?.let {
            val storeType = PassStore.getStoreTypeFromPass(it.pass)
            mapFragment?.onTrackedDataChanged(
                TrackedData(
                    listId = storeType,
                    locationOnly = true,
                    customFilter = CustomPassFilter(arrayListOf(it.pass.key))
                )
            )
        }
    }

    companion object {
        private const val PASS_KEY = "PASS_KEY"

        /**
         * Pairs with loadPassOnMap through PASS_KEY; a null pass is stored as the extra, and
         * loadPassOnMap then does nothing.
         */
        fun createIntent(context: Context, pass: SdkPass?) =
            Intent(context, PassDetailMapActivity::class.java)
                .apply { putExtra(PASS_KEY, pass) }
    }
}
