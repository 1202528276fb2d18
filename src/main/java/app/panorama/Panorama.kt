/*
 * Immutable value pairing a travel class and title with its seat details.
 */
package app.panorama

import com.garvarix.passwallet.data.panorama.model.TravelClass

data class Panorama(
    val travelClass: TravelClass,
    val title: String,
    val seatInfo: SeatInfo,
)
