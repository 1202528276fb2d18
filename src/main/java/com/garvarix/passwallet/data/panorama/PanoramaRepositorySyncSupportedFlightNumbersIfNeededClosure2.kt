/*
 * Takes the first flight from a response body, giving null when the body or its results are
 * missing, or the list is empty.
 */
package com.garvarix.passwallet.data.panorama

import responses.PanoramaResponse
import retrofit2.Response

internal object PanoramaRepositorySyncSupportedFlightNumbersIfNeededClosure2 : (Response<PanoramaResponse>) -> PanoramaResponse.PanoramaFlight? {
    override fun invoke(response: Response<PanoramaResponse>): PanoramaResponse.PanoramaFlight? = response.body()?.results?.getOrNull(0)
}
