/*
 * A map cluster renderer for MapPassItem markers. It keeps DefaultClusterRenderer's drawing and
 * adds no behaviour of its own.
 */
package cluster

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class MapClusterRenderer(context: Context, map: GoogleMap, clusterManager: ClusterManager<MapPassItem>) :
    DefaultClusterRenderer<MapPassItem>(context, map, clusterManager)
