package com.garvarix.passwallet.api

import ga.a_2
import ga.f
import ga.o_2
import ga.p_2
import ga.s_2
import ga.t_2
import io.reactivex.Single
import requests.AvailabilityRequest
import responses.AppSettingsResponse
import responses.AuthResponse
import responses.EligibilityResponse
import responses.IdentifiersResponse
import responses.PanoramaResponse
import responses.SeatFeaturesResponse
import responses.SeatMapResponse
import responses.SupportedAirlinesResponse
import retrofit2.Response

interface Api {
    @f("/api/v1/auth")
    fun authenticate() : Single<Response<AuthResponse>>

    @f("/api/v1/airlines/supported/pano")
    fun getSupportedAirlines(@t_2("tst") tst: Number): Single<Response<SupportedAirlinesResponse>>

    @f("/api/v1/flight-numbers/supported/pano")
    fun getFlightNumbers(@t_2("airlineCode") airlineCode: String, @t_2("tst") tst: Number): Single<Response<PanoramaResponse>>

    @f("/api/v1/app/settings")
    fun getAppSettings(@t_2("version") version: String): Single<Response<AppSettingsResponse>>

    @f("/api/v1/seatmap/for/flight/{airline}/{flightNumber}/{departureDate}/{origin}/{destination}")
    fun getSeatMap(
            @s_2("airline") airline: String,
            @s_2("flightNumber") flightNumber: String,
            @s_2("departureDate") departureDate: String,
            @s_2("origin") origin: String,
            @s_2("destination") destination: String): Single<Response<SeatMapResponse>>

    @f("/api/v1/seat/{seat}/for-flight/{flightNumber}/features")
    fun getSeatFeatures(
            @s_2("seat") seat: String,
            @s_2("flightNumber") flightNumber: String,
            @t_2("cabinClass") cabinClass: String): Single<Response<SeatFeaturesResponse>>

    @f("/api/v1/partner/identifiers/since/{tst}")
    fun getIdentifiersSince(@s_2("tst") tst : Number) : Single<Response<IdentifiersResponse>>

    @p_2("/api/v1/notification/{notificationId}/status/{status}")
    fun updateNotificationStatus(@s_2("notificationId") notificationId : String, @s_2("status") status : String) : Single<Response<List<Any>>>

    @o_2("/api/v1/partner/airhelp/check/availability")
    fun checkAirhelpAvailability(@a_2 body : AvailabilityRequest.Body) : Single<Response<EligibilityResponse>>
}
