package app.geo

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

/**
 * Expands the given [LatLngBounds] when its latitude span, or otherwise its longitude span,
 * is smaller than [delta]. If both spans are too small, only the latitude is expanded.
 *
 * @param delta The minimum span in degrees; each side is moved outward by `delta - span / 2`.
 * @return An expanded or equal set of [LatLngBounds].
 */
fun LatLngBounds.expand(delta: Double = 0.01): LatLngBounds {
    val southwest = this.southwest
    val northeast = this.northeast

    val deltaLatitude = Math.abs(southwest.latitude - northeast.latitude)
    val deltaLongitude = Math.abs(southwest.longitude - northeast.longitude)

    return when {
        deltaLatitude < delta -> {
            // The new span is always 2 × delta. For example, delta 0.01 and span 0.004 move each
            // side by 0.008, giving 0.02.
            val deltaLatitudeToApply = delta - deltaLatitude / 2
            LatLngBounds(
                    LatLng(southwest.latitude - deltaLatitudeToApply, southwest.longitude),
                    LatLng(northeast.latitude + deltaLatitudeToApply, northeast.longitude))
        }
        // This branch is only reached when the latitude span is already at least delta.
        deltaLongitude < delta -> {
            val deltaLongitudeToApply = delta - deltaLongitude / 2
            LatLngBounds(
                    LatLng(southwest.latitude, southwest.longitude - deltaLongitudeToApply),
                    LatLng(northeast.latitude, northeast.longitude + deltaLongitudeToApply))
        }
        else -> {
            // The same instance is returned when both spans are at least delta.
            this
        }
    }
}
