/*
 * Callback that takes a device location and moves the map camera onto it, one zoom level closer
 * than the current view, leaving the animation to the fragment.
 */
package com.garvarix.passwallet.ui.map

import android.location.Location
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

class MoveCameraOnLocation(
    private val googleMap: GoogleMap,
    private val fragment: MapFragment
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        onLocation(location)
    }

    private fun onLocation(location: Location?) {
        // A null location leaves the camera where it is.
        location?.let {
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                LatLng(it.latitude, it.longitude),
                googleMap.cameraPosition.zoom + 1f
            )
            fragment.animateCamera(cameraUpdate)
        }
    }
}
