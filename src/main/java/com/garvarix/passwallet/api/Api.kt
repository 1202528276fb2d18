/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. Each method returns an RxJava
 * Single wrapping the raw Retrofit Response, so a non-2xx reply still arrives as a value whose
 * status code and error body callers can inspect. ApiFactory builds the implementation, and
 * ApiClient runs Request objects against it.
 */
package com.garvarix.passwallet.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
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
    @GET("/api/v1/auth")
    fun authenticate() : Single<Response<AuthResponse>>

    @GET("/api/v1/airlines/supported/pano")
    fun getSupportedAirlines(@Query("tst") tst: Number): Single<Response<SupportedAirlinesResponse>>

    @GET("/api/v1/flight-numbers/supported/pano")
    fun getFlightNumbers(@Query("airlineCode") airlineCode: String, @Query("tst") tst: Number): Single<Response<PanoramaResponse>>

    @GET("/api/v1/app/settings")
    fun getAppSettings(@Query("version") version: String): Single<Response<AppSettingsResponse>>

    /**
     * All five values are substituted into the path in order. Retrofit URL-encodes each one, so a
     * departureDate containing slashes is not split into extra path segments.
     */
    @GET("/api/v1/seatmap/for/flight/{airline}/{flightNumber}/{departureDate}/{origin}/{destination}")
    fun getSeatMap(
            @Path("airline") airline: String,
            @Path("flightNumber") flightNumber: String,
            @Path("departureDate") departureDate: String,
            @Path("origin") origin: String,
            @Path("destination") destination: String): Single<Response<SeatMapResponse>>

    @GET("/api/v1/seat/{seat}/for-flight/{flightNumber}/features")
    fun getSeatFeatures(
            @Path("seat") seat: String,
            @Path("flightNumber") flightNumber: String,
            @Query("cabinClass") cabinClass: String): Single<Response<SeatFeaturesResponse>>

    /**
     * Here tst is a path segment, whereas the two supported-list calls send it as a query
     * parameter. A Number is written out with toString, so an Int 0 becomes "0".
     */
    @GET("/api/v1/partner/identifiers/since/{tst}")
    fun getIdentifiersSince(@Path("tst") tst : Number) : Single<Response<IdentifiersResponse>>

    /**
     * The body is typed List<Any>, so Gson fills the JSON array with generic maps, strings and
     * doubles rather than a typed model.
     */
    @PUT("/api/v1/notification/{notificationId}/status/{status}")
    fun updateNotificationStatus(@Path("notificationId") notificationId : String, @Path("status") status : String) : Single<Response<List<Any>>>

    @POST("/api/v1/partner/airhelp/check/availability")
    fun checkAirhelpAvailability(@Body body : AvailabilityRequest.Body) : Single<Response<EligibilityResponse>>
}
