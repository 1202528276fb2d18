/*
 * Ties a pass to a map position for clustering. Title and snippet are null, so markers carry no
 * info text.
 */
package cluster

import com.garvarix.passwallet.sdk.SdkPass
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class MapPassItem(val pass: SdkPass, private val latLng: LatLng) : ClusterItem {

    override fun getPosition(): LatLng = latLng

    override fun getTitle(): String? = null

    override fun getSnippet(): String? = null
}
